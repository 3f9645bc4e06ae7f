package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elradex.stubs.AccountServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    AccountServer server;
    PrintStream out = System.out;

    @Before public void start() throws Exception { server = AccountServer.start(); }

    @After public void stop() {
        System.setOut(out);
        server.stop();
    }

    @Test public void aPhoneSignInStopsAtTheLeaseCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        JSONObject requested = Page.account(activity, "requestCode",
                new JSONObject().put("phone", "+79990000000").put("consentVersion", "1"));
        String challengeId = requested.getJSONObject("result").getString("challengeId");
        Matcher code = Pattern.compile("code (\\d+) for \\+79990000000 \\(challenge " + challengeId + "\\)")
                .matcher(printed.toString("UTF-8"));
        assertTrue(code.find());

        JSONObject verified = Page.account(activity, "verifyCode",
                new JSONObject().put("challengeId", challengeId).put("code", code.group(1)));
        assertNotNull(verified);
        assertEquals("INVALID_SIGNATURE", verified.getJSONObject("error").getString("code"));
        assertEquals("", activity.getSharedPreferences("elradex_private_account", Context.MODE_PRIVATE)
                .getString("session", ""));
    }
}
