/*
 * Builds and checks repair requests that name the sentences of a session to record again. parse
 * turns typed numbers into a sorted set of 0-based indices, and create writes them 1-based into a
 * JSON object tied to the session id and a hash of its script. validate accepts such an object
 * only for a session with the same id, script and sentence count.
 */
package org.garririx.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class RepairRequest {
    /**
     * Hashes every sentence in order, as UTF-8 followed by a newline, and returns lowercase hex.
     * Editing, reordering or adding a sentence changes the result.
     */
    static String scriptHash(SessionStore.Session s) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < s.size(); i++) { d.update(s.sentence(i).getBytes(StandardCharsets.UTF_8)); d.update((byte) '\n'); }
        StringBuilder out = new StringBuilder();
        for (byte b : d.digest()) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    static Set<Integer> parse(String raw, int count) throws IOException {
        Set<Integer> ids = new TreeSet<>();
        if (raw.length() > 10_000) throw new IOException("Too many sentence numbers.");
        // Example with count 200: "17, 42 106-108" gives {16, 41, 105, 106, 107}. Tokens such as
        // "5-" or "-3" leave an empty part that fails to parse. Blank input leaves the set empty.
        for (String token : raw.trim().split("[,;\\s]+")) {
            if (token.isEmpty()) continue;
            try {
                String[] range = token.split("-", -1);
                if (range.length > 2) throw new NumberFormatException();
                int start = Integer.parseInt(range[0]);
                int end = range.length == 1 ? start : Integer.parseInt(range[1]);
                if (start < 1 || end < start || end > count) throw new NumberFormatException();
                for (int n = start; n <= end; n++) ids.add(n - 1);
            } catch (NumberFormatException e) {
                throw new IOException("Use sentence numbers from 1 to " + count + ", such as 17, 42, 106-110.");
            }
        }
        if (ids.isEmpty()) throw new IOException("Enter at least one sentence number.");
        return ids;
    }

    static JSONObject create(SessionStore.Session s, Set<Integer> ids) throws Exception {
        JSONArray numbers = new JSONArray();
        // Stored 1-based, matching what the participant typed.
        for (int id : ids) { if (!s.available(id)) throw new IOException("Invalid sentence number"); numbers.put(id + 1); }
        return new JSONObject()
            .put("schema", 1).put("kind", "asr-repair-request").put("session_id", s.id)
            .put("participant", s.name).put("country", s.country).put("text_id", s.textId)
            .put("script_sha256", scriptHash(s)).put("sentence_count", s.size())
            .put("sentences", numbers).put("created_at_ms", System.currentTimeMillis());
    }

    static Set<Integer> validate(JSONObject request, SessionStore.Session s) throws Exception {
        // optInt gives 0 for a missing field, so a request without a schema or count fails here.
        if (request.optInt("schema") != 1 || !request.optString("kind").equals("asr-repair-request")
                || !request.optString("session_id").equals(s.id) || !request.optString("script_sha256").equals(scriptHash(s))
                || request.optInt("sentence_count") != s.size())
            throw new IOException("This repair request belongs to a different session or text.");
        JSONArray values = request.getJSONArray("sentences");
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            // Rejects non-numbers and fractions such as 17.5. Duplicate numbers collapse in the
            // set.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) throw new IOException("Invalid sentence number.");
            int n = ((Number) value).intValue();
            if (!s.available(n - 1)) throw new IOException("Invalid sentence number.");
            ids.add(n - 1);
        }
        if (ids.isEmpty()) throw new IOException("No sentences in this repair request.");
        return ids;
    }
}
