/*
 * Routes the back action: the page's window.elradexHandleBack is asked first, then WebView history
 * is used, and only when both decline does the activity finish.
 */
package com.elradex.app;

import android.app.Activity;
import android.webkit.WebView;

final class BackNavigation {
    static void handle(Activity activity, WebView webView) {
        if (webView == null) {
            activity.finish();
            return;
        }
        webView.evaluateJavascript(
                "typeof window.elradexHandleBack === 'function' && window.elradexHandleBack()",
                result -> {
                    // The result is JSON text, so only the literal "true" counts; a missing
                    // handler yields "false".
                    if ("true".equals(result)) return;
                    if (webView.canGoBack()) webView.goBack();
                    else activity.finish();
                }
        );
    }
}
