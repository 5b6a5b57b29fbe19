/*
 * Keeps per-session moderator-review state in ReviewCloud's preferences, under keys suffixed with
 * the session id, and exchanges it with the review service. sync() registers the session once and
 * posts a progress pulse. It then caches the reply for cached() to read and uploads takes whose
 * local id differs from the server's. On submit it also posts the version list. setGain() and
 * saveMic() store values that later pulses send.
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReviewSync {
    static boolean enabled(Context c, String sid) {
        return ReviewCloud.prefs(c).getBoolean("enabled." + sid, false);
    }

    static void enable(Context c, String sid) {
        ReviewCloud.prefs(c).edit().putBoolean("enabled." + sid, true).apply();
    }

    /**
     * Yields an empty object when nothing is cached or the text does not parse, so callers need no
     * null check.
     */
    static JSONObject cached(Context c, String sid) {
        try {
            return new JSONObject(ReviewCloud.prefs(c).getString("review." + sid, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Uses take_id when present. Otherwise it builds a name-based UUID from the session id, index,
     * and the audio file's modification time and length, so the same inputs always give the same
     * id and a change in either file value gives a different one.
     */
    static String takeId(JSONObject rec, SessionStore.Session s, int i) {
        String id = rec.optString("take_id");
        if (!id.isEmpty()) return id;
        byte[] b = (s.id + ":" + i + ":" + s.audio(i).lastModified() + ":" + s.audio(i).length())
                .getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(b).toString();
    }

    /**
     * A per-session gain overrides the global recording_gain_db setting, and the result is
     * clamped.
     */
    static int gain(Context c, String sid) {
        int fallback = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("recording_gain_db", 0);
        return RecordingGain.clampDb(ReviewCloud.prefs(c).getInt("gain." + sid, fallback));
    }

    static void setGain(Context c, String sid, int db) {
        int g = RecordingGain.clampDb(db);
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("recording_gain_db", g).apply();
        // The global setting is always updated; the session value only when a session id is given.
        if (sid != null && !sid.isEmpty())
            ReviewCloud.prefs(c).edit().putInt("gain." + sid, g).apply();
    }

    static void saveMic(Context c, String sid, long noise, long voice, int gain, boolean passed) {
        if (sid == null || sid.isEmpty()) return;
        // If building the JSON fails, nothing is stored.
        try {
            JSONObject o = ReviewCloud.data("noise", noise, "voice", voice, "gain", gain,
                    "passed", passed, "high_pass_hz", SessionMicrophone.CUTOFF_HZ, "time", System.currentTimeMillis());
            ReviewCloud.prefs(c).edit().putString("mic." + sid, o.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Static synchronized, so syncs for all sessions run one at a time. Throws IOException when
     * review is disabled, or when a submit still has required recordings; that check runs after
     * the uploads.
     */
    static synchronized JSONObject sync(Context context, String sid, int reading, boolean submit)
            throws Exception {
        if (!enabled(context, sid))
            throw new IOException("Enable moderator review first.");
        SessionStore store = new SessionStore(context);
        SessionStore.Session session = store.metadata(sid);
        SharedPreferences prefs = ReviewCloud.prefs(context);
        String owner = ReviewCloud.owner(context, sid);
        String base = ReviewCloud.participant(session);
        if (!prefs.getBoolean("registered." + sid, false)) {
            ReviewCloud.post(base + "open", owner, ReviewCloud.data(
                    "name", session.name, "total", session.size()));
            // Set only after open succeeds, so a failed registration is retried on the next sync.
            prefs.edit().putBoolean("registered." + sid, true).apply();
        }
        String mic = prefs.getString("mic." + sid, "");
        JSONObject pulse = ReviewCloud.data("progress", session.count(), "reading", reading,
                "gain", gain(context, sid), "ack", prefs.getInt("ack." + sid, 0));
        JSONArray saved = new JSONArray();
        // Take numbers sent to the server are 1-based.
        for (int i = 0; i < session.size(); i++)
            if (session.saved(i)) saved.put(i + 1);
        pulse.put("savedNumbers", saved);
        if (session.requiredCount() != session.size()) {
            JSONArray omitted = new JSONArray();
            for (int i = 0; i < session.size(); i++)
                if (!session.available(i)) omitted.put(i + 1);
            pulse.put("omitted", omitted);
        }
        if (!mic.isEmpty()) pulse.put("mic", new JSONObject(mic));
        JSONObject state = ReviewCloud.post(base + "pulse", owner, pulse);
        // Cached before uploading, so ReviewFlags sees moderator requests even if an upload later
        // throws.
        prefs.edit().putString("review." + sid, state.toString()).apply();
        // A new gain command from the moderator is applied once and acknowledged on the next pulse.
        if (state.optInt("command") != prefs.getInt("ack." + sid, 0)) {
            setGain(context, sid, state.optInt("wanted"));
            prefs.edit().putInt("ack." + sid, state.optInt("command")).apply();
        }
        Map<Integer, String> remote = new HashMap<>();
        JSONArray takes = state.getJSONArray("takes");
        for (int i = 0; i < takes.length(); i++) {
            JSONObject o = takes.getJSONObject(i);
            remote.put(o.getInt("n"), o.getString("v"));
        }
        // Holds one entry per take, empty for takes without a record. Only submit uses it, and the
        // submit path never breaks early, so it is complete there.
        JSONArray versions = new JSONArray();
        int uploaded = 0;
        for (int i = 0; i < session.size(); i++) {
            JSONObject rec = session.records.optJSONObject(Integer.toString(i + 1));
            if (rec == null) {
                versions.put("");
                continue;
            }
            String version = takeId(rec, session, i);
            versions.put(version);
            if (version.equals(remote.get(i + 1))) continue;
            // Background syncs upload at most four takes per run.
            if (!submit && uploaded >= 4) break;
            File wav = File.createTempFile("review-take-", ".wav", context.getCacheDir());
            try {
                // The server's previous version, or an empty string, goes with the upload, and the
                // temporary copy is deleted even if the upload throws.
                store.copyForReview(sid, i, version, wav);
                ReviewCloud.upload(base + "take/" + (i + 1), owner, wav, version,
                        remote.containsKey(i + 1) ? remote.get(i + 1) : "", session.sentence(i));
            } finally {
                wav.delete();
            }
            uploaded++;
        }
        if (submit) {
            if (session.count() != session.requiredCount()
                    || ReviewFlags.firstRequired(context, session) >= 0)
                throw new IOException("Complete all required recordings first.");
            ReviewCloud.post(base + "submit", owner, ReviewCloud.data("versions", versions));
        }
        return state;
    }
}
