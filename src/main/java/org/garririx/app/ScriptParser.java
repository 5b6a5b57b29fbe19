/*
 * Reads a sentence script into an ordered sentence list plus warning flags. It throws
 * IllegalArgumentException for input over 4 MiB, text with NUL or very long lines, or zero or more
 * than 5000 sentences. The country and text id come from the file name, and safePart() cleans free
 * text for use in file names.
 */
package org.garririx.app;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptParser {
    public static final class Script {
        public String filename;
        public String country;
        public String textId;
        public String raw;
        byte[] sourceBytes;
        public boolean unusualCount;
        public boolean numberingIssue;
        public boolean duplicates;
        public boolean legacyEncoding;
        public final List<String> sentences = new ArrayList<>();
        public boolean hasWarnings() { return unusualCount || numberingIssue || duplicates || legacyEncoding; }
    }

    public static Script parse(String filename, byte[] bytes) throws Exception {
        return parse(filename, bytes, new BitSet());
    }

    /**
     * required holds 1-based positions that receive empty placeholders; numbers in the file must
     * count those positions too.
     */
    static Script parse(String filename, byte[] bytes, BitSet required) throws Exception {
        if (bytes.length > 4 * 1024 * 1024) throw new IllegalArgumentException("File too large");
        Script s = new Script();
        s.filename = filename;
        s.sourceBytes = bytes;
        // Split at the last underscore: "ES_42.txt" gives country "ES" and text id "42". With no
        // underscore, or one only at the start, country is empty and the text id is the whole
        // stem.
        String base = filename.replaceFirst("(?i)\\.txt$", "");
        int split = base.lastIndexOf('_');
        s.country = split > 0 ? base.substring(0, split) : "";
        s.textId = split > 0 ? base.substring(split + 1) : base;
        // A byte-order mark in either order selects UTF-16. Otherwise strict UTF-8 is tried, and a
        // malformed sequence switches to windows-1252 with legacyEncoding set.
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe)
                || (bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff)))
            s.raw = new String(bytes, StandardCharsets.UTF_16);
        else {
            try {
                s.raw = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                s.raw = new String(bytes, Charset.forName("windows-1252"));
                s.legacyEncoding = true;
            }
        }
        s.raw = s.raw.replace("\uFEFF", "");
        // Matches "12. Text" or "12) Text". A number that differs from the position, does not fit
        // an int, or is missing sets numberingIssue, but the text is still kept.
        Pattern numbered = Pattern.compile("^\\s*(\\d+)[.)]\\s*(.*)$");
        Set<String> seen = new HashSet<>();
        for (String line : s.raw.split("\\r?\\n|\\r")) {
            String sentence = line.trim();
            if (sentence.isEmpty()) continue;
            // Keep empty placeholders at the positions of marked sentence numbers.
            while (required.get(s.sentences.size() + 1)) s.sentences.add("");
            Matcher m = numbered.matcher(sentence);
            if (m.matches()) {
                try { if (Integer.parseInt(m.group(1)) != s.sentences.size() + 1) s.numberingIssue = true; }
                catch (NumberFormatException ignored) { s.numberingIssue = true; }
                sentence = m.group(2).trim();
            } else s.numberingIssue = true;
            // A number with no text is flagged and skipped.
            if (sentence.isEmpty()) { s.numberingIssue = true; continue; }
            if (sentence.indexOf('\0') >= 0 || sentence.length() > 10000)
                throw new IllegalArgumentException("Not a sentence text file");
            // The duplicate key ignores case, Unicode composition and whitespace runs, so "Hola
            // mundo" and "hola mundo" match; the stored sentence keeps its original form.
            String key = Normalizer.normalize(sentence, Normalizer.Form.NFC)
                    .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (!seen.add(key)) s.duplicates = true;
            s.sentences.add(sentence);
        }
        while (required.get(s.sentences.size() + 1)) s.sentences.add("");
        if (s.sentences.isEmpty() || s.sentences.size() > 5000)
            throw new IllegalArgumentException("No sentences or too many sentences");
        s.unusualCount = s.sentences.size() != 300;
        return s;
    }

    /**
     * Replaces control and reserved file-name characters with "-", collapses whitespace and drops
     * trailing dots and spaces. It then removes code points from the end until the UTF-8 form is
     * at most 60 bytes. Empty, "." or ".." become "participant".
     */
    public static String safePart(String value) {
        String p = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
                .replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "-").replaceAll("\\s+", " ")
                .replaceAll("[. ]+$", "");
        while (p.getBytes(StandardCharsets.UTF_8).length > 60) p = p.substring(0, p.offsetByCodePoints(p.length(), -1));
        if (p.isEmpty() || p.equals(".") || p.equals("..")) p = "participant";
        return p;
    }

}
