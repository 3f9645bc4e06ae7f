/*
 * Reads device contacts into a JSON array on one background thread once READ_CONTACTS is granted.
 * request either reads at once or asks for permission and parks its callback in pending;
 * MainActivity must forward the result to permissionResult, which resumes or fails it. Callbacks
 * run on the worker thread, and close stops all further callbacks.
 */
package com.elradex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactAccess {
    /**
     * Matched in permissionResult to tell this request apart from others the activity handles.
     */
    static final int PERMISSION_REQUEST = 726;
    final MainActivity activity;
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    Callback pending;
    /**
     * Volatile because the worker thread polls it while close runs on another thread.
     */
    volatile boolean closed;

    ContactAccess(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * If closed, the callback is never called; while one permission prompt is waiting, a second
     * caller gets CONTACTS_BUSY instead of a second prompt.
     */
    void request(Callback callback) {
        if (closed) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            read(callback);
            return;
        }
        if (pending != null) {
            callback.failure(new AccountBridge.BridgeError(
                    "Дождитесь разрешения на контакты", "CONTACTS_BUSY"));
            return;
        }
        pending = callback;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.READ_CONTACTS},
                PERMISSION_REQUEST
        );
    }

    void permissionResult(int requestCode, int[] grantResults) {
        // Ignores other request codes and results with no waiter, for example after close cleared
        // pending.
        if (requestCode != PERMISSION_REQUEST || pending == null) return;
        Callback callback = pending;
        pending = null;
        // An empty grantResults, as when the prompt is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            read(callback);
        } else {
            callback.failure(new AccountBridge.BridgeError(
                    "Доступ к контактам не разрешён. Разрешите его в настройках Android и повторите импорт",
                    "CONTACTS_DENIED"));
        }
    }

    /**
     * Two queries: contacts sorted by name fill a LinkedHashMap keyed by contact id, keeping that
     * order; phone rows then fill in one number per contact.
     */
    void read(Callback callback) {
        queue.execute(() -> {
            try {
                Map<Long, JSONObject> result = new LinkedHashMap<>();
                String[] projection = {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                };
                try (Cursor cursor = activity.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC")) {
                    if (cursor == null) throw new IllegalStateException();
                    while (cursor.moveToNext()) {
                        // Returns without calling the callback, so a closed owner is never called
                        // back.
                        if (closed || Thread.currentThread().isInterrupted()) return;
                        // Checked before insertion, so exactly 20,000 contacts pass and the
                        // 20,001st row aborts the whole import.
                        if (result.size() >= 20000) {
                            throw new AccountBridge.BridgeError(
                                    "В адресной книге больше 20 000 контактов. Импорт не выполнен",
                                    "CONTACTS_TOO_MANY");
                        }
                        long id = cursor.getLong(0);
                        String lookup = cursor.getString(1);
                        String name = cursor.getString(2);
                        result.put(id, new JSONObject()
                                .put("lookupKey", lookup == null || lookup.isEmpty() ? "id:" + id : lookup)
                                .put("name", name == null ? "" : name)
                                .put("phone", ""));
                    }
                }
                String[] phoneProjection = {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };
                try (Cursor cursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, null, null,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC, "
                                + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC")) {
                    if (cursor == null) throw new IllegalStateException();
                    while (cursor.moveToNext()) {
                        if (closed || Thread.currentThread().isInterrupted()) return;
                        JSONObject contact = result.get(cursor.getLong(0));
                        String number = cursor.getString(1);
                        // Phone rows for contacts not in the map, such as ones added between the
                        // two queries, are skipped, and blank numbers never fill the slot.
                        if (contact != null && contact.optString("phone").isEmpty()
                                && number != null && !number.trim().isEmpty()) {
                            contact.put("phone", number);
                        }
                    }
                }
                JSONArray values = new JSONArray();
                for (JSONObject value : result.values()) values.put(value);
                if (!closed) callback.success(values);
            } catch (Exception error) {
                // BridgeError is passed through unchanged; anything else, including the
                // null-cursor IllegalStateException and JSON errors, becomes CONTACTS_READ_ERROR.
                if (!closed) callback.failure(error instanceof AccountBridge.BridgeError ? error
                        : new AccountBridge.BridgeError(
                        "Не удалось прочитать контакты. Проверьте разрешение Android",
                        "CONTACTS_READ_ERROR"));
            }
        });
    }

    /**
     * shutdownNow interrupts a running read, which then stops at its next row check; clearing
     * pending makes a later permissionResult do nothing.
     */
    void close() {
        closed = true;
        pending = null;
        queue.shutdownNow();
    }

    interface Callback {
        void success(JSONArray contacts);
        void failure(Exception error);
    }
}
