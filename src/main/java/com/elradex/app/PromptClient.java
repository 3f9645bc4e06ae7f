/*
 * Catches JavaScript prompt() calls and routes them by message marker. PDF sharing sends its
 * "ok"/"error" result back to the page, the account payload goes to the activity, and text is
 * shared through a chooser. Returning true suppresses the prompt dialog.
 */
package com.elradex.app;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PromptClient extends WebChromeClient {
    final MainActivity activity;

    PromptClient(MainActivity activity) { this.activity = activity; }

    @Override public boolean onJsPrompt(WebView view, String url, String message,
                                        String payload, JsPromptResult result) {
        // The PDF and account markers must match exactly and come from the app URL.
        if ("ELRADEX_SHARE_PDF:".equals(message) && MainActivity.APP_URL.equals(url)) {
            result.confirm(PdfShare.share(activity, payload));
            return true;
        }
        if (message.equals("ELRADEX_ACCOUNT:") && MainActivity.APP_URL.equals(url)) {
            activity.handleAccountPrompt(payload);
            result.confirm();
            return true;
        }
        // This marker is matched by prefix, and the prompt's default value becomes the shared
        // text.
        if (message.startsWith("DOCFLOW_SHARE_TEXT:")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, payload);
            activity.startActivity(Intent.createChooser(share, "Поделиться"));
            result.confirm();
            return true;
        }
        // Any other prompt falls through to WebView's default handling.
        return false;
    }
}
