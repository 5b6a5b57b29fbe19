/*
 * Supplies the project's fixed recording limits and a JSON snapshot of the current settings, and
 * clears controls from older versions.
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class ProjectProfile {
    static final String[] RULES = {"warnings", "warn_peak", "warn_plosive", "warn_quiet",
            "warn_padding", "warn_words"};

    static boolean fixedAudioFormat(Context context) {
        return context.getResources().getBoolean(R.bool.fixed_project_audio_format);
    }

    static int maxGain(Context context) {
        return RecordingGain.MAX_DB;
    }

    static double peak(Context context) {
        // The peak warning level is a fixed 20000 out of a 16-bit full scale of 32768, converted
        // by AudioQuality.db.
        return AudioQuality.db(ReviewFlags.HIGH_SUGGESTION / 32768.0);
    }

    static void removeLegacyControls(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The "simple_ui_16" flag makes this run only once. commit writes synchronously, so the
        // flag and the removals are stored together before the organizer preferences are cleared.
        if (!settings.getBoolean("simple_ui_16", false)) {
            settings.edit().putBoolean("simple_ui_16", true)
                    .putString("recognition_language", "es")
                    .remove("project_name").remove("project_id").remove("project_revision")
                    .remove("project_instructions").remove("project_peak")
                    .remove("project_max_gain").commit();
            context.getSharedPreferences("organizer", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    static JSONObject snapshot(Context context) throws JSONException {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        JSONObject json = new JSONObject().put("schema", 1).put("kind", "asr-recording-settings")
                .put("recognition_language", "es")
                .put("gain_db", settings.getInt("recording_gain_db", 0))
                .put("min_gain_db", RecordingGain.MIN_DB).put("max_gain_db", RecordingGain.MAX_DB)
                .put("peak_warning_dbfs", peak(context));
        // Every rule defaults to on except "warn_words", which defaults to off.
        for (String key : RULES) json.put(key, settings.getBoolean(key, !"warn_words".equals(key)));
        return json;
    }
}
