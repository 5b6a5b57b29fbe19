/*
 * Applies a fixed decibel gain to samples while tracking the microphone's peak, how many samples
 * are near clipping, and how many gained samples had to be clamped in integer formats.
 */
package org.garririx.app;

final class PcmGain {
    final CaptureFormat format;
    final int db;
    final double multiplier;
    double inputPeak;
    long inputClippedSamples;
    long saturatedSamples;

    PcmGain(int db, CaptureFormat format) {
        this.db = RecordingGain.clampDb(db);
        this.format = format;
        multiplier = Math.pow(10, this.db / 20.0);
    }

    double apply(double value) { return apply(value, value); }

    /**
     * micSample is measured before any gain is applied. For integer formats the result is clamped
     * to the range from -32768 to (fullScale - 1) / units. For example, +6 dB multiplies by about
     * 1.995.
     */
    double apply(double value, double micSample) {
        inputPeak = Math.max(inputPeak, Math.abs(micSample));
        if (Math.abs(micSample) >= 32760) inputClippedSamples++;
        double gained = value * multiplier;
        if (!format.floating) {
            double maximum = (format.fullScale() - 1) / format.units();
            if (gained > maximum || gained < -32768) saturatedSamples++;
            gained = Math.max(-32768, Math.min(maximum, gained));
        }
        return gained;
    }

    double inputPeakDb() { return AudioQuality.db(inputPeak / 32768.0); }
}
