/*
 * Describes a validated WAV capture format (sample rate, bit depth, channel count, float flag) and
 * converts samples between raw little-endian bytes and a "standard" double scale where 16-bit full
 * scale is 32,768. The format is stored under the "settings" preferences by save() and read back
 * by selected(), and it round-trips through JSON records via json() and from(); both readers fall
 * back to STANDARD when the stored values fail the constructor's checks. encoding() and mask()
 * give AudioFormat constants for the recorder, while the label and message methods build English
 * or Spanish text, either from a flag or through I18n.t.
 */
package org.garririx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Build;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class CaptureFormat {
    static final int[] RATES = {6000, 8000, 11025, 16000, 22050, 32000, 44100, 48000};
    static final CaptureFormat STANDARD = new CaptureFormat(16_000, 16, 1, false);
    final int rate;
    final int bits;
    final int channels;
    final boolean floating;

    CaptureFormat(int rate, int bits, int channels, boolean floating) {
        boolean ratePermitted = false;
        for (int permitted : RATES) ratePermitted |= permitted == rate;
        // Only the listed rates, 16/24/32 bits and 1–2 channels pass, and float needs 32 bits, so
        // a 16-bit float request throws.
        if (!ratePermitted || (bits != 16 && bits != 24 && bits != 32)
                || (channels != 1 && channels != 2) || (floating && bits != 32)) {
            throw new IllegalArgumentException("Unsupported WAV format");
        }
        this.rate = rate;
        this.bits = bits;
        this.channels = channels;
        this.floating = floating;
    }

    static CaptureFormat selected(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        try {
            return new CaptureFormat(preferences.getInt("capture_rate", 16_000),
                    preferences.getInt("capture_bits", 16), preferences.getInt("capture_channels", 1),
                    preferences.getBoolean("capture_float", false));
        } catch (IllegalArgumentException invalid) {
            // A bad stored combination, such as 24-bit float, quietly becomes 16 kHz 16-bit mono
            // instead of failing the caller.
            return STANDARD;
        }
    }

    void save(Context context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("capture_rate", rate).putInt("capture_bits", bits)
                .putInt("capture_channels", channels).putBoolean("capture_float", floating).apply();
    }

    int encoding() {
        if (floating) return AudioFormat.ENCODING_PCM_FLOAT;
        if (bits == 16) return AudioFormat.ENCODING_PCM_16BIT;
        // Below API 31, 24- and 32-bit integer PCM yield ENCODING_INVALID, which the unavailable()
        // methods test to choose their message.
        return Build.VERSION.SDK_INT < 31 ? AudioFormat.ENCODING_INVALID
                : bits == 24 ? AudioFormat.ENCODING_PCM_24BIT_PACKED : AudioFormat.ENCODING_PCM_32BIT;
    }

    int mask() {
        return channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

    /**
     * Bytes per frame; 24-bit stereo gives 2 × 3 = 6.
     */
    int block() { return channels * (bits / 8); }

    /**
     * Largest magnitude of the native integer scale, 2^(bits−1): 32,768 for 16-bit and 8,388,608
     * for 24-bit; float samples span ±1.
     */
    double fullScale() { return floating ? 1 : Math.scalb(1f, bits - 1); }

    /**
     * Factor from the standard scale to native units: 1 for 16-bit, 256 for 24-bit, 1/32,768 for
     * float.
     */
    double units() { return fullScale() / 32_768d; }

    /**
     * Float values show five significant digits, so 16,384 becomes 0.50000; integer formats show
     * grouped whole numbers.
     */
    String amplitude(double standard) {
        double converted = standard * units();
        return floating ? String.format(Locale.ROOT, "%.5g", converted)
                : String.format(Locale.ROOT, "%,.0f", converted);
    }

    static String sessionLabel(SessionStore.Session session, boolean spanish) {
        CaptureFormat first = null;
        for (int index = 0; index < session.size(); index++) {
            // Records are keyed "1" through size() as strings; missing keys are skipped rather
            // than ending the scan.
            JSONObject record = session.records.optJSONObject(String.valueOf(index + 1));
            if (record == null) continue;
            CaptureFormat format = from(record);
            if (first == null) first = format;
            else if (!first.equals(format)) return spanish
                    ? "Formatos WAV mixtos · detalle en manifest.json"
                    : "Mixed WAV formats · details in manifest.json";
        }
        // A session with no readable records is labelled with STANDARD.
        return (first == null ? STANDARD : first).label(spanish);
    }

    String unavailable(boolean spanish) {
        return label(spanish) + "\n" + (encoding() == AudioFormat.ENCODING_INVALID
                ? spanish ? "PCM de 24 y 32 bits requiere Android 12 o posterior."
                : "24-bit and 32-bit integer PCM require Android 12 or newer."
                : spanish ? "El micrófono no admite esta combinación. Prueba otro formato en Ajustes."
                : "The microphone does not support this combination. Try another format in Settings.");
    }

    String label(Context context) {
        return String.format(Locale.ROOT, "%,d Hz · %d-bit %s · %s WAV", rate, bits,
                floating ? "float" : "PCM",
                channels == 1 ? I18n.t(context, "mono", "mono") : I18n.t(context, "stereo", "estéreo"));
    }

    String unavailable(Context context) {
        return label(context) + "\n" + (encoding() == AudioFormat.ENCODING_INVALID
                ? I18n.t(context, "24-bit and 32-bit integer PCM require Android 12 or newer.",
                        "PCM de 24 y 32 bits requiere Android 12 o posterior.")
                : I18n.t(context, "The microphone does not support this combination. Try another format in Settings.",
                        "El micrófono no admite esta combinación. Prueba otro formato en Ajustes."));
    }

    static String sessionLabel(Context context, SessionStore.Session session) {
        CaptureFormat first = null;
        for (int index = 0; index < session.size(); index++) {
            JSONObject record = session.records.optJSONObject(String.valueOf(index + 1));
            if (record == null) continue;
            CaptureFormat format = from(record);
            if (first == null) first = format;
            else if (!first.equals(format)) return I18n.t(context,
                    "Mixed WAV formats · details in manifest.json",
                    "Formatos WAV mixtos · detalle en manifest.json");
        }
        return (first == null ? STANDARD : first).label(context);
    }

    String label(boolean spanish) {
        return String.format(Locale.ROOT, "%,d Hz · %d-bit %s · %s WAV", rate, bits,
                floating ? "float" : "PCM", channels == 1 ? "mono" : spanish ? "estéreo" : "stereo");
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("sample_rate_hz", rate).put("bits_per_sample", bits)
                .put("channels", channels).put("encoding",
                        floating ? "IEEE float little-endian WAV" : "PCM signed little-endian WAV");
    }

    static CaptureFormat from(JSONObject object) {
        try {
            return new CaptureFormat(object.optInt("sample_rate_hz", 16_000),
                    object.optInt("bits_per_sample", 16), object.optInt("channels", 1),
                    object.optString("encoding").startsWith("IEEE"));
        } catch (Exception invalid) { return STANDARD; }
    }

    @Override
    public boolean equals(Object other) {
        // sessionLabel relies on this comparing all four fields to spot mixed formats.
        if (!(other instanceof CaptureFormat)) return false;
        CaptureFormat format = (CaptureFormat) other;
        return rate == format.rate && bits == format.bits && channels == format.channels
                && floating == format.floating;
    }

    @Override
    public int hashCode() { return Objects.hash(rate, bits, channels, floating); }

    double decode(byte[] data, int offset) {
        int value = 0;
        // Assembles bits/8 bytes little-endian, the lowest byte first.
        for (int i = 0; i < bits / 8; i++) value |= (data[offset + i] & 255) << i * 8;
        // Shifting left then arithmetically right sign-extends narrow samples: 24-bit 0xFFFFFF
        // becomes −1.
        if (bits < 32) value = value << 32 - bits >> 32 - bits;
        // Float 1.0 maps to 32,768; integer values are divided back to the standard scale, so
        // 24-bit 256 reads as 1.
        return floating ? Float.intBitsToFloat(value) * 32_768d : value / units();
    }

    int pack(double standard) {
        if (floating) return Float.floatToRawIntBits((float) (standard / 32_768d));
        long value = Math.round(units() * standard);
        // Clamps to the native range; 16-bit 40,000 saves as 32,767. Going through long keeps the
        // 32-bit bound 2^31 from overflowing before the clamp.
        return (int) Math.max(-(long) fullScale(), Math.min((long) fullScale() - 1, value));
    }

    /**
     * Inverse of pack() for a value already gathered into an int.
     */
    double unpack(int raw) { return floating ? Float.intBitsToFloat(raw) * 32_768d : raw / units(); }

    void encode(byte[] data, int offset, double standard) {
        int value = pack(standard);
        // The unsigned shift writes the low bits/8 bytes of pack()'s result, so float samples
        // write all four bytes of their bit pattern.
        for (int i = 0; i < bits / 8; i++) data[offset + i] = (byte) (value >>> i * 8);
    }
}
