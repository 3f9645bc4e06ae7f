/*
 * Keeps bundled asset pages inside the WebView and hands https, tel and sms links to other apps
 * through ACTION_VIEW.
 */
package com.elradex.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LinkClient extends WebViewClient {
    final MainActivity activity;

    LinkClient(MainActivity activity) { this.activity = activity; }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/")) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("https".equals(scheme) || "tel".equals(scheme)||"sms".equals(scheme))
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {}
        // Every other URL is cancelled in the WebView, including ones handed off, unsupported
        // schemes and links no app could open.
        return true;
    }
}
