/*
 * A test helper that plays the bundled page. It delivers prompts to the WebView's chrome client as
 * a page prompt would, waits for the account worker and the main looper, and reads replies back
 * from the last script evaluated into the WebView. account combines these steps: it tags each
 * request with a fresh id and returns only the reply carrying that id. Outcome records the
 * callbacks of the attachment and contact access classes. pdf builds a minimal document.
 * clearFileProviderCache resets FileProvider's static cache between tests.
 */
package com.elradex.app;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** Plays the bundled page's part: its prompts reach the app as the WebView hands them on. */
final class Page {
    private Page() { }

    /** Sends prompt(message, payload) from the bundled page and returns the prompt's answer. */
    static String prompt(MainActivity activity, String message, String payload) {
        // The confirm receiver does nothing; the answer is read back from the result afterwards
        // with getStringResult.
        JsPromptResult result = new JsPromptResult(r -> { });
        WebView web = activity.web;
        shadowOf(web).getWebChromeClient().onJsPrompt(web, MainActivity.APP_URL, message, payload, result);
        return result.getStringResult();
    }

    /**
     * Waits until the account bridge's worker has run what is queued and the main looper has run
     * what it posted, twice, since a reply may pass from one to the other and back.
     */
    static void settle(MainActivity activity) throws Exception {
        for (int i = 0; i < 2; i++) {
            // The queue is skipped once it is shut down, as after destroy, because submit would
            // then throw RejectedExecutionException.
            if (!activity.accounts.queue.isShutdown()) activity.accounts.queue.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The reply that the last evaluated script hands to the page, or null when there is none. */
    static JSONObject lastReply(MainActivity activity) throws Exception {
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        // A reply reaches the page as a script containing receive(JSON.parse(LITERAL)), where
        // LITERAL is a quoted JSON string holding the reply.
        int start = script == null ? -1 : script.indexOf("receive(JSON.parse(");
        if (start < 0) return null;
        // 19 is the length of "receive(JSON.parse(", so the substring is the quoted literal,
        // ending just before the last "));".
        String literal = script.substring(start + 19, script.lastIndexOf("));"));
        // Wrapping the literal in brackets lets JSONArray unescape it as a string, and that text
        // is then parsed as the reply object.
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    /** Sends an account request from the page and returns the bridge's reply to it, or null. */
    static JSONObject account(MainActivity activity, String action, JSONObject data) throws Exception {
        // nanoTime gives each request its own id, so a reply left over from an earlier request is
        // not taken for this one.
        String requestId = "t" + System.nanoTime();
        prompt(activity, "ELRADEX_ACCOUNT:", new JSONObject().put("requestId", requestId)
                .put("action", action).put("data", data).toString());
        settle(activity);
        JSONObject reply = lastReply(activity);
        // Returns null when no reply was evaluated or when the last reply answers a different
        // request.
        return reply != null && requestId.equals(reply.getString("requestId")) ? reply : null;
    }

    /** Records what AttachmentAccess or ContactAccess hands back. */
    static final class Outcome implements AttachmentAccess.Callback, ContactAccess.Callback {
        JSONObject data;
        JSONArray contacts;
        Exception error;
        @Override public void success(JSONObject value) { data = value; }
        @Override public void success(JSONArray value) { contacts = value; }
        @Override public void failure(Exception value) { error = value; }
        /**
         * Throws ClassCastException if the error is not a BridgeError, and NullPointerException if
         * no failure was recorded.
         */
        String code() { return ((AccountBridge.BridgeError) error).code; }
    }

    /** A small valid one-page PDF. */
    static byte[] pdf() {
        String body = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n";
        // Each cross-reference entry is the zero-padded 10-digit offset of its object in body, and
        // entry 0 heads the free list; since body is ASCII, a character index equals a byte
        // offset.
        String xref = "xref\n0 4\n0000000000 65535 f \n"
                + String.format("%010d 00000 n \n", body.indexOf("1 0 obj"))
                + String.format("%010d 00000 n \n", body.indexOf("2 0 obj"))
                + String.format("%010d 00000 n \n", body.indexOf("3 0 obj"));
        // startxref gives body.length(), the offset where the xref table starts.
        return (body + xref + "trailer<</Size 4/Root 1 0 R>>\nstartxref\n" + body.length() + "\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * FileProvider caches its roots per authority in a static map, while each test gets new
     * directories: cleared before each test that shares a file through the provider.
     */
    static void clearFileProviderCache() throws Exception {
        // Reflects on a private static field; getDeclaredField throws NoSuchFieldException if the
        // field is not there.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
