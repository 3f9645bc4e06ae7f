/*
 * Takes JSON from the page with a base64 PDF, checks that it looks like a PDF and writes it under
 * a sanitized, unique name in a cache subdirectory. It then opens a share chooser with a
 * FileProvider URI that grants read access. The result is returned as the string "ok" or "error".
 * prune deletes .pdf files older than a day and runs both at startup and before each write.
 */
package com.elradex.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class PdfShare {
    /**
     * This is a limit on the base64 text, so the decoded bytes are at most 6 MiB (8 MiB × 3/4).
     */
    private static final int MAX_ENCODED_BYTES = 8 * 1024 * 1024;
    private static final long KEEP_MILLIS = 24L * 60L * 60L * 1000L;

    static String share(MainActivity activity, String payload) {
        File file = null;
        try {
            // The extra 1024 characters leave room for the JSON wrapper and the filename.
            if (payload == null || payload.length() > MAX_ENCODED_BYTES + 1024) return "error";
            JSONObject data = new JSONObject(payload);
            String encoded = data.getString("base64");
            // Base64 text must have a length that is a multiple of 4 and padding only at the end.
            // Anything else is rejected before decoding.
            if (encoded.length() > MAX_ENCODED_BYTES || encoded.length() % 4 != 0
                    || !encoded.matches("[A-Za-z0-9+/]+={0,2}")) return "error";
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (bytes.length < 20 || !new String(bytes, 0, 5, StandardCharsets.US_ASCII)
                    .equals("%PDF-")) return "error";
            // Only the last 64 bytes are searched for %%EOF. For a 30-byte file, tail is 0 and the
            // whole file is scanned.
            int tail = Math.max(0, bytes.length - 64);
            if (!new String(bytes, tail, bytes.length - tail, StandardCharsets.US_ASCII)
                    .contains("%%EOF")) return "error";
            // Shared PDFs live in an app-private cache directory and are pruned after a day.
            File dir = new File(activity.getCacheDir(), "shared-pdf");
            if (!dir.isDirectory() && !dir.mkdirs()) return "error";
            prune(activity);
            String name = data.optString("filename", "Elradex_plan.pdf")
                    .replaceAll("[^\\p{L}\\p{N} _.-]", "_").replace("..", "_");
            // The .pdf suffix is removed here so it appears only once after the random part is
            // added.
            if (name.endsWith(".pdf")) name = name.substring(0, name.length() - 4);
            if (name.length() > 100) name = name.substring(0, 100);
            if (name.isEmpty()) name = "Elradex_plan";
            // Eight UUID characters keep files with the same name from overwriting each other.
            file = new File(dir, name + "_" + UUID.randomUUID().toString().substring(0, 8) + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".pdfprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData also carries the URI so the read grant applies to it on the receiving
            // side.
            share.setClipData(android.content.ClipData.newRawUri("План лечения PDF", uri));
            activity.startActivity(Intent.createChooser(share, "Отправить план лечения PDF"));
            return "ok";
        } catch (Exception ignored) {
            // A file left from a failed write or share is removed.
            if (file != null) file.delete();
            return "error";
        }
    }
    static void prune(android.content.Context context) {
        File[] files = new File(context.getCacheDir(), "shared-pdf").listFiles();
        if (files == null) return;
        long limit = System.currentTimeMillis() - KEEP_MILLIS;
        for (File file : files) if (file.isFile() && file.getName().endsWith(".pdf") &&
                file.lastModified() < limit) file.delete();
    }
}
