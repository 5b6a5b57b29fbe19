/*
 * Keeps downloaded moderator takes as WAV files in a private cache directory, so each take URL is
 * fetched once and then copied locally. select holds one process-wide instance per server prefix
 * and token, and wipes the previous one. listSession fetches a session's take list on the manifest
 * thread, and queue hands each missing take to a two-thread download pool. The cache monitor
 * guards the maps, the queued flags and the final rename against close, while each Entry's monitor
 * makes download and copy of the same take wait for each other.
 */
package org.garririx.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModeratorAudioCache {
    interface Download { void get(String url, String session, File target) throws IOException; }
    /**
     * Downloads are refused once usable space in the cache directory falls below 64 MiB.
     */
    private static final long MIN_FREE_SPACE = 64L * 1024 * 1024;
    private static final long MAX_COPY_BYTES = 50L * 1024 * 1024;
    /**
     * open reads this without the class lock, so volatile makes a replacement visible to other
     * threads.
     */
    private static volatile ModeratorAudioCache selected;

    private final File dir;
    private final String prefix;
    private final String token;
    private final Download download;
    private final ExecutorService manifests = Executors.newSingleThreadExecutor();
    private final ExecutorService downloads = Executors.newFixedThreadPool(2);
    private final Set<String> listing = new HashSet<>();
    private final Map<String, Entry> entries = new HashMap<>();
    private volatile boolean closed;

    ModeratorAudioCache(File dir, String base, String token, Download download) {
        this.dir = dir;
        this.prefix = base;
        this.token = token;
        this.download = download;
    }

    /**
     * The current instance is reused only when both prefix and token match. Old directories are
     * listed before the new random one is named, so the sweep queued on the new manifest thread
     * removes only leftovers. The new directory is created later by load.
     */
    static synchronized ModeratorAudioCache select(Context context, String base, String token) {
        String prefix = "m/" + ReviewCloud.code(base) + "/";
        if (selected != null && selected.prefix.equals(prefix) &&
                selected.token.equals(token)) return selected;
        if (selected != null) selected.close();
        File root = new File(context.getCacheDir(), "moderator-audio");
        File[] old = root.listFiles();
        File dir = new File(root, UUID.randomUUID().toString());
        selected = new ModeratorAudioCache(dir, prefix, token, ReviewCloud::download);
        if (old != null) selected.manifests.execute(() -> {
            for (File stale : old) clearDirectory(stale);
        });
        return selected;
    }

    /**
     * Goes one level deep: children first, then the directory, which File.delete leaves in place
     * if anything remains.
     */
    private static void clearDirectory(File current) {
        File[] children = current.listFiles();
        if (children != null) for (File child : children) child.delete();
        current.delete();
    }

    /**
     * A cache that has already been replaced is ignored, so it cannot close the one now selected.
     */
    static synchronized void leave(ModeratorAudioCache cache) {
        if (cache != null && selected == cache) {
            selected = null;
            cache.close();
        }
    }

    /**
     * Shutting down the executors interrupts running jobs. load checks closed under this same lock
     * before renaming, so no file lands in the directory after this clear.
     */
    synchronized void close() {
        closed = true;
        manifests.shutdownNow();
        downloads.shutdownNow();
        clearDirectory(dir);
    }

    /**
     * Entries are created on first use and never removed. An empty token or a URL outside this
     * prefix is rejected as if the session were closed.
     */
    private synchronized Entry entry(String url) throws IOException {
        if (closed || token.isEmpty() || !url.startsWith(prefix)) throw new IOException("Session closed");
        Entry entry = entries.get(url);
        if (entry == null) entries.put(url, entry = new Entry(dir));
        return entry;
    }

    /**
     * listing blocks a second fetch for an id while one is pending. The id is removed when the
     * fetch ends, so a later call lists again. Errors are dropped.
     */
    synchronized void listSession(String id) {
        if (closed || !listing.add(id)) return;
        String base = prefix + id + "/";
        manifests.execute(() -> {
            try { queue(base, ReviewCloud.post(base + "detail", token,
                    new JSONObject()).getJSONArray("takes"));
            } catch (Exception ignored) {
            } finally { synchronized (this) { listing.remove(id); } }
        });
    }

    /**
     * For example, base m/a/7/ with number 3 and fingerprint x y gives m/a/7/audio/3?v=x%20y, so a
     * new fingerprint means a new entry.
     */
    static String url(String base, int number, String fingerprint) {
        return base + "audio/" + number + "?v=" + Uri.encode(fingerprint);
    }

    synchronized void queue(String base, JSONArray takes) throws IOException {
        if (closed) return;
        for (int i = 0; i < takes.length(); i++) {
            JSONObject take = takes.optJSONObject(i);
            if (take == null) continue;
            String url = url(base, take.optInt("n"), take.optString("v"));
            Entry entry = entry(url);
            if (entry.queued || entry.file.isFile()) continue;
            // queued is set and cleared under the cache lock, so a take that is already waiting is
            // not submitted twice.
            entry.queued = true;
            downloads.execute(() -> {
                try { synchronized (entry) { load(url, entry); }
                } catch (IOException ignored) {
                } finally { synchronized (this) { entry.queued = false; } }
            });
        }
    }

    /**
     * Callers hold the entry monitor. The take downloads to a .part file and passes through
     * Wav.info before being renamed onto the entry file, so a partial download never counts as
     * cached.
     */
    private void load(String url, Entry entry) throws IOException {
        if (closed) throw new IOException("Session closed");
        if (entry.file.isFile()) return;
        // mkdirs can fail when another thread made the directory first, hence the second check.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("Storage unavailable");
        if (dir.getUsableSpace() < MIN_FREE_SPACE) throw new IOException("Storage full");
        File temp = File.createTempFile("download-", ".part", dir);
        try {
            download.get(url, token, temp);
            Wav.info(temp);
            synchronized (this) {
                if (closed || !temp.renameTo(entry.file)) throw new IOException("Audio unavailable");
            }
        } finally {
            // After a successful rename the temp path is gone. If the cache has closed, its
            // now-empty directory is removed too.
            temp.delete();
            if (closed) dir.delete();
        }
    }

    /**
     * Waits for any download of the same take that is in progress, then loads the take itself if
     * it is still absent.
     */
    void copy(String url, File target) throws IOException {
        Entry entry = entry(url);
        synchronized (entry) {
            load(url, entry);
            try (InputStream in = new FileInputStream(entry.file);
                 OutputStream out = new FileOutputStream(target)) {
                ReviewCloud.copy(in, out, MAX_COPY_BYTES);
            }
        }
    }

    /**
     * If the token or server differs from the selected cache, the take is downloaded directly.
     */
    static void open(String url, String token, File target) throws IOException {
        ModeratorAudioCache cache = selected;
        if (cache != null && cache.token.equals(token) && url.startsWith(cache.prefix))
            cache.copy(url, target);
        else ReviewCloud.download(url, token, target);
    }

    /**
     * One per take URL. Its randomly named file exists only after load has renamed a finished
     * download onto it.
     */
    private static final class Entry {
        final File file;
        boolean queued;
        Entry(File dir) { file = new File(dir, UUID.randomUUID() + ".wav"); }
    }
}
