/*
 * Checks the order of back handling. The page is asked first through window.elradexHandleBack(),
 * and "true" means the page handled it. On "false", the WebView goes back in its history if it
 * can, and otherwise the activity finishes. Each press is answered by calling the callback of the
 * last evaluated script by hand.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test public void asksThePageThenHistoryThenCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.web);
        // Reports history as available, so a "false" answer leads to goBack.
        web.setCanGoBack(true);

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.elradexHandleBack()"));
        // The page's answer arrives as the JSON text of the script result, here "true".
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the next "false" answer finishes the activity.
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
