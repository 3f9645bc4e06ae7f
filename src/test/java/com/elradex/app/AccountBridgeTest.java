/*
 * Drives the account bridge through the page's prompt channel under Robolectric and checks the
 * private preferences the bridge keeps. Each request goes through Page.account, which sends it,
 * waits for the bridge, and returns only the reply carrying the same request id. Tests that need
 * the server start AccountServer themselves. After every test, stop restores System.out, which the
 * sign-in test redirects to capture the printed code, and stops the server if one was started.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elradex.stubs.AccountServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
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
public class AccountBridgeTest {
    /**
     * Kept so stop can restore standard output after a test redirects it.
     */
    final PrintStream out = System.out;
    /**
     * Stays null unless a test starts the server; stop only stops it when it is set.
     */
    AccountServer server;
    MainActivity activity;
    SharedPreferences prefs;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests seed and inspect this preferences file directly; session, status and
        // deletedAccounts are the keys checked.
        prefs = activity.getSharedPreferences("elradex_private_account", Context.MODE_PRIVATE);
    }

    @After public void stop() {
        System.setOut(out);
        if (server != null) server.stop();
    }

    /**
     * Reads error.code from a bridge reply; a success reply has no error object, so getJSONObject
     * throws and the test fails.
     */
    static String code(JSONObject reply) throws Exception { return reply.getJSONObject("error").getString("code"); }

    @Test public void aPhoneSignInStopsAtTheLeaseCheck() throws Exception {
        server = AccountServer.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output, where the server prints the code it sends; autoflush makes
        // each print visible to toString at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        JSONObject requested = Page.account(activity, "requestCode",
                new JSONObject().put("phone", "+79990000000").put("consentVersion", "1"));
        String challengeId = requested.getJSONObject("result").getString("challengeId");
        // Group 1 captures the digits of the code sent for this challenge; the plus and the
        // parentheses are escaped for the regex.
        Matcher code = Pattern.compile("code (\\d+) for \\+79990000000 \\(challenge " + challengeId + "\\)")
                .matcher(printed.toString("UTF-8"));
        assertTrue(code.find());

        JSONObject verified = Page.account(activity, "verifyCode",
                new JSONObject().put("challengeId", challengeId).put("code", code.group(1)));
        // Even the right code ends in INVALID_SIGNATURE, and no session is stored.
        assertEquals("INVALID_SIGNATURE", code(verified));
        assertEquals("", prefs.getString("session", ""));
    }

    @Test public void configComesFromTheServerOrFallsBackWithoutIt() throws Exception {
        // commit writes synchronously, so the value is in place before the bridge is asked.
        prefs.edit().putStringSet("deletedAccounts", Set.of("acc_gone")).commit();
        // No server is running yet, so the reply must be the fallback: configUnavailable set and
        // payments off.
        JSONObject offline = Page.account(activity, "config", new JSONObject()).getJSONObject("result");
        assertTrue(offline.getBoolean("configUnavailable"));
        assertFalse(offline.getBoolean("paymentsEnabled"));

        server = AccountServer.start();
        JSONObject config = Page.account(activity, "config", new JSONObject()).getJSONObject("result");
        assertFalse(config.has("configUnavailable"));
        assertEquals("production", config.getString("environment"));
        assertTrue(config.getBoolean("ready"));
        assertEquals("yookassa", config.getString("provider"));
        // The deletedAccounts set kept locally shows up in the config reply next to the server's
        // values.
        assertEquals("acc_gone", config.getJSONArray("deletedAccounts").getString(0));
    }

    @Test public void logoutClearsTheAccountButKeepsDeletedAccounts() throws Exception {
        // Seeds a signed-in state plus a deleted account; logout must remove the first two keys
        // and leave the set as it was.
        prefs.edit().putString("session", "token").putString("status", "{}")
                .putStringSet("deletedAccounts", Set.of("acc_gone")).commit();
        assertTrue(Page.account(activity, "logout", new JSONObject()).getJSONObject("result").getBoolean("ok"));
        assertFalse(prefs.contains("session"));
        assertFalse(prefs.contains("status"));
        assertEquals(Set.of("acc_gone"), prefs.getStringSet("deletedAccounts", null));
    }

    @Test public void dropsMalformedRequestsAndRefusesWhatItCannotServe() throws Exception {
        // A requestId with a space is malformed, so no reply script is evaluated at all and
        // lastReply stays null.
        Page.prompt(activity, "ELRADEX_ACCOUNT:", "{\"requestId\":\"a b\",\"action\":\"config\"}");
        Page.settle(activity);
        assertNull(Page.lastReply(activity));
        // Without a session, the contacts import is refused with UNAUTHORIZED. Once a session
        // exists, an unknown action gets INVALID_REQUEST.
        assertEquals("UNAUTHORIZED", code(Page.account(activity, "importContacts", new JSONObject())));
        prefs.edit().putString("session", "token").commit();
        assertEquals("INVALID_REQUEST", code(Page.account(activity, "teleport", new JSONObject())));
    }

    @Test public void aSessionThatTheServerRejectsIsCleared() throws Exception {
        server = AccountServer.start();
        // A token the server does not know; its rejection must wipe both session and status.
        prefs.edit().putString("session", "unknown-token").putString("status", "{}").commit();
        assertEquals("UNAUTHORIZED", code(Page.account(activity, "status", new JSONObject())));
        assertFalse(prefs.contains("session"));
        assertFalse(prefs.contains("status"));
    }
}
