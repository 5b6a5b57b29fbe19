/*
 * Turns a take's stored measurements into issues that are either definite (a rerecord is required)
 * or suggestions. The same rules decide which sentence a session must return to. issues() reads
 * the record's JSON fields and the "settings" switches for each warning. requiresRerecord()
 * repeats only the definite checks, and firstRequired() and allowedIndex() scan a session with it,
 * optionally adding moderator requests from ReviewSync's cached state. Every loudness decision
 * uses peakSamples().
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class ReviewFlags {
    /**
     * Peak thresholds on the 16-bit scale: below 4000 or above 24000 a rerecord is required, while
     * peaks in (20000, 24000] only produce a suggestion.
     */
    static final int REQUIRED_PEAK_SAMPLES = 4000;
    static final int HIGH_SUGGESTION = 20000;
    static final int HIGH_REQUIRED = 24000;

    /**
     * A single finding. code is matched against the record's reviewed keys, definite marks a
     * required rerecord, and seconds is an offset read from the record, or 0 when there is none.
     */
    static final class Issue {
        final String code;
        final String title;
        final boolean definite;
        final double seconds;

        Issue(String code, String title, boolean definite, double seconds) {
            this.code = code;
            this.title = title;
            this.definite = definite;
            this.seconds = seconds;
        }
    }

    /**
     * Returns an empty list for a null record. Definite issues ignore the warning preferences.
     * Suggestions need the master "warnings" switch and their own switch, and word checks need
     * "warn_words", which defaults to off.
     */
    static List<Issue> issues(Context c, JSONObject q, boolean includeReviewed) {
        List<Issue> out = new ArrayList<>();
        if (q == null) return out;
        SharedPreferences p = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        double peak = peakSamples(q);
        // When neither peak field is usable, peak is NaN and every comparison with it is false, so
        // no quiet or loud definite issue is raised.
        boolean tooQuiet = peak < REQUIRED_PEAK_SAMPLES;
        if (tooQuiet) out.add(new Issue("quiet", requiredMessage(c, q), true, 0));
        // At most one clipping or loudness issue is added: boost clipping wins over other
        // clipping, and the too-loud issue applies only when nothing clipped.
        if (q.optLong("gain_clipped_samples") > 0) out.add(new Issue("clipping",
                I18n.t(c, "Digital boost caused clipping", "El aumento causó saturación digital"), true, 0));
        else if (q.optLong("clipped_samples") > 0 || inputClipped(q)) out.add(new Issue("clipping",
                I18n.t(c, "The sound may be distorted. Move a little farther away.",
                        "El sonido puede estar distorsionado. Aléjate un poco."), true, 0));
        else if (peak > HIGH_REQUIRED) out.add(new Issue("peak", I18n.t(c,
                "Your voice was too loud. Move a little farther away, speak softer or adjust the microphone settings and rerecord.",
                "Tu voz se oyó demasiado fuerte. Aléjate un poco, habla más suave o ajusta el micrófono y vuelve a grabar."), true, 0));
        if (p.getBoolean("warnings", true)) {
            // Example: a peak of 22000 gives this suggestion, but if the take also clipped,
            // requiresRerecord() is true and only the definite clipping issue remains.
            if (p.getBoolean("warn_peak", true) && peak > HIGH_SUGGESTION && peak <= HIGH_REQUIRED
                    && !requiresRerecord(q)) out.add(new Issue("peak", I18n.t(c,
                    "Your voice was a bit loud. Move a little farther away, speak softer or adjust the microphone settings.",
                    "Tu voz se oyó un poco fuerte. Aléjate un poco, habla más suave o ajusta el micrófono."), false, 0));
            if (p.getBoolean("warn_plosive", true) && q.optBoolean("possible_plosive")) out.add(new Issue("plosive",
                    I18n.t(c, "Possible microphone pop or breath", "Posible golpe de aire o soplido"), false,
                    q.optDouble("plosive_seconds", 0)));
            // Skipped when the definite quiet issue exists, so code "quiet" appears at most once.
            // With a numeric peak the soft band is [4000, 5000); otherwise the stored too_quiet
            // flag decides.
            if (!tooQuiet && p.getBoolean("warn_quiet", true)
                    && (Double.isNaN(peak) ? q.optBoolean("too_quiet") : peak < AudioQuality.MIN_PEAK_SAMPLES))
                out.add(new Issue("quiet", I18n.t(c,
                        "Your voice was soft. Move a little closer, speak louder or adjust the microphone settings.",
                        "Tu voz se oyó baja. Acércate un poco, habla más alto o ajusta el micrófono."), false, 0));
            if (p.getBoolean("warn_padding", true)) {
                if (q.optBoolean("speech_in_intro")) out.add(new Issue("intro",
                        I18n.t(c, "Possible speech before ‘Start’. Listen, confirm and rerecord if true.",
                                "Posible habla antes de «Comienza». Escucha, comprueba y vuelve a grabar si es así."), false, 0));
                // The offset is the duration minus 1.8, floored at 0: a 5.0 s take gives 3.2.
                if (q.optBoolean("speech_in_tail")) out.add(new Issue("tail",
                        I18n.t(c, "Possible speech during the quiet ending. Listen, confirm and rerecord if true.",
                                "Posible habla durante el silencio final. Escucha, comprueba y vuelve a grabar si es así."), false,
                        Math.max(0, q.optDouble("duration_seconds") - 1.8)));
                if (paddingSuggestion(q)) out.add(new Issue("padding",
                        I18n.t(c, "Sound during the quiet beginning or ending. Listen, confirm and rerecord if true.",
                                "Sonido durante el silencio inicial o final. Escucha, comprueba y vuelve a grabar si es así."),
                        false, 0));
            }
        }
        JSONObject wc = q.optJSONObject("word_check");
        if (p.getBoolean("warn_words", false) && wc != null && AutomaticWordChecks.current(q)) {
            String status = wc.optString("status");
            if (status.equals("differences") || status.equals("uncertain") || status.equals("no_speech"))
                out.add(new Issue("words", I18n.t(c,
                        "The audio content didn't fully match the target sentence, please check",
                        "El contenido del audio no coincidió completamente con la frase objetivo; revísalo."),
                        false, wc.optDouble("first_difference", 0)));
        }
        if (p.getBoolean("warn_words", false) && q.has("word_check_error"))
            out.add(new Issue("check_error", I18n.t(c,
                    "The content check couldn't finish. You can retry it.",
                    "No se pudo comprobar el contenido. Puedes volver a intentarlo."), false, 0));
        if (q.optBoolean("repair_requested")) out.add(new Issue("repair",
                I18n.t(c, "Organizer requested a replacement", "El organizador pidió repetir esta frase"), true, 0));
        // Only non-definite issues whose code is a key of the record's reviewed object are
        // removed; definite issues stay even when listed there.
        if (!includeReviewed) {
            JSONObject reviewed = q.optJSONObject("reviewed");
            if (reviewed != null) {
                for (Iterator<Issue> i = out.iterator(); i.hasNext(); ) {
                    Issue it = i.next();
                    if (reviewed.has(it.code) && !it.definite) i.remove();
                }
            }
        }
        return out;
    }

    /**
     * Returns false unless noisy_padding is set. With padding_noise_version 1 or more, a side
     * counts only if its average noise peak exceeds 300 and that side has no speech flag. Older
     * records qualify only when neither side has a speech flag.
     */
    static boolean paddingSuggestion(JSONObject q) {
        if (!q.optBoolean("noisy_padding")) return false;
        if (q.optInt("padding_noise_version") >= 1) return (q.optDouble("intro_noise_peak_average", 0) > 300
                && !q.optBoolean("speech_in_intro"))
                || (q.optDouble("tail_noise_peak_average", 0) > 300 && !q.optBoolean("speech_in_tail"));
        return !q.optBoolean("speech_in_intro") && !q.optBoolean("speech_in_tail");
    }

    static boolean inputClipped(JSONObject q) {
        return q.optLong("input_clipped_samples") > 0
                || q.optDouble("input_peak_dbfs", -200) >= AudioQuality.db(0.999755859375);
    }

    /**
     * A null record, or a NaN peak with no other finding, never requires a rerecord.
     */
    static boolean requiresRerecord(JSONObject q) {
        if (q == null) return false;
        double peak = peakSamples(q);
        return peak < REQUIRED_PEAK_SAMPLES || peak > HIGH_REQUIRED
                || q.optLong("gain_clipped_samples") > 0 || q.optLong("clipped_samples") > 0
                || inputClipped(q) || q.optBoolean("repair_requested");
    }

    /**
     * Returns the 0-based index of the first take that is the noisy take or whose record, keyed by
     * its 1-based number, requires a rerecord; otherwise -1. Takes without a record pass.
     */
    static int firstRequired(SessionStore.Session s) {
        for (int i = 0; i < s.size(); i++)
            if (s.noisyTakeIndex == i || requiresRerecord(s.records.optJSONObject("" + (i + 1)))) return i;
        return -1;
    }

    /**
     * SparseArray keeps keys ascending, so keyAt(0) is the lowest moderator-requested 1-based
     * number. Example: local result 7 and requests for 3 and 9 give 2.
     */
    static int firstRequired(Context c, SessionStore.Session s) {
        int min = firstRequired(s);
        SparseArray<String> remote = ModeratorFeedback.requests(c, s, ReviewSync.cached(c, s.id));
        if (remote.size() > 0) {
            int n = remote.keyAt(0) - 1;
            if (min < 0 || n < min) min = n;
        }
        return min;
    }

    /**
     * A pending required take overrides the requested position. This overload ignores moderator
     * requests.
     */
    static int allowedIndex(SessionStore.Session s, int requested) {
        int target = s.availableIndex(requested);
        int req = firstRequired(s);
        return req >= 0 ? req : target;
    }

    static int allowedIndex(Context c, SessionStore.Session s, int requested) {
        int req = firstRequired(c, s);
        return req >= 0 ? req : s.availableIndex(requested);
    }

    static String noiseMessage(Context c) {
        return I18n.t(c, "There is too much noise. Rerecord the sentence.", "Hay demasiado ruido. Vuelve a grabar la frase.");
    }

    static String requiredMessage(Context c, JSONObject q) {
        return I18n.t(c, "Move closer, speak louder or adjust the microphone and rerecord the sentence.",
                "Acércate, habla más alto o ajusta el micrófono y vuelve a grabar la frase.");
    }

    /**
     * Returns the noise message alone for the noisy take. Otherwise it joins the definite issue
     * titles and any moderator note with blank lines, and returns an empty string when nothing
     * applies.
     */
    static String requiredMessage(Context c, SessionStore.Session s, int index) {
        if (s.noisyTakeIndex == index) return noiseMessage(c);
        ArrayList<String> parts = new ArrayList<>();
        for (Issue i : issues(c, s.records.optJSONObject("" + (index + 1)), false))
            if (i.definite) parts.add(i.title);
        String remote = ModeratorFeedback.requests(c, s, ReviewSync.cached(c, s.id)).get(index + 1);
        if (remote != null) parts.add(I18n.t(c, "Moderator", "Moderador") + ": " + remote);
        return TextUtils.join("\n\n", parts);
    }

    /**
     * Prefers a non-negative peak_samples_16bit. Otherwise it converts peak_dbfs as 32768 ×
     * 10^(dB/20), rounded for 16-bit captures: -6 dBFS gives 16423 and -20 dBFS gives 3277, which
     * is below the required 4000. Returns NaN when neither field is finite.
     */
    static double peakSamples(JSONObject q) {
        double samples = q.optDouble("peak_samples_16bit", Double.NaN);
        if (Double.isFinite(samples) && samples >= 0) return samples;
        double db = q.optDouble("peak_dbfs", Double.NaN);
        if (!Double.isFinite(db)) return Double.NaN;
        if (db <= -96 && CaptureFormat.from(q).bits == 16) return 0;
        double value = 32768.0 * Math.pow(10, db / 20);
        return CaptureFormat.from(q).bits == 16 ? Math.rint(value) : value;
    }

    static String summary(Context c, JSONObject q) {
        ArrayList<String> s = new ArrayList<>();
        // Definite issues get "●" and suggestions "•"; reviewed suggestions are left out.
        for (Issue i : issues(c, q, false)) s.add((i.definite ? "● " : "• ") + i.title);
        return TextUtils.join("\n\n", s);
    }
}
