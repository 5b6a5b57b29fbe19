/*
 * Writes session files into a per-session folder under the public Documents directory and checks
 * each copy against its SHA-256 hash. Below API 30 it uses the file system and DurableFile. From
 * API 30 it goes through MediaStore, where the constructor lists the folder once into a
 * name-to-Uri map that contains and write consult and write keeps current. A MediaStore write
 * inserts a pending entry, verifies it, moves the old copy to a backup name, publishes the new
 * entry, and only then deletes the backup.
 */
package org.garririx.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class PublicSessionFolder {
    private final ContentResolver resolver;
    private final String path;
    private final File legacy;
    /**
     * Display names in the folder mapped to their MediaStore Uris. The map is filled only on API
     * 30 and later.
     */
    private final Map<String, Uri> files = new HashMap<>();
    /**
     * Stays null below API 30, which is how the other methods pick the file-system branch.
     */
    private Uri collection;

    PublicSessionFolder(Context context, SessionStore.Session session) throws IOException {
        resolver = context.getContentResolver();
        String directory = "ASR sentences audio folder/" + session.folder + "_" + session.id;
        path = Environment.DIRECTORY_DOCUMENTS + "/" + directory + "/";
        legacy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), directory);
        if (Build.VERSION.SDK_INT < 30) {
            if (!legacy.isDirectory() && !legacy.mkdirs()) throw new IOException("Cannot open Documents");
            return;
        }
        collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME}, MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{path}, null)) {
            if (cursor == null) throw new IOException("Cannot read Documents");
            while (cursor.moveToNext()) {
                files.put(cursor.getString(1), ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
        }
    }

    boolean contains(String name) {
        return collection == null ? new File(legacy, name).isFile() : files.containsKey(name);
    }

    // The old copy is kept under a backup name until the new file is verified and published.
    void write(String name, String mime, InputStream input) throws Exception {
        try (InputStream source = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Bytes read through this stream update digest, so after the copy digest.digest()
            // holds the hash of exactly what was written.
            InputStream hashed = new DigestInputStream(source, digest);
            if (collection == null) {
                File file = new File(legacy, name);
                DurableFile.write(file, output -> {
                    SessionStore.copy(hashed, output);
                    output.flush();
                    try {
                        // The bytes under the name with ".new" appended are read back inside the
                        // callback, so a mismatch throws before DurableFile.write returns.
                        verify(new FileInputStream(file.getPath() + ".new"), digest.digest());
                    } catch (GeneralSecurityException error) {
                        throw new IOException(error);
                    }
                });
                return;
            }
            String backupName = "previous-" + name;
            Uri old = files.get(name);
            Uri backup = files.remove(backupName);
            // A backup left by an earlier interrupted write becomes the current copy when no file
            // has the main name. Otherwise the backup is deleted.
            if (backup != null) {
                if (old == null) {
                    rename(backup, name);
                    files.put(name, backup);
                    old = backup;
                } else {
                    remove(backup);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // IS_PENDING keeps the new entry hidden from other apps until it is published below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri replacement = resolver.insert(collection, values);
            if (replacement == null) throw new IOException("Cannot create file in Documents");
            boolean published = false;
            boolean hadPrevious = false;
            try {
                // Mode "wt" truncates the entry. The stream is closed before the read-back, so all
                // written bytes are complete when they are hashed.
                try (OutputStream output = resolver.openOutputStream(replacement, "wt")) {
                    if (output == null) throw new IOException("Cannot write file");
                    SessionStore.copy(hashed, output);
                }
                verify(resolver.openInputStream(replacement), digest.digest());
                if (old != null) {
                    rename(old, backupName);
                    hadPrevious = true;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (resolver.update(replacement, values, null, null) != 1) throw new IOException("Cannot publish file");
                // The entry is read again to confirm it kept the exact name and path. If the
                // provider chose any other name, the write fails and is rolled back.
                try (Cursor verified = resolver.query(replacement, new String[]{
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH},
                        null, null, null)) {
                    if (verified == null || !verified.moveToFirst() || !name.equals(verified.getString(0))
                            || !path.equals(verified.getString(1))) {
                        throw new IOException("Unexpected Documents filename");
                    }
                }
                published = true;
                files.put(name, replacement);
            } finally {
                // On any failure the pending entry is deleted and, if the old copy was already
                // renamed, it gets its name back.
                if (!published) {
                    remove(replacement);
                    if (hadPrevious) rename(old, name);
                }
            }
            // The old copy is deleted only after publishing has succeeded, outside the finally
            // block.
            if (hadPrevious) remove(old);
        }
    }

    private void rename(Uri file, String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (resolver.update(file, values, null, null) != 1) throw new IOException("Cannot rename file");
    }

    private void remove(Uri file) throws IOException {
        // resolver.delete must report exactly one row. Zero rows, as for an entry that is already
        // gone, also throws.
        if (resolver.delete(file, null, null) != 1) throw new IOException("Cannot remove temporary file");
    }

    private static void verify(InputStream input, byte[] expected) throws IOException, GeneralSecurityException {
        if (input == null) throw new IOException("Cannot verify file");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reading to the end passes every byte through the digest. The caller's input stream is
        // closed along with the wrapper.
        try (InputStream source = new DigestInputStream(input, digest)) {
            byte[] buffer = new byte[32768];
            while (source.read(buffer) != -1) ;
        }
        if (!Arrays.equals(expected, digest.digest())) {
            throw new IOException("Incomplete Documents copy");
        }
    }
}
