/*
 * Drives MainActivity's prompt bridge under Robolectric to check sharing. A base64 PDF payload
 * becomes a chooser that wraps a PDF send, whose stream is a content URI of the app's provider.
 * Payloads that are not a whole PDF give "error" and start nothing. The file name is cleaned
 * before it is written to the cache, and plain text goes out as a text send. Each test gets a
 * freshly built activity after the provider cache is cleared.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    MainActivity activity;

    @Before public void start() throws Exception {
        Page.clearFileProviderCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds the JSON that the share-PDF prompt reads: the bytes as base64 without line breaks,
     * plus the file name.
     */
    static String payload(byte[] bytes, String filename) throws Exception {
        return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("filename", filename).toString();
    }

    @Test public void sharesThePagePdfThroughTheProvider() throws Exception {
        assertEquals("ok", Page.prompt(activity, "ELRADEX_SHARE_PDF:", payload(Page.pdf(), "plan.pdf")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.elradex.app.pdfprovider", stream.getAuthority());
        // The stored name begins with the given name "plan" and an underscore; the cleaned-name
        // test shows the whole pattern.
        assertTrue(stream.getLastPathSegment().startsWith("plan_"));
    }

    @Test public void refusesWhatIsNoWholePdf() throws Exception {
        byte[] pdf = Page.pdf();
        byte[] cut = Arrays.copyOf(pdf, pdf.length - 7);
        // "*" is no base64 character, so this payload fails at decoding; the other two decode but
        // are not a PDF, or are a PDF with its last seven bytes cut off.
        String badBase64 = new JSONObject().put("base64", "JVBERi0x*A==").toString();
        for (String payload : new String[]{badBase64, payload("plain text, not a PDF document".getBytes(), "a"),
                payload(cut, "a")}) {
            assertEquals(payload, "error", Page.prompt(activity, "ELRADEX_SHARE_PDF:", payload));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void cleansTheFileName() throws Exception {
        assertEquals("ok", Page.prompt(activity, "ELRADEX_SHARE_PDF:", payload(Page.pdf(), "../план:1.pdf")));
        String[] names = new File(activity.getCacheDir(), "shared-pdf").list();
        assertEquals(1, names.length);
        // From "../план:1.pdf" the name keeps the Cyrillic letters, turns "../" into "__" and ":"
        // into "_", and gets eight hex digits before ".pdf"; exactly one file is written.
        assertTrue(names[0], names[0].matches("__план_1_[0-9a-f]{8}\\.pdf"));
    }

    @Test public void sharesText() {
        Page.prompt(activity, "DOCFLOW_SHARE_TEXT:", "План лечения");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("План лечения", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
