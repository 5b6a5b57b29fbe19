package org.garririx.app;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The offline speech models. A model ships in assets/models/<id>/ and is copied once into
 * app storage, files/models/<id>/, where a .ready marker is written last; only a folder with the
 * marker counts as ready.
 */
final class SpeechModels {
    /** Asked between steps of long work; true stops it. */
    interface Cancellation { boolean cancelled(); }

    private SpeechModels() {}

    static String id(String language) { return "vosk-model-small-" + language + "-0.42"; }

    static File folder(Context context, String language) {
        return new File(new File(context.getFilesDir(), "models"), id(language));
    }

    static boolean ready(Context context, String language) {
        return new File(folder(context, language), ".ready").isFile();
    }

    /** Throws InterruptedIOException, which the checks treat as a pause, once cancelled. */
    static void check(Cancellation cancellation) throws InterruptedIOException {
        if (cancellation != null && cancellation.cancelled()) throw new InterruptedIOException("Cancelled");
    }

    /** Copies the bundled Spanish model out of assets unless it is already in place. */
    static synchronized void ensureBundled(Context context, Cancellation cancellation) throws IOException {
        if (ready(context, "es")) return;
        String source = "models/" + id("es");
        AssetManager assets = context.getAssets();
        String[] names = assets.list(source);
        if (names == null || names.length == 0) return;
        File target = folder(context, "es"), temp = new File(target.getPath() + ".part");
        delete(temp);
        copy(assets, source, temp, cancellation);
        delete(target);
        if (!temp.renameTo(target) || !new File(target, ".ready").createNewFile())
            throw new IOException("The speech model could not be stored.");
    }

    private static void copy(AssetManager assets, String path, File target, Cancellation cancellation) throws IOException {
        check(cancellation);
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            if (!target.mkdirs() && !target.isDirectory()) throw new IOException("Storage unavailable");
            for (String name : names) copy(assets, path + "/" + name, new File(target, name), cancellation);
            return;
        }
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
