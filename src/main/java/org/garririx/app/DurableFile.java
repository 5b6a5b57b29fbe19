/*
 * Replaces files by writing a .new temp file, moving the old file aside as .bak, and renaming the
 * temp file into place. Any leftover .bak is restored by recover before each write or read.
 */
package org.garririx.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DurableFile {
    public interface Writer { void write(FileOutputStream out) throws IOException; }
    /**
     * A .bak file means a replacement did not finish; the backup then wins and replaces whatever
     * is at the main path.
     */
    public static void recover(File file) throws IOException {
        File backup = new File(file.getPath()+".bak");
        if (!backup.exists()) return;
        if (file.exists() && !file.delete()) throw new IOException("Cannot recover previous file");
        if (!backup.renameTo(file)) throw new IOException("Cannot restore previous file");
    }
    public static void write(File file, Writer writer) throws IOException {
        // Restores a stale backup first, so the rename to .bak below cannot clobber it.
        recover(file);
        File temp=new File(file.getPath()+".new"), old=new File(file.getPath()+".bak");
        try {
            // sync forces the bytes to storage before any rename makes the new file visible.
            try (FileOutputStream out=new FileOutputStream(temp)) { writer.write(out); out.flush(); out.getFD().sync(); }
            // If a step fails from here on, the .bak file stays behind and recover restores it.
            if (file.exists() && !file.renameTo(old)) throw new IOException("Cannot preserve previous file");
            if (!temp.renameTo(file)) throw new IOException("Cannot commit new file");
            if (old.exists() && !old.delete()) throw new IOException("Cannot finish file replacement");
        } catch(IOException e) {
            // A cleanup failure is attached as suppressed, so the caller still sees the original
            // error.
            try { recover(file); } catch(IOException cleanup) { e.addSuppressed(cleanup); }
            throw e;
        } finally { if (temp.exists()) temp.delete(); }
    }
    public static byte[] read(File file) throws IOException {
        recover(file);
        try (FileInputStream in=new FileInputStream(file); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            // Reads in 16 KB chunks until end of file and returns the whole content in memory.
            byte[] b=new byte[16384]; for(int n;(n=in.read(b))!=-1;) out.write(b,0,n); return out.toByteArray();
        }
    }
}
