/*
 * Decides whether a parsed script matches a saved session and builds the confirmation text that
 * lists such sessions. matches compares fields through normalized, and each message overload
 * formats creation stamps through localDate, showing a fallback phrase when a stamp cannot be
 * read.
 */
package org.garririx.app;

import android.content.Context;

import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class ScriptReuse {
    /**
     * Matches runs of Java whitespace and of Unicode separator characters, such as the no-break
     * space, so both collapse to one ASCII space.
     */
    private static final Pattern SPACE = Pattern.compile("[\\s\\p{Z}]+");

    /**
     * Null becomes empty, NFC makes composed and decomposed accents compare equal, then spaces
     * collapse, ends are trimmed and letters lowercased with the root locale; "  Story One.TXT "
     * with a no-break space inside becomes "story one.txt".
     */
    private static String normalized(String value) {
        String text = value == null ? "" : value;
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        return SPACE.matcher(text).replaceAll(" ").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Three tests run in order and the first success wins: equal non-empty filenames, then equal
     * non-empty country and text id together, then identical sentence lists.
     */
    static boolean matches(ScriptParser.Script script, SessionStore.Session session) {
        String scriptFile = normalized(script.filename);
        String sessionFile = normalized(session.source);
        if (!scriptFile.isEmpty() && scriptFile.equals(sessionFile)) return true;

        String country = normalized(script.country);
        String sessionCountry = normalized(session.country);
        String id = normalized(script.textId);
        String sessionId = normalized(session.textId);
        // Both country and id must be non-empty on the script side; a script with only one of them
        // falls through to the sentence comparison.
        if (!country.isEmpty() && !id.isEmpty()
                && country.equals(sessionCountry) && id.equals(sessionId)) return true;

        // An empty script never matches by content, and a different sentence count rules out a
        // match before any text is compared.
        if (script.sentences.isEmpty() || script.sentences.size() != session.size()) return false;
        // Sentences are compared by position after normalizing, so case or spacing differences are
        // ignored but reordered sentences fail.
        for (int index = 0; index < session.size(); index++) {
            if (!normalized(script.sentences.get(index)).equals(
                    normalized(session.sentence(index)))) return false;
        }
        return true;
    }

    /**
     * Returns the empty string for null or unparsable input, which both message overloads treat as
     * the cue to print the unavailable phrase.
     */
    static String localDate(String utc, TimeZone zone) {
        if (utc == null) return "";
        SimpleDateFormat input = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        input.setLenient(false);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = input.parse(utc, position);
        // Parsing stops at the closing Z, so trailing text leaves the position short of the length
        // and the value is rejected.
        if (date == null || position.getIndex() != utc.length()) return "";
        SimpleDateFormat output = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.ROOT);
        // Only the output uses the caller's zone, so 14:07 UTC prints as 15:07 for a zone one hour
        // ahead, followed by day, month and year.
        output.setTimeZone(zone);
        return output.format(date);
    }

    /**
     * Any gender value other than female is shown as male here.
     */
    static String message(Context c, List<SessionStore.Session> sessions,
                          TimeZone zone) {
        StringBuilder text = new StringBuilder(I18n.t(c,
                "This text was already used in these saved sessions on this phone:",
                "Este texto ya se utilizó en estas sesiones guardadas en este teléfono:")).append("\n\n");
        for (SessionStore.Session s : sessions) {
            String sex = I18n.t(c,
                    "female".equals(s.gender) ? "Female" : "Male",
                    "female".equals(s.gender) ? "Femenino" : "Masculino");
            text.append(s.name).append(", ").append(s.age)
                    .append(I18n.t(c, " y.o., ", " años, "))
                    .append(sex).append('\n');
            text.append(s.source).append('\n');
            String date = localDate(s.created, zone);
            text.append(I18n.t(c, "Session started: ", "Sesión iniciada: "))
                    .append(date.isEmpty()
                            ? I18n.t(c, "Date unavailable", "Fecha no disponible") : date)
                    .append('\n');
            text.append(s.count()).append('/').append(s.size()).append(
                    I18n.t(c, " sentences recorded", " frases grabadas")).append("\n\n");
        }
        return text.append(I18n.t(c,
                "Are you sure you want to create a new session with the same text?",
                "¿Seguro que quieres crear una nueva sesión con el mismo texto?")).toString();
    }

    /**
     * Takes the language as a flag; in Spanish female and male are translated, while in English,
     * and for any other value, the stored gender string is printed as it is.
     */
    static String message(List<SessionStore.Session> sessions, boolean spanish,
                          TimeZone zone) {
        StringBuilder text = new StringBuilder(spanish
                ? "Este texto ya se utilizó en estas sesiones guardadas en este teléfono:\n\n"
                : "This text was already used in these saved sessions on this phone:\n\n");
        for (SessionStore.Session s : sessions) {
            String gender = spanish && "female".equals(s.gender) ? "femenino" : s.gender;
            if (spanish && "male".equals(s.gender)) gender = "masculino";
            text.append(s.name).append(", ").append(s.age)
                    .append(spanish ? " años, " : " y.o., ")
                    .append(gender).append('\n');
            text.append(s.source).append('\n');
            String date = localDate(s.created, zone);
            text.append(spanish ? "Sesión iniciada: " : "Session started: ").append(
                    date.isEmpty() ? (spanish ? "Fecha no disponible" : "Date unavailable") : date)
                    .append('\n');
            text.append(s.count()).append('/').append(s.size())
                    .append(spanish ? " frases grabadas" : " sentences recorded").append("\n\n");
        }
        text.append(spanish
                ? "¿Seguro que quieres crear una nueva sesión con el mismo texto?"
                : "Are you sure you want to create a new session with the same text?");
        return text.toString();
    }
}
