package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfShareTest {
    MainActivity activity;

    @Before public void start() throws Exception {
        Page.clearFileProviderCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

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
        assertTrue(stream.getLastPathSegment().startsWith("plan_"));
    }

    @Test public void refusesAPayloadThatIsNoPdf() throws Exception {
        assertEquals("error", Page.prompt(activity, "ELRADEX_SHARE_PDF:",
                payload("plain text, not a PDF document".getBytes(), "plan.pdf")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
