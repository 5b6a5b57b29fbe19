/*
 * Tracks which window of a sequence of total samples is shown, as a fractional start and a wanted
 * span, along with an amplitude half-range and its limits. Every change to start passes through
 * clamp, which keeps the window between 0 and total − span. In fit mode the span is the whole
 * total, while zooming, panning and setting a span leave fit mode.
 */
package org.garririx.app;

/**
 * Presentation state for the waveform: time is a viewport, not the whole file.
 */
final class WaveformViewport {
    /**
     * Smallest span in samples, enforced whenever total allows it.
     */
    static final int MIN_SPAN = 16;
    private double start;
    private double wantedSpan = 128_000.0;
    int total;
    boolean fit;
    boolean autoAmplitude = true;
    double amplitude = 128.0;
    double minimumAmplitude = 1.0;
    double maximumAmplitude = 32_768.0;

    void setFormat(CaptureFormat format) {
        minimumAmplitude = format.floating ? 1.0e-6 : 1.0 / format.units();
        maximumAmplitude = format.floating ? 8_388_608.0 : 32_768.0;
        // The default span becomes eight seconds of samples at the format's rate.
        wantedSpan = format.rate * 8L;
    }

    /**
     * With total 0 the wanted span is returned as is; otherwise, for example, total 1000 and a
     * wanted span of 128000 give 1000.
     */
    int span() {
        return (int) (total == 0 ? wantedSpan : Math.min(total,
                Math.max(MIN_SPAN, fit ? total : wantedSpan)));
    }

    int start() { return (int) Math.round(start); }
    int end() { return Math.min(total, start() + span()); }

    void update(int newTotal, boolean followEnd) {
        total = Math.max(0, newTotal);
        if (fit) start = 0;
        else if (followEnd) start = Math.max(0, total - span());
        clamp();
    }

    void fitTime() { fit = true; start = 0; }

    void reset() { fitTime(); autoAmplitude = true; }

    void setSpan(int requested) {
        // The request is capped at the larger of total and 512000 samples.
        wantedSpan = Math.max(MIN_SPAN, Math.min(Math.max(total, 4 * 128_000), requested));
        fit = false;
        clamp();
    }

    void zoomTime(double factor, double anchor) {
        if (!valid(factor) || factor == 1 || total == 0) return;
        anchor = Math.max(0, Math.min(1, anchor));
        double oldSpan = span();
        double focused = start + oldSpan * anchor;
        // The sample under the anchor stays fixed; with start 0, span 1000, anchor 0.5 and factor
        // 2, focused is 500, the new span is 500 and start becomes 250.
        wantedSpan = Math.max(Math.min(MIN_SPAN, total), Math.min(total, oldSpan / factor));
        fit = false;
        start = focused - span() * anchor;
        clamp();
    }

    void pan(double samples) {
        if (Double.isNaN(samples) || Double.isInfinite(samples)) return;
        start += samples;
        clamp();
    }

    void moveTo(double samples) {
        start = samples;
        clamp();
    }

    void zoomAmplitude(double factor) {
        if (!valid(factor) || factor == 1) return;
        autoAmplitude = false;
        amplitude = Math.max(minimumAmplitude, Math.min(maximumAmplitude, amplitude / factor));
    }

    /**
     * Doubles from 8 until the amplitude reaches 1.15 × peak or the maximum; a peak of 100 gives
     * 8, 16, 32, 64, then 128.
     */
    void observePeak(int peak) {
        if (!autoAmplitude) return;
        amplitude = 8;
        while (amplitude < maximumAmplitude && amplitude < peak * 1.15) amplitude *= 2;
        amplitude = Math.min(maximumAmplitude, amplitude);
    }

    private void clamp() { start = Math.max(0, Math.min(Math.max(0, total - span()), start)); }
    private static boolean valid(double value) { return value > 0 && !Double.isInfinite(value) && !Double.isNaN(value); }
}
