/*
 * Lets a user pick a phone document, copies it into per-account private storage, and later hands a
 * stored copy to a viewer app. The picker result arrives on the UI thread. Copying, opening and
 * purging all run on one background executor, so they never overlap. Only one pick may be in
 * flight, tracked by pending and pendingAccount. The volatile closed flag, set by close, makes
 * in-flight work discard its output and stop calling back.
 */
package com.elradex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AttachmentAccess {

    interface Callback {
        void success(JSONObject data);

        void failure(Exception error);
    }

    final MainActivity activity;
    final AttachmentStore store;
    final ActivityResultLauncher<Intent> picker;
    /**
     * A single thread serializes store access between read, open and purgeAccount.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * The callback for the picker now open. It is non-null only between launch and result, so it
     * also acts as the busy flag.
     */
    Callback pending;
    String pendingAccount;
    /**
     * Volatile because worker-thread tasks read it while close writes it on another thread.
     */
    volatile boolean closed;

    AttachmentAccess(MainActivity activity) {
        this.activity = activity;
        this.store = new AttachmentStore(new File(activity.getFilesDir(), "patient-attachments"));
        // Activity result launchers must be registered before the activity starts, so this
        // constructor has to run early in the activity's lifecycle.
        this.picker = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // The pending state is taken and cleared before any check, so a dropped result never
            // leaves later requests stuck as busy.
            Callback callback = pending;
            String account = pendingAccount;
            pending = null;
            pendingAccount = null;
            if (closed || callback == null) {
                return;
            }
            Uri uri = result.getData() == null ? null : result.getData().getData();
            // Cancelling the picker is reported as a success carrying canceled=true, not as an
            // error.
            if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
                try {
                    callback.success(new JSONObject().put("canceled", true));
                } catch (Exception error) {
                    callback.failure(error);
                }
                return;
            }
            queue.execute(() -> read(account, uri, callback));
        });
    }

    void request(String account, Callback callback) {
        // A second request while the picker is open fails with FILE_BUSY instead of replacing the
        // first callback.
        if (closed || pending != null) {
            callback.failure(new AccountBridge.BridgeError("Закончите предыдущий выбор файла",
                    "FILE_BUSY"));
            return;
        }
        pending = callback;
        pendingAccount = account;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            picker.launch(intent);
        } catch (Exception error) {
            // The pending state is reset so that a failed launch does not block every later
            // request.
            pending = null;
            pendingAccount = null;
            callback.failure(new AccountBridge.BridgeError("Не удалось открыть выбор файлов на телефоне",
                    "FILE_PICKER_UNAVAILABLE"));
        }
    }

    void read(String account, Uri uri, Callback callback) {
        AttachmentStore.Item saved = null;
        try {
            // Only content URIs from the document picker are accepted; file and other schemes are
            // rejected with a user-facing message.
            if (!"content".equals(uri.getScheme())) {
                throw new IOException("Выберите файл из памяти телефона или файлового приложения");
            }
            String name = "Файл";
            long declaredSize = -1;
            try (Cursor cursor = activity.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                            null, null, null)) {
                // If the provider returns no row or no name, the display name stays as the
                // default.
                if (cursor != null && cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        name = cursor.getString(0);
                    }
                    if (!cursor.isNull(1)) {
                        declaredSize = cursor.getLong(1);
                        // A null size column skips this check and leaves declaredSize at -1.
                        if (declaredSize > AttachmentStore.MAX_BYTES) {
                            throw new IOException("Файл слишком большой. Максимум — 50 МБ");
                        }
                    }
                }
            }
            String mime = activity.getContentResolver().getType(uri);
            // Falls back to the extension for the MIME type. For example, "Scan.PDF" becomes
            // "pdf", which MimeTypeMap maps to application/pdf. A name without a dot leaves the
            // provider's value as it is.
            if (mime == null || "application/octet-stream".equals(mime)) {
                int dot = name.lastIndexOf('.');
                if (dot >= 0) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            name.substring(dot + 1).toLowerCase(Locale.ROOT));
                }
            }
            saved = store.add(account, activity.getContentResolver().openInputStream(uri), name, mime);
            // If close happened during the copy, the new item is deleted and no callback is made.
            if (closed) {
                store.remove(account, saved.id);
                return;
            }
            callback.success(new JSONObject().put("attachment", new JSONObject()
                    .put("id", saved.id)
                    .put("name", saved.name)
                    .put("mime", saved.mime)
                    .put("size", saved.size)
                    .put("storage", "android-private")));
        } catch (Exception error) {
            // Removes the item if a later step failed after it was stored, such as building the
            // JSON.
            if (saved != null) {
                try {
                    store.remove(account, saved.id);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the partially stored attachment.
                }
            }
            if (!closed) {
                // IOException messages are written for the user and passed through. Any other
                // exception gets a generic message.
                callback.failure(new AccountBridge.BridgeError(error instanceof IOException
                        ? error.getMessage()
                        : "Не удалось прочитать файл. Проверьте его доступность и свободное место",
                        "FILE_READ_ERROR"));
            }
        }
    }

    void open(String account, String id, BooleanSupplier accountStillActive, Callback callback) {
        queue.execute(() -> {
            try {
                AttachmentStore.Item item = store.get(account, id);
                File directory = new File(activity.getCacheDir(), "shared-attachments");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Не удалось подготовить файл. Освободите место на телефоне");
                }
                File[] staleFiles = directory.listFiles();
                if (staleFiles != null) {
                    for (File stale : staleFiles) {
                        // Each open deletes shared copies not modified in the last 24 hours. For
                        // example, a file written 25 hours ago is removed.
                        if (stale.isFile() && stale.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) {
                            stale.delete();
                        }
                    }
                }
                // getName keeps only the last path segment, so a stored name like "../x.pdf"
                // becomes "x.pdf". The 8-character random prefix keeps repeated opens of the same
                // name apart.
                File output = new File(directory, UUID.randomUUID().toString().substring(0, 8)
                        + "_" + new File(item.name).getName());
                // Rejects any name whose canonical path does not sit directly inside the share
                // directory.
                if (!directory.getCanonicalFile().equals(output.getCanonicalFile().getParentFile())) {
                    throw new IOException("Не удалось подготовить файл");
                }
                try (InputStream input = new FileInputStream(item.file);
                     OutputStream outputStream = new FileOutputStream(output)) {
                    byte[] data = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Close is checked once per 32 KB chunk, and the partial copy is deleted.
                        if (closed) {
                            output.delete();
                            return;
                        }
                        outputStream.write(data, 0, count);
                    }
                }
                // The FileProvider authority must match one declared for this package. This one is
                // used for every file type, not only PDFs.
                Uri shared = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".pdfprovider", output);
                Intent share = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(shared, item.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData lets the read-URI grant carry through the chooser intent to the chosen
                // app.
                share.setClipData(ClipData.newRawUri(item.name, shared));
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread because the account may have changed while
                    // the copy ran. The stale copy is deleted in that case.
                    if (closed || !accountStillActive.getAsBoolean()) {
                        output.delete();
                        if (!closed) callback.failure(new AccountBridge.BridgeError(
                                "Аккаунт или доступ изменился", "ACCOUNT_CHANGED"));
                        return;
                    }
                    try {
                        activity.startActivity(Intent.createChooser(share, "Открыть файл"));
                        // Success means the chooser was shown, not that a viewer actually opened
                        // the file.
                        callback.success(new JSONObject().put("ok", true));
                    } catch (Exception error) {
                        callback.failure(new AccountBridge.BridgeError(
                                "Установите приложение для открытия этого типа файла",
                                "FILE_VIEWER_UNAVAILABLE"));
                    }
                });
            } catch (Exception error) {
                if (!closed) {
                    callback.failure(new AccountBridge.BridgeError(error instanceof IOException
                            ? error.getMessage()
                            : "Не удалось открыть файл", "FILE_OPEN_ERROR"));
                }
            }
        });
    }

    void purgeAccount(String account) throws Exception {
        // Runs on the same queue, so it waits behind pending reads and opens. get() blocks the
        // caller until the purge finishes and rethrows its failure wrapped in an
        // ExecutionException.
        queue.submit(() -> {
            store.removeAccount(account);
            AttachmentStore.clearSharedCache(activity.getCacheDir());
            return null;
        }).get();
    }

    void close() {
        // The flag is set first so running tasks see it. shutdownNow then drops queued tasks and
        // interrupts the running one.
        closed = true;
        pending = null;
        queue.shutdownNow();
    }
}
