/*
 * Wraps HTTP calls to a moderation service whose root is BASE: builds participant paths, issues
 * JSON posts, streams WAV uploads and downloads to files. Each session id gets a random bearer
 * key, created on first use and persisted in private shared preferences. Every request goes
 * through connect, and every response goes through check before its body is read. Non-2xx
 * responses surface as Failure, which keeps the HTTP status. Reads are capped at 4 MiB and audio
 * transfers at 50 MiB.
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ReviewCloud {
    /** Root of the moderation service; the review.server system property points runs at another one. */
    static final String BASE = System.getProperty("review.server", "https://review.example/moderation/");

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("moderator_access", Context.MODE_PRIVATE);
    }

    /**
     * Trims and upper-cases with the root locale before percent-encoding, so " ab " and "AB" map
     * to the same path segment; a null value throws on trim.
     */
    static String code(String v) {
        return Uri.encode(v.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Yields "p/<code>/<id>/" with a trailing slash, ready for a further segment to be appended.
     */
    static String participant(SessionStore.Session s) {
        return "p/" + code(s.textId) + "/" + s.id + "/";
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    static JSONObject data(Object... values) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }

    /**
     * Synchronized so concurrent first calls for one id cannot store two different keys. An empty
     * stored value counts as absent. The new key is returned only after commit reports it written.
     */
    static synchronized String owner(Context c, String id) {
        String key = "owner." + id;
        String saved = prefs(c).getString(key, "");
        if (!saved.isEmpty()) return saved;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff"; 32 bytes give 64
        // hex characters.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        if (!prefs(c).edit().putString(key, out.toString()).commit()) {
            throw new IllegalStateException("Cannot save session key");
        }
        return out.toString();
    }

    /**
     * Redirects are not followed, so a 3xx status reaches check and becomes a Failure. An empty
     * owner sends no Authorization header.
     */
    static HttpURLConnection connect(String path, String owner, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestMethod(method);
        if (!owner.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + owner);
        return c;
    }

    static void check(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        if (status >= 200 && status < 300) return;
        String message = "Review service unavailable (" + status + ")";
        // Any failure while reading or parsing the error body is swallowed, leaving the default
        // message with the status.
        try (InputStream in = c.getErrorStream()) {
            if (in != null) message = new JSONObject(read(in)).optString("error", message);
        } catch (Exception ignored) {}
        throw new Failure(status, message);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 4L << 20 is 4,194,304 bytes.
        copy(in, out, 4L << 20);
        return out.toString("UTF-8");
    }

    /**
     * Throws once the running total passes limit. The chunk that crosses the limit is not written,
     * but earlier chunks already were, so out may hold partial data.
     */
    static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] chunk = new byte[32_768];
        long total = 0;
        for (int n; (n = in.read(chunk)) != -1; ) {
            total += n;
            if (total > limit) throw new IOException("File too large");
            out.write(chunk, 0, n);
        }
    }

    static JSONObject post(String path, String owner, JSONObject data) throws Exception {
        HttpURLConnection c = connect(path, owner, "POST");
        try {
            // The length comes from the UTF-8 bytes, not the character count, so non-ASCII text
            // still matches the fixed streaming length.
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            check(c);
            try (InputStream in = c.getInputStream()) { return new JSONObject(read(in)); }
        } finally {
            c.disconnect();
        }
    }

    static void upload(String path, String owner, File file, String take, String hash,
                       String text) throws Exception {
        HttpURLConnection c = connect(path, owner, "POST");
        try {
            c.setDoOutput(true);
            // The declared length is the file size, while copy stops past 50 MiB (52,428,800
            // bytes).
            c.setFixedLengthStreamingMode(file.length());
            c.setRequestProperty("Content-Type", "audio/wav");
            c.setRequestProperty("X-Take", take);
            c.setRequestProperty("X-Previous", hash);
            // Keeps at most 700 characters, then percent-encodes them so non-ASCII text fits in a
            // header value.
            c.setRequestProperty("X-Sentence", Uri.encode(
                    text.substring(0, Math.min(700, text.length()))));
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = c.getOutputStream()) { copy(in, out, 50L << 20); }
            check(c);
        } finally {
            c.disconnect();
        }
    }

    static void download(String path, String owner, File target) throws IOException {
        HttpURLConnection c = connect(path, owner, "GET");
        try {
            // Status is checked before the target is opened, so an error response leaves an
            // existing file untouched; an oversized body leaves a partial file.
            check(c);
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                copy(in, out, 50L << 20);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Keeps the HTTP status so callers can tell error codes apart beyond the message.
     */
    static class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
