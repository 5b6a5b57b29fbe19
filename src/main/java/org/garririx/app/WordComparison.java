/*
 * Compares an expected sentence with a speech recognizer's word list and reports where the two
 * differ. Both sides pass through words(), which lowercases the text, strips some accents and
 * punctuation, and in Spanish spells out numbers, so "25" matches "veinticinco". compare() turns
 * the JSON items into tokens that carry timing and confidence. It fills a word-level edit-distance
 * table, walks it back to list changed, missing and extra words, and picks a status from the
 * distance and the confidences.
 */
package org.garririx.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WordComparison {
    /**
     * One cleaned word from a recognizer item; an item that cleans to several words yields several
     * tokens that share its times and confidence.
     */
    static final class Token {
        final String word;
        final double start;
        final double end;
        final double confidence;

        Token(String word, double start, double end, double confidence) {
            this.word = word; this.start = start; this.end = end; this.confidence = confidence;
        }
    }

    /**
     * Spellings for 0 through 29, indexed by value, written without accents to match what clean()
     * produces.
     */
    private static final String[] ES = {
            "cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
            "diez", "once", "doce", "trece", "catorce", "quince", "dieciseis", "diecisiete",
            "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidos", "veintitres",
            "veinticuatro", "veinticinco", "veintiseis", "veintisiete", "veintiocho", "veintinueve"
    };

    static String clean(String input) {
        // NFD splits accented letters into a base letter plus combining marks, and only the grave,
        // acute, circumflex and diaeresis marks are removed; other marks survive, since the next
        // step keeps \p{M}. For example "¿Qué tal?" becomes "que tal".
        String normalized = Normalizer.normalize(input.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD).replaceAll("[\\u0300\\u0301\\u0302\\u0308]", "");
        return normalized.replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ").trim();
    }

    private static String number(int n, String language) {
        if (!language.equals("es")) return Integer.toString(n);
        // Indices 0 to 2 of the tens array below are never reached, because values under 30 return
        // here.
        if (n < 30) return ES[n];
        if (n < 100) return new String[]{"", "", "", "treinta", "cuarenta", "cincuenta",
                "sesenta", "setenta", "ochenta", "noventa"}[n / 10] + (n % 10 == 0 ? "" : " y " + ES[n % 10]);
        if (n == 100) return "cien";
        // Values 101 to 999 recurse on the remainder, so 234 gives "doscientos treinta y cuatro",
        // while exactly 100 took the "cien" branch above.
        if (n < 1000) return new String[]{"", "ciento", "doscientos", "trescientos", "cuatrocientos",
                "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"}[n / 100] +
                (n % 100 == 0 ? "" : " " + number(n % 100, language));
        // A single thousand drops its count, so 1234 gives "mil doscientos treinta y cuatro" and
        // 2000 gives "dos mil".
        return (n / 1000 == 1 ? "" : number(n / 1000, language) + " ") + "mil" +
                (n % 1000 == 0 ? "" : " " + number(n % 1000, language));
    }

    static List<String> words(String text, String language) {
        ArrayList<String> result = new ArrayList<>();
        for (String word : clean(text).split("\\s+")) {
            if (word.isEmpty()) continue;
            // The pattern caps numbers at 9999, which keeps number() within its branches; leading
            // zeros parse away ("007" gives "siete"), and multi-word spellings are split so that
            // each part aligns as its own word.
            if (word.matches("[0-9]{1,4}") && language.equals("es")) {
                Collections.addAll(result, number(Integer.parseInt(word), language).split(" "));
            } else result.add(word);
        }
        return result;
    }

    static JSONObject compare(String expected, JSONArray words, String language)
            throws JSONException {
        List<String> expectedWords = words(expected, language);
        ArrayList<Token> spoken = new ArrayList<>();
        StringBuilder transcript = new StringBuilder();
        double confidenceSum = 0;
        int confidenceCount = 0;
        for (int index = 0; index < words.length(); index++) {
            JSONObject item = words.getJSONObject(index);
            String word = item.optString("word");
            // Items with an empty or absent "word" are skipped entirely and do not count toward
            // the mean confidence.
            if (word.isEmpty()) continue;
            if (transcript.length() > 0) transcript.append(' ');
            transcript.append(word);
            // Confidence is clamped to the range 0 to 1, and a missing value counts as 0.
            double confidence = Math.max(0, Math.min(1, item.optDouble("conf", 0)));
            confidenceSum += confidence;
            confidenceCount++;
            for (String spokenWord : words(word, language)) {
                spoken.add(new Token(spokenWord, item.optDouble("start"),
                        item.optDouble("end"), confidence));
            }
        }
        JSONObject result = new JSONObject()
                .put("schema", 1).put("expected", expected)
                .put("transcript", transcript.toString()).put("language", language)
                .put("words", words).put("checked_at_ms", System.currentTimeMillis());
        // Capping both lists at 600 bounds the table at about 601 by 601 ints; this early result
        // has no mean_confidence.
        if (expectedWords.size() > 600 || spoken.size() > 600) {
            return result.put("status", "uncertain")
                    .put("reason", "Sentence too long for word alignment.")
                    .put("differences", new JSONArray());
        }
        // Word-level edit distance between the expected and the spoken words.
        int expectedCount = expectedWords.size();
        int spokenCount = spoken.size();
        int[][] cost = new int [expectedCount + 1][spokenCount + 1];
        // Turning a prefix into an empty list costs its length, which seeds the first column and
        // the first row.
        for (int row = 0; row <= expectedCount; row++) cost[row][0] = row;
        for (int column = 0; column <= spokenCount; column++) cost[0][column] = column;
        for (int row = 1; row <= expectedCount; row++) {
            for (int column = 1; column <= spokenCount; column++) {
                // cost[row][column] is the fewest edits that turn the first row expected words
                // into the first column spoken words.
                int replacement = cost[row - 1][column - 1] +
                        (expectedWords.get(row - 1).equals(spoken.get(column - 1).word) ? 0 : 1);
                int deletion = cost[row - 1][column] + 1;
                int insertion = cost[row][column - 1] + 1;
                cost[row][column] = Math.min(replacement, Math.min(deletion, insertion));
            }
        }
        // Walk back through the cost table to collect the differences.
        ArrayList<JSONObject> differences = new ArrayList<>();
        boolean highConfidenceDifference = false;
        int row = expectedCount, column = spokenCount;
        // Matches are preferred, then changes, then missing words, then extra ones; the walk runs
        // from the end, so the list is reversed afterwards.
        while (row > 0 || column > 0) {
            if (row > 0 && column > 0 && expectedWords.get(row - 1)
                    .equals(spoken.get(column - 1).word) &&
                    cost[row][column] == cost[row - 1][column - 1]) {
                row--; column--; continue;
            }
            String kind, expectedWord = "", heard = "";
            Token token;
            if (row > 0 && column > 0 && cost[row][column] ==
                    cost[row - 1][column - 1] + 1) {
                kind = "changed"; row--; expectedWord = expectedWords.get(row);
                token = spoken.get(--column); heard = token.word;
            } else if (row > 0 && cost[row][column] == cost[row - 1][column] + 1) {
                kind = "missing"; row--; expectedWord = expectedWords.get(row);
                // A missing word has no heard token, so it borrows the timing of the spoken word
                // just after the gap, clamped to the last one, or zeros if nothing was spoken.
                token = spokenCount == 0 ?
                        new Token("", 0, 0, 0) :
                        spoken.get(Math.max(0, Math.min(column, spokenCount - 1)));
            } else {
                kind = "extra"; token = spoken.get(--column); heard = token.word;
            }
            // One difference at confidence 0.72 or above is enough to report "differences" rather
            // than "uncertain".
            highConfidenceDifference |= token.confidence >= 0.72;
            differences.add(new JSONObject().put("kind", kind).put("expected", expectedWord)
                    .put("heard", heard).put("start", Math.max(0, token.start))
                    .put("end", token.end).put("confidence", token.confidence));
        }
        Collections.reverse(differences);
        JSONArray difference_array = new JSONArray();
        for (JSONObject difference : differences) difference_array.put(difference);
        double confidence = confidenceCount == 0 ? 0 : confidenceSum / confidenceCount;
        String status;
        // With no spoken words the status is "no_speech". A distance of 0 with a mean of 0.8 gives
        // "matched", but with a mean of 0.5 gives "uncertain".
        if (spokenCount == 0) status = "no_speech";
        else if (cost[expectedCount][spokenCount] == 0)
            status = confidence >= 0.72 ? "matched" : "uncertain";
        else if (highConfidenceDifference) status = "differences";
        else status = "uncertain";
        // first_difference is the start time of the earliest difference, or 0 when there is none;
        // difference_count is the edit distance, which equals the number of listed differences.
        return result.put("status", status).put("differences", difference_array)
                .put("mean_confidence", confidence)
                .put("first_difference", difference_array.length() == 0 ? 0 :
                        difference_array.getJSONObject(0).optDouble("start"))
                .put("difference_count", cost[expectedCount][spokenCount]);
    }
}
