/*
 * Picks the interface language from the "language" setting and returns interface strings in that
 * language. English and Spanish come from strings passed in by the caller. Other languages come
 * from a JSON asset per language code, keyed by the English text and cached after the first load.
 */
package org.garririx.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class I18n {
  /**
   * Index-aligned with NAMES: both hold nine entries, and each code pairs with the display name at
   * the same index.
   */
  static final String[] CODES = {
      "en", "es", "zh", "ru", "it", "th", "ms", "pt", "fr",
  };
  static final String[] NAMES = {
      "English", "Español", "简体中文", "Русский",
      "Italiano", "ไทย", "Bahasa Melayu", "Português", "Français",
  };
  /**
   * Holds only tables that parsed successfully. A failed load is not stored, so it is attempted
   * again on the next lookup.
   */
  private static final Map<String, JSONObject> catalog = new HashMap<>();

  static String language(Context context) {
    // With no stored choice the default is Spanish. A stored code that is not in CODES falls back
    // to English.
    String selected = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("language", "es");
    for (String code : CODES) {
      if (code.equals(selected)) {
        return code;
      }
    }
    return "en";
  }

  static String t(Context context, String en, String es) {
    String code = language(context);
    if (code.equals("en")) {
      return en;
    }
    if (code.equals("es")) {
      return es;
    }
    // Languages other than English and Spanish ignore the Spanish argument and translate the
    // English text instead.
    return text(context, en);
  }

  static String text(Context context, String english) {
    String code = language(context);
    if (code.equals("en")) {
      return english;
    }
    try {
      // A key missing from the table returns the English text unchanged.
      return table(context, code).optString(english, english);
    } catch (Exception error) {
      Log.w("ASR", "Interface translation unavailable", error);
      return english;
    }
  }

  /**
   * Synchronized so that concurrent first lookups of one language share a single map and do not
   * race on it.
   */
  private static synchronized JSONObject table(Context context, String code) throws Exception {
    JSONObject translation = catalog.get(code);
    if (translation == null) {
      try (InputStream source = context.getAssets().open("languages/" + code + ".json");
          ByteArrayOutputStream copied = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = source.read(buffer)) != -1) {
          copied.write(buffer, 0, read);
        }
        // The whole asset is collected as bytes before decoding. A multibyte UTF-8 character that
        // spans two 4096-byte reads is therefore still decoded correctly.
        translation = new JSONObject(copied.toString("UTF-8"));
      }
      catalog.put(code, translation);
    }
    return translation;
  }
}
