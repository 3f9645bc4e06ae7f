/*
 * Exercises AttachmentAccess from the document picker through storing a document to opening a
 * shared copy of it. A test ContentProvider serves the picked document, and the results are caught
 * in Page.Outcome. settle waits for an empty task on the attachment queue and then idles the main
 * looper, so both the background copy and whatever it posted have run before the asserts.
 * FileProvider's static cache is cleared before setup because each test gets new directories.
 */
package com.elradex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AttachmentAccessTest {
    /** The document the user picks: files/docs/NAME, served with its name and size but no type. */
    public static class Documents extends ContentProvider {
        File file(Uri uri) { return new File(new File(getContext().getFilesDir(), "docs"), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only name and size columns are served, and getType returns null, so the test maps
            // the pdf extension in MimeTypeMap and expects application/pdf back.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * These tests never write through the provider, so the write methods throw.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    MainActivity activity;

    @Before public void start() throws Exception {
        // Must run before the activity is built so the provider roots are rebuilt for this test's
        // directories.
        Page.clearFileProviderCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void settle() throws Exception {
        // Returns only once the empty task has been taken from the attachment queue; the looper
        // idle then runs what was posted in the meantime.
        activity.attachments.queue.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void picksOneAtATimeAndACancelIsNoError() throws Exception {
        Page.Outcome first = new Page.Outcome();
        Page.Outcome second = new Page.Outcome();
        // The first request starts the system document picker for a result.
        activity.attachments.request("acc1", first);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // While that pick is still open, a second request fails at once with FILE_BUSY.
        activity.attachments.request("acc1", second);
        assertEquals("FILE_BUSY", second.code());
        // A canceled pick reaches the first caller as a success with canceled set, not as an
        // error.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.data.getBoolean("canceled"));
    }

    @Test public void storesAPickedDocumentAndOpensACopy() throws Exception {
        // Registers Documents under the authority that the picked URI below uses.
        Robolectric.setupContentProvider(Documents.class, "com.elradex.test.documents");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Non-ASCII content makes the byte comparison at the end prove the copy is byte for byte.
        byte[] bytes = "результаты анализов".getBytes(StandardCharsets.UTF_8);
        File docs = new File(activity.getFilesDir(), "docs");
        assertTrue(docs.mkdirs());
        Files.write(new File(docs, "results.pdf").toPath(), bytes);

        Page.Outcome picked = new Page.Outcome();
        activity.attachments.request("acc1", picked);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.elradex.test.documents/results.pdf")));
        // The main looper is idled first to deliver the picker result, and settle then lets the
        // copy on the queue finish and report.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertNull(picked.error);
        JSONObject attachment = picked.data.getJSONObject("attachment");
        assertEquals("results.pdf", attachment.getString("name"));
        assertEquals("application/pdf", attachment.getString("mime"));
        assertEquals(bytes.length, attachment.getLong("size"));

        Page.Outcome opened = new Page.Outcome();
        // The supplier answers whether the account is still the current one; true lets the open go
        // ahead.
        activity.attachments.open("acc1", attachment.getString("id"), () -> true, opened);
        settle();
        assertTrue(opened.data.getBoolean("ok"));
        // Skips any other started activities until the chooser appears.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a URI from the app's own provider authority, not the picked document's
        // URI.
        assertEquals("com.elradex.app.pdfprovider", view.getData().getAuthority());
        // Opening writes exactly one copy into cache/shared-attachments, with the stored bytes
        // unchanged.
        File[] copies = new File(activity.getCacheDir(), "shared-attachments").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));
    }

    @Test public void anOpenForAChangedAccountFails() throws Exception {
        // Stores an item directly, bypassing the picker, so only the open path is tested.
        AttachmentStore.Item item = activity.attachments.store.add("acc1",
                new ByteArrayInputStream(new byte[]{1, 2, 3}), "a.bin", "application/octet-stream");
        Page.Outcome opened = new Page.Outcome();
        // A supplier answering false means the account changed, so the open fails with
        // ACCOUNT_CHANGED and starts no activity.
        activity.attachments.open("acc1", item.id, () -> false, opened);
        settle();
        assertEquals("ACCOUNT_CHANGED", opened.code());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
