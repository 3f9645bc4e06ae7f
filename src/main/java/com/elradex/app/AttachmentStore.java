/*
 * Keeps files added by a user on disk, one directory per account (named by the SHA-256 hex of the
 * account id) and one subdirectory per file (named by a random UUID), holding "content" and
 * "metadata.properties". add copies the stream under a size limit, writes the metadata, then reads
 * the entry back through get; any failure rolls the entry back with remove. removeAccount leaves a
 * marker file that makes directory() reject every lookup for that account until its tree is gone.
 * add, get and removeAccount synchronize on the store instance.
 */
package com.elradex.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

final class AttachmentStore {
    /**
     * 50 MiB, that is 52,428,800 bytes; the default limit, which get also applies to sizes it
     * reads back.
     */
    static final long MAX_BYTES = 50L * 1024L * 1024L;
    final File root;
    final long limit;

    AttachmentStore(File root) { this(root, MAX_BYTES); }
    AttachmentStore(File root, long limit) { this.root=root; this.limit=limit; }

    /**
     * Rejects ids outside 1–128 letters, digits, '_' or '-', then returns 64 lowercase hex chars,
     * so the raw id never appears in a path; b&255 makes a byte of -1 print as "ff" rather than a
     * negative number.
     */
    static String accountDirectory(String accountId) throws IOException {
        if (accountId == null || !accountId.matches("[A-Za-z0-9_-]{1,128}"))
            throw new IOException("Некорректный аккаунт");
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8));
            StringBuilder s=new StringBuilder(); for (byte b:d) s.append(String.format(Locale.ROOT,"%02x",b&255));
            return s.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * Only the lowercase canonical UUID form passes, which UUID.randomUUID().toString() produces;
     * this keeps separators and ".." out, so the result stays two levels below root.
     */
    File directory(String accountId, String id) throws IOException {
        if (id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IOException("Некорректный файл");
        // While removeAccount's marker stands, every lookup for that account fails, even if file
        // deletion did not finish.
        if (new File(root, ".deleted-"+accountDirectory(accountId)).exists())
            throw new IOException("Аккаунт удалён");
        return new File(new File(root, accountDirectory(accountId)), id);
    }

    /**
     * Control chars, '/' and '\' become '_' first, then ".." becomes '_'; for example "../a.txt"
     * turns into ".._a.txt" and then "__a.txt"; null, or blank after trimming, gives the default
     * name, and longer names are cut to 160 chars.
     */
    static String safeName(String value) {
        String v = (value == null ? "Файл" : value)
                .replaceAll("[\\p{Cntrl}/\\\\]", "_")
                .replace("..", "_")
                .trim();
        if (v.length() > 160) v = v.substring(0, 160);
        return v.isEmpty() ? "Файл" : v;
    }

    /**
     * Accepts only a bare type/subtype of token characters up to 150 chars; a value with
     * parameters such as "text/plain; charset=utf-8" fails on ';' and space and falls back to
     * application/octet-stream.
     */
    static String safeMime(String value) {
        return value != null && value.length() <= 150 && value.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                ? value : "application/octet-stream";
    }

    /**
     * Takes ownership of input: every path, success or failure, closes it when it is non-null.
     */
    synchronized Item add(String accountId, InputStream input, String name, String mime) throws IOException {
        String id = UUID.randomUUID().toString();
        File dir;
        try { dir = directory(accountId, id); }
        catch (IOException e) { if (input != null) input.close(); throw e; }
        File content = new File(dir, "content");
        // Also creates the account directory on first use; false here also covers a directory that
        // already exists.
        if (!dir.mkdirs()) {
            if (input != null) input.close();
            throw new IOException("Не удалось сохранить файл. Освободите место на телефоне");
        }
        long size = 0;
        try {
            try (FileOutputStream out = new FileOutputStream(content)) {
                if (input == null) throw new IOException("Не удалось прочитать выбранный файл");
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per 32 KiB chunk; cancellation surfaces as an IOException and
                    // goes through the same cleanup.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Копирование отменено");
                    size += read;
                    // Checked before writing, so no more than limit bytes reach disk; a stream of
                    // limit+1 bytes fails on the chunk that crosses it.
                    if (size > limit) throw new IOException("Файл слишком большой. Максимум — 50 МБ");
                    out.write(buffer, 0, read);
                }
                if (size == 0) throw new IOException("Выбран пустой файл");
                // Content is flushed before metadata exists, so metadata never describes data that
                // is not yet on disk.
                out.getFD().sync();
            }
        } catch (Throwable e) {
            if (input != null) {
                try { input.close(); } catch (Throwable closeError) { e.addSuppressed(closeError); }
            }
            // Deletes whatever was partly written so no half-made entry remains; get would reject
            // it anyway.
            remove(accountId, id);
            throw e;
        }
        try {
            if (input != null) input.close();
            Properties props = new Properties();
            props.setProperty("name", safeName(name));
            props.setProperty("mime", safeMime(mime));
            props.setProperty("size", Long.toString(size));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "metadata.properties"))) {
                props.store(out, null);
                out.getFD().sync();
            }
            // Returns the entry as get validates it, so the caller sees exactly what later lookups
            // will see.
            return get(accountId, id);
        } catch (Throwable e) {
            remove(accountId, id);
            throw e;
        }
    }

    /**
     * A missing file, absent "size" (defaulting to "0"), a size outside 1..limit, or a content
     * length that differs from the stored size all give the same "not found" error.
     */
    synchronized Item get(String accountId, String id) throws IOException {
        File dir = directory(accountId, id);
        File content = new File(dir, "content");
        if (!content.isFile() || !new File(dir, "metadata.properties").isFile())
            throw new IOException("Файл не найден на этом телефоне. Добавьте его заново");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "metadata.properties"))) { props.load(in); }
        long size;
        try { size = Long.parseLong(props.getProperty("size", "0")); }
        catch (NumberFormatException e) { throw new IOException(e); }
        if (size <= 0 || size > limit || !content.isFile() || content.length() != size)
            throw new IOException("Файл не найден на этом телефоне. Добавьте его заново");
        // Name and type are sanitised again on read, since the properties file is read back as
        // plain data.
        return new Item(id, safeName(props.getProperty("name")), safeMime(props.getProperty("mime")), size, content);
    }

    /**
     * Best-effort: delete() results are ignored, and the directory goes only if it is empty; going
     * through directory() means it throws once the account marker exists.
     */
    void remove(String accountId, String id) throws IOException {
        File dir = directory(accountId, id);
        new File(dir, "content").delete();
        new File(dir, "metadata.properties").delete();
        dir.delete();
    }

    synchronized void removeAccount(String accountId) throws IOException {
        String dir = accountDirectory(accountId);
        // Root is created so the marker can be written even when no file was ever stored.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Не удалось очистить файлы аккаунта");
        File marker = new File(root, ".deleted-"+dir);
        // The marker is synced before deletion starts, so the account stays blocked after a crash
        // mid-deletion. It is removed once the files are gone, so the account can store files
        // again.
        if (!marker.exists()) {
            try (FileOutputStream out = new FileOutputStream(marker)) {
                out.getFD().sync();
            }
        }
        deleteTree(new File(root, dir));
        // Reached only if deleteTree succeeded; when it throws, the marker stays and the account
        // remains blocked.
        marker.delete();
    }

    /**
     * Removes two fixed cache subdirectories; one that does not exist is skipped without error.
     */
    static void clearSharedCache(File cacheDir) throws IOException {
        deleteTree(new File(cacheDir, "shared-attachments"));
        deleteTree(new File(cacheDir, "shared-pdf"));
    }

    /**
     * Compares the canonical path with the canonical parent plus the name: a symbolic link
     * resolves elsewhere, so it is deleted itself without following it; a missing target is a
     * no-op.
     */
    static void deleteTree(File target) throws IOException {
        File expectedParent = target.getParentFile().getCanonicalFile();
        File expected = new File(expectedParent, target.getName());
        // Descend only into real directories, never through symbolic links.
        if (target.getCanonicalFile().equals(expected) && target.isDirectory()) {
            File[] children = target.listFiles();
            // listFiles returns null when the directory cannot be read, which is reported rather
            // than treated as empty.
            if (children == null) throw new IOException("Не удалось прочитать файлы аккаунта");
            for (File child : children) deleteTree(child);
        }
        if (target.exists() && !target.delete())
            throw new IOException("Не удалось удалить файлы аккаунта. Перезапустите приложение");
    }

    /**
     * One stored entry as returned by get; file points at the "content" file with size already
     * checked against it.
     */
    static final class Item {
        final String id,name,mime;
        final long size; final File file;
        Item(String id,String name,String mime,long size,File file){this.id=id;this.name=name;this.mime=mime;this.size=size;this.file=file;}
    }
}
