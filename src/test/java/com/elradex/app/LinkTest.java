/*
 * Checks how the WebView client routes link navigations. Bundled asset URLs load in the WebView,
 * which the client signals by returning false. https, tel and sms links go to another app through
 * ACTION_VIEW with the same URL. Plain http, javascript and other file URLs are consumed without
 * starting anything.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Uses the String overload of shouldOverrideUrlLoading, which is deprecated on newer API
     * levels.
     */
    @SuppressWarnings("deprecation")
    @Test public void keepsAssetsOpensWebPhoneAndSmsElsewhereAndBlocksTheRest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.web;
        WebViewClient links = shadowOf(web).getWebViewClient();
        assertFalse(links.shouldOverrideUrlLoading(web, "file:///android_asset/help.html"));
        for (String url : new String[]{"https://elradex.example/help", "tel:+79990000000", "sms:+79990000000"}) {
            assertTrue(links.shouldOverrideUrlLoading(web, url));
            // Each handed-off link starts exactly one activity, taken here so none is left pending
            // for the blocked loop below.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        for (String url : new String[]{"http://elradex.example", "javascript:alert(1)", "file:///data/data/x"}) {
            assertTrue(links.shouldOverrideUrlLoading(web, url));
        }
        // The blocked URLs returned true yet started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
