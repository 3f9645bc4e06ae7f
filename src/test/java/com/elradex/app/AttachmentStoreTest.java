/*
 * Tests AttachmentStore on a temporary folder with no Android runtime. It covers a stored item
 * read back intact, refusal of bad input, removal of one account's files, and the cleaning of
 * names and types. A refusal is any IOException thrown by the call; refused fails the test if the
 * call returns normally.
 */
package com.elradex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any IOException counts as a refusal, so these checks do not tell which rule refused.
     */
    static void refused(String why, Store call) {
        try {
            call.run();
            fail(why);
        } catch (IOException expected) {
            // refused
        }
    }

    /**
     * Lets lambdas that throw IOException be passed to refused.
     */
    interface Store { void run() throws IOException; }

    @Test public void keepsWhatWasAdded() throws Exception {
        AttachmentStore store = new AttachmentStore(folder.getRoot());
        AttachmentStore.Item added = store.add("acc1", bytes("анализы"), "result.pdf", "application/pdf");
        AttachmentStore.Item got = store.get("acc1", added.id);
        assertEquals("result.pdf", got.name);
        assertEquals("application/pdf", got.mime);
        assertEquals(added.size, got.size);
        assertArrayEquals("анализы".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(got.file.toPath()));
    }

    @Test public void refusesEmptyOversizedAndMalformedInput() throws Exception {
        // The limit here is 4 bytes: "12345" is 5 bytes and must be refused, and an empty stream
        // is refused as well.
        AttachmentStore store = new AttachmentStore(folder.getRoot(), 4);
        refused("an empty file", () -> store.add("acc1", bytes(""), "a", "text/plain"));
        refused("over the limit", () -> store.add("acc1", bytes("12345"), "a", "text/plain"));
        File account = new File(folder.getRoot(), AttachmentStore.accountDirectory("acc1"));
        // Refused adds leave no file in the account's directory.
        assertEquals(0, account.list().length);
        // The id must be a UUID, so a path such as "../acc2" cannot reach another account's
        // directory.
        refused("an id that is no UUID", () -> store.get("acc1", "../acc2"));
        refused("an account id with a separator", () -> store.add("acc/1", bytes("1"), "a", "text/plain"));
    }

    @Test public void aRemovedAccountLosesItsFilesThenStoresAgain() throws Exception {
        AttachmentStore store = new AttachmentStore(folder.getRoot());
        AttachmentStore.Item kept = store.add("acc1", bytes("1"), "a", "text/plain");
        AttachmentStore.Item other = store.add("acc2", bytes("1"), "a", "text/plain");
        // A deletion cut short leaves its marker, which blocks the account until a purge finishes.
        new File(folder.getRoot(), ".deleted-" + AttachmentStore.accountDirectory("acc1")).createNewFile();
        refused("a new item mid-deletion", () -> store.add("acc1", bytes("1"), "a", "text/plain"));
        // After removeAccount, the earlier file is gone and a new add succeeds, so the purge also
        // lifts the marker; acc2's item is untouched.
        store.removeAccount("acc1");
        assertFalse(kept.file.exists());
        refused("a stored item", () -> store.get("acc1", kept.id));
        AttachmentStore.Item again = store.add("acc1", bytes("2"), "b", "text/plain");
        assertEquals("b", store.get("acc1", again.id).name);
        assertEquals("a", store.get("acc2", other.id).name);
    }

    @Test public void cleansNamesAndTypes() {
        // Expected results: "../etc/passwd" becomes "__etc_passwd", a blank name becomes "Файл", a
        // 200-character name is cut to 160, and a type with parameters, or none at all, becomes
        // application/octet-stream.
        assertEquals("__etc_passwd", AttachmentStore.safeName("../etc/passwd"));
        assertEquals("Файл", AttachmentStore.safeName("  "));
        assertEquals(160, AttachmentStore.safeName("x".repeat(200)).length());
        assertEquals("image/png", AttachmentStore.safeMime("image/png"));
        assertEquals("application/octet-stream", AttachmentStore.safeMime("text/html; charset=utf-8"));
        assertEquals("application/octet-stream", AttachmentStore.safeMime(null));
    }
}
