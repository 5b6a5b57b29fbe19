package org.garririx.app;

/**
 * The visible frequency band of a spectrum graph, from low to high() Hz within 0..limit, the
 * Nyquist frequency of the rate. anchor is the pinch midpoint as a fraction up from the plot
 * bottom; zoom keeps the frequency under it in place.
 */
final class FrequencyViewport {
    static final double MINIMUM_SPAN = 100;
    double low, span = 8_000, limit = 8_000, anchor = .5;

    void setRate(int rate) { limit = rate / 2.0; reset(); }

    double high() { return low + span; }

    void reset() { low = 0; span = limit; }

    void zoom(double factor) {
        if (!(factor > 0) || Double.isInfinite(factor)) return;
        double focused = low + span * anchor;
        span = Math.max(Math.min(MINIMUM_SPAN, limit), Math.min(limit, span / factor));
        low = focused - span * anchor;
        clamp();
    }

    /** Moves the band with the finger: a fraction of the plot height, positive upwards. */
    void pan(double fraction) {
        if (Double.isNaN(fraction) || Double.isInfinite(fraction)) return;
        low -= fraction * span;
        clamp();
    }

    private void clamp() { low = Math.max(0, Math.min(limit - span, low)); }
}
