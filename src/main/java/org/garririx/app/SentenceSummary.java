/*
 * Tallies the review state of one session's saved recordings and supplies English and Spanish
 * labels for issue groups. The constructor asks ReviewFlags for each record's issues and
 * AutomaticWordChecks for its check state, then fills the counters; group folds issue codes into
 * the keys of GROUPS, which label and shortLabel translate.
 */
package org.garririx.app;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class SentenceSummary {
    /**
     * This order sets the iteration order of counts, since the LinkedHashMap is filled from this
     * array.
     */
    static final String[] GROUPS = {
            "quiet", "high", "plosive", "intro", "tail", "padding",
            "words", "check_error", "repair"
    };
    final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * checking, clear and flagged are subsets of saved; a record still checking that has issues
     * counts in both checking and flagged, while clear needs no issues and no pending check.
     */
    int saved;
    int checking;
    int clear;
    int flagged;

    SentenceSummary(Context c, SessionStore.Session s) {
        for (String key : GROUPS) counts.put(key, 0);
        for (int i = 0; i < s.size(); i++) {
            // Records are keyed by the one-based sentence number as a string, so index 0 is looked
            // up under "1".
            JSONObject q = s.records.optJSONObject(String.valueOf(i + 1));
            if (q == null) continue;
            saved++;
            List<ReviewFlags.Issue> issues = ReviewFlags.issues(c, q, false);
            boolean pending = AutomaticWordChecks.state(c, q).equals("checking");
            if (pending) checking++;
            if (issues.isEmpty()) {
                if (!pending) clear++;
            } else {
                flagged++;
            }
            // The set counts each group once per record, so a record with both peak and clipping
            // issues adds one, not two, to high.
            Set<String> groups = new HashSet<>();
            for (ReviewFlags.Issue issue : issues) {
                groups.add(group(issue.code));
            }
            for (String key : groups) counts.put(key, counts.get(key) + 1);
        }
    }

    static String label(Context c, String key) {
        return I18n.t(c, label(key, false), label(key, true));
    }

    static String shortLabel(Context c, String key) {
        return I18n.t(c, shortLabel(key, false), shortLabel(key, true));
    }

    /**
     * Merges peak and clipping into high and passes every other code through unchanged.
     */
    static String group(String code) {
        return code.equals("peak") || code.equals("clipping") ? "high" : code;
    }

    static String label(String key, boolean es) {
        switch (key) {
            case "quiet":
                return es ? "Volumen bajo" : "Low volume";
            case "high":
                return es ? "Volumen alto" : "High volume";
            case "plosive":
                return es ? "Golpe de aire / soplido" : "Pop / breath";
            case "intro":
                return es ? "Habla al inicio" : "Speech at start";
            case "tail":
                return es ? "Habla al final" : "Speech at end";
            case "padding":
                return es ? "Ruido al inicio/final" : "Padding noise";
            case "words":
                return es ? "Contenido no coincidente" : "Content mismatch";
            case "check_error":
                return es ? "Comprobación pendiente" : "Check couldn't finish";
            // Covers repair and any key not listed above.
            default:
                return es ? "Reemplazo solicitado" : "Replacement requested";
        }
    }

    /**
     * Accepts raw issue codes as well as group keys, because it folds them through group first.
     */
    static String shortLabel(String code, boolean es) {
        switch (group(code)) {
            case "quiet":
                return es ? "Bajo" : "Low";
            case "high":
                return es ? "Alto" : "High";
            case "plosive":
                return es ? "Aire" : "Pop";
            case "intro":
                return es ? "Inicio" : "Start";
            case "tail":
                return es ? "Final" : "End";
            case "padding":
                return es ? "Ruido" : "Noise";
            case "words":
                return es ? "Texto" : "Words";
            case "check_error":
                return es ? "Revisar" : "Retry";
            default:
                return es ? "Repetir" : "Repair";
        }
    }
}
