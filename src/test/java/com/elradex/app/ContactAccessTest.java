/*
 * Checks that ContactAccess reads the address book into a list sorted by name, each entry with a
 * lookup key and one phone number. AddressBook, registered under the contacts authority, backs the
 * contacts and phone URIs with two SQLite tables, so the queries run against known rows. The
 * permission is granted up front, and the result is read from Page.Outcome after an empty task on
 * the contacts queue has run.
 */
package com.elradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAccessTest {
    /** The device's address book: contacts and their phone numbers in an in-memory database. */
    public static class AddressBook extends ContentProvider {
        /**
         * An in-memory database, created anew each time the provider starts.
         */
        SQLiteDatabase db;
        /**
         * The first path segment picks the table: "contacts" maps to contacts, and anything else,
         * phone URIs included, maps to phones.
         */
        static String table(Uri uri) { return uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "phones"; }
        @Override public boolean onCreate() {
            // A null path opens an in-memory database that holds data only while it stays open.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
            // The column names match ContactsContract's, so queries written against those columns
            // run here unchanged.
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, is_super_primary INTEGER DEFAULT 0,"
                    + " is_primary INTEGER DEFAULT 0)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Passes straight to SQLite with no grouping.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // insertOrThrow makes a bad fixture, such as a duplicate _id, fail loudly instead of
            // being skipped.
            db.insertOrThrow(table(uri), null, values);
            return uri;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    static void contact(ContentResolver resolver, long id, String lookup, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("lookup", lookup);
        values.put("display_name", name);
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    static void phone(ContentResolver resolver, long contact, String number, int superPrimary, int primary) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact);
        values.put("data1", number);
        values.put("is_super_primary", superPrimary);
        values.put("is_primary", primary);
        resolver.insert(Phone.CONTENT_URI, values);
    }

    @Test public void readsContactsInNameOrderWithTheirFirstNumber() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted before the request, so the read goes ahead without asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        contact(resolver, 1, "k1", "Борис");
        // Anna has no lookup key; the expected output gives her "id:2", built from her id.
        contact(resolver, 2, null, "Анна");
        contact(resolver, 3, "k3", "Вера");
        // Boris's super-primary number is blank and his primary number is "+7 111"; "+7 111" is
        // expected, so a blank number is passed over and a primary number beats a plain one.
        phone(resolver, 1, "  ", 1, 1);
        phone(resolver, 1, "+7 111", 0, 1);
        phone(resolver, 1, "+7 112", 0, 0);
        phone(resolver, 2, "+7 222", 0, 0);
        phone(resolver, 3, "+7 333", 0, 0);
        // Vera's super-primary "+7 334" is expected over "+7 333", even though "+7 333" was
        // inserted first.
        phone(resolver, 3, "+7 334", 1, 1);
        // A number for contact 9, which has no contact row, must not appear in the result.
        phone(resolver, 9, "+7 999", 1, 1);

        Page.Outcome read = new Page.Outcome();
        activity.contacts.request(read);
        // Waits for an empty task queued after the read before checking the outcome.
        activity.contacts.queue.submit(() -> { }).get();
        assertNull(read.error);
        // Entries come in name order (Анна, Борис, Вера), not in id order.
        assertEquals(new JSONArray("[{\"lookupKey\":\"id:2\",\"name\":\"Анна\",\"phone\":\"+7 222\"},"
                + "{\"lookupKey\":\"k1\",\"name\":\"Борис\",\"phone\":\"+7 111\"},"
                + "{\"lookupKey\":\"k3\",\"name\":\"Вера\",\"phone\":\"+7 334\"}]").toString(), read.contacts.toString());
    }
}
