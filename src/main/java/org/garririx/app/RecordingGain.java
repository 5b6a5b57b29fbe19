/*
 * Applies a fixed gain in decibels to 16-bit PCM in place, clipping overflow and counting clipped
 * samples, while tracking the loudest input sample before gain.
 */
package org.garririx.app;

public final class RecordingGain {
    public static final int MIN_DB = -24;
    public static final int MAX_DB = 36;

    public final int db;
    private final double multiplier;
    public long saturatedSamples;
    private int inputPeak;

    public static int clampDb(int value) {
        return Math.max(MIN_DB, Math.min(MAX_DB, value));
    }

    public static String label(int db) {
        return (db > 0 ? "+" : "") + db + " dB";
    }

    public RecordingGain(int db) {
        this.db = clampDb(db);
        // For example, +6 dB gives about 1.995, so a sample of 20000 becomes 39905 and is clipped
        // to 32767.
        multiplier = Math.pow(10.0, this.db / 20.0);
    }

    public void apply(short[] pcm, int count) {
        for (int i = 0; i < count; i++) {
            // The peak is taken before gain, even at 0 dB. The absolute value of -32768 is 32768,
            // which gives a ratio of 1.0 in inputPeakDb.
            inputPeak = Math.max(inputPeak, Math.abs(pcm[i]));
            if (db == 0) continue;
            long amplified = Math.round(pcm[i] * multiplier);
            if (amplified > Short.MAX_VALUE) {
                pcm[i] = Short.MAX_VALUE;
                saturatedSamples++;
            } else if (amplified < Short.MIN_VALUE) {
                pcm[i] = Short.MIN_VALUE;
                saturatedSamples++;
            } else {
                pcm[i] = (short) amplified;
            }
        }
    }

    public double inputPeakDb() {
        return AudioQuality.db(inputPeak / 32768.0);
    }
}
