/*
 * Checks how MainActivity links its lifecycle to the page and the bridges. Pause and resume become
 * guarded calls into window.ElradexAccount. A permission result reaches the contacts request
 * waiting on it. After destroy, neither a page prompt nor a late permission result produces a
 * script or a callback.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The permissions array passed back to onRequestPermissionsResult.
     */
    static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    @Test public void tellsThePageOfPauseAndResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = controller.get().web;
        controller.pause();
        // The && guard skips the call when the page has not defined ElradexAccount.
        assertEquals("window.ElradexAccount && window.ElradexAccount.suspend();", shadowOf(web).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.ElradexAccount && window.ElradexAccount.resume();", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void aPermissionResultReachesContactAccess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.Outcome waiting = new Page.Outcome();
        Page.Outcome second = new Page.Outcome();
        activity.contacts.request(waiting);
        // A second request made while the first waits for permission fails with CONTACTS_BUSY, and
        // the first stays pending.
        activity.contacts.request(second);
        assertEquals("CONTACTS_BUSY", second.code());
        assertNull(waiting.error);
        // A denial for ContactAccess's request code fails the waiting request with
        // CONTACTS_DENIED.
        activity.onRequestPermissionsResult(ContactAccess.PERMISSION_REQUEST, CONTACTS,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("CONTACTS_DENIED", waiting.code());
    }

    @Test public void afterDestroyTheBridgesSendNothing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = activity.web;
        Page.Outcome waiting = new Page.Outcome();
        activity.contacts.request(waiting);
        controller.pause().stop().destroy();
        // A snapshot taken after destroy; any script evaluated later would change it.
        String before = shadowOf(web).getLastEvaluatedJavascript();
        // Delivers a valid config request straight to the chrome client after destroy.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.APP_URL, "ELRADEX_ACCOUNT:",
                "{\"requestId\":\"r1\",\"action\":\"config\"}", new JsPromptResult(r -> { }));
        activity.onRequestPermissionsResult(ContactAccess.PERMISSION_REQUEST, CONTACTS,
                new int[]{PackageManager.PERMISSION_DENIED});
        // settle submits to the account queue only while it is not shut down, so it can run after
        // destroy.
        Page.settle(activity);
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
        // After destroy, the waiting request gets no callback, not even the denial.
        assertNull(waiting.error);
    }
}
