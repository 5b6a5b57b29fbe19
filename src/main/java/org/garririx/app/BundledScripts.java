/*
 * Reads the bundled script catalog from assets and caches it once, together with each assignment's
 * "omitted" sentence positions stored as BitSets keyed by id. find resolves a typed text id,
 * exactly or by a numeric suffix, and returns that parsed bundled script after checking it against
 * the catalog count. parseImport replaces an imported script with the bundled one when their bytes
 * or sentences match, in either the full layout or the condensed layout without omitted sentences.
 */
package org.garririx.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BundledScripts {
    /**
     * Filled once under the class lock, together with exclusions; ids without an "omitted" list
     * get no entry.
     */
    private static JSONArray assignments;
    private static final Map<String, BitSet> exclusions = new HashMap<>();

    static JSONArray catalog(Context context) throws Exception {
        return new JSONArray(new String(SessionStore.read(context.getAssets().open("scripts/catalog.json")), StandardCharsets.UTF_8));
    }

    private static synchronized JSONArray assignments(Context context) throws Exception {
        if (assignments != null) return assignments;
        assignments = catalog(context);
        for (int index = 0; index < assignments.length(); index++) {
            JSONObject assignment = assignments.getJSONObject(index);
            JSONArray omitted = assignment.optJSONArray("omitted");
            if (omitted == null) continue;
            BitSet positions = new BitSet();
            // Positions are 1-based, matching the sequence + 1 lookup in parseImport.
            for (int item = 0; item < omitted.length(); item++) positions.set(omitted.getInt(item));
            exclusions.put(assignment.getString("id"), positions);
        }
        return assignments;
    }

    static BitSet excluded(Context context, String textId) throws Exception {
        assignments(context);
        // Returns null for an unknown id or for an assignment that omits nothing.
        return exclusions.get(textId.toUpperCase(Locale.ROOT));
    }

    static ScriptParser.Script parseImport(Context context, String fileName, byte[] data) throws Exception {
        ScriptParser.Script parsed = ScriptParser.parse(fileName, data);
        BitSet excluded = excluded(context, parsed.textId);
        if (excluded == null) return parsed;
        ScriptParser.Script official = find(context, parsed.textId);
        if (Arrays.equals(official.sourceBytes, data)) return official;
        // Condensed means the import leaves out omitted sentences: with 10 official sentences and
        // 2 excluded, it has 8.
        boolean condensed = parsed.sentences.size() == official.sentences.size() - excluded.cardinality();
        if (!condensed && parsed.sentences.size() != official.sentences.size()) return parsed;
        // In the full layout the same index is compared and excluded positions go unchecked; in
        // the condensed layout a separate source index skips them.
        for (int sequence = 0, source = 0; sequence < official.sentences.size(); sequence++) {
            if (excluded.get(sequence + 1)) continue;
            if (!official.sentences.get(sequence).equals(parsed.sentences.get(condensed ? source : sequence))) return parsed;
            source++;
        }
        return official;
    }

    static ScriptParser.Script find(Context context, String requested) throws Exception {
        String textId = requested.trim().toUpperCase(Locale.ROOT);
        if (textId.isEmpty()) return null;
        JSONArray all = assignments(context);
        JSONObject match = null;
        boolean numeric = textId.matches("[0-9]+");
        for (int index = 0; index < all.length(); index++) {
            JSONObject assignment = all.getJSONObject(index);
            String id = assignment.getString("id");
            // A numeric id matches a suffix only at a digit boundary: "7" matches "AB7" but not
            // "AB17".
            if (textId.equals(id) || numeric && id.endsWith(textId) && textId.length() < id.length()
                    && !Character.isDigit(id.charAt(id.length() - textId.length() - 1))) {
                // An id matching more than one assignment is ambiguous and yields null.
                if (match != null) return null;
                match = assignment;
            }
        }
        if (match == null) return null;
        BitSet excluded = exclusions.get(match.getString("id"));
        if (excluded == null) excluded = new BitSet();
        ScriptParser.Script parsed = ScriptParser.parse(match.getString("file"),
                SessionStore.read(context.getAssets().open("scripts/" + match.getString("file"))), excluded);
        // The catalog count excludes omitted sentences, so the excluded count is subtracted before
        // comparing.
        if (parsed.hasWarnings() || parsed.sentences.size() - excluded.cardinality() != match.getInt("count"))
            throw new IOException("Invalid bundled script");
        return parsed;
    }
}
