/*
 * Keeps a rolling minimum and maximum outline of the latest gained audio while recording. Every
 * frame goes through accept into an open bin of framesPerBin frames (about 10 ms), and each full
 * bin is written into a 400-slot ring, so the outline covers roughly the last four seconds. The
 * sample callbacks and snapshot share the instance lock.
 */
package org.garririx.app;

final class LiveWaveform implements Recorder.SampleObserver {
    private static final int BINS = 400;
    private final double[] low = new double[BINS];
    private final double[] high = new double[BINS];
    private final int framesPerBin;
    private int completed;
    private int used;
    private int frames;
    private double minimum = Double.POSITIVE_INFINITY;
    private double maximum = Double.NEGATIVE_INFINITY;
    final CaptureFormat format;

    /**
     * At least one frame per bin, so a bin can always close.
     */
    LiveWaveform(CaptureFormat value) { format = value; framesPerBin = Math.max(1, value.rate / 100); }

    /**
     * The 16-bit path is treated as mono: each sample after gain is both the bottom and the top.
     */
    @Override public synchronized void onSamples(short[] before, short[] after, int count) {
        for (int i = 0; i < count; i++) accept(after[i], after[i]);
    }

    @Override public synchronized void onSamples(double[] before, double[] after, int count,
            CaptureFormat rawFormat) {
        for (int i = 0; i < count; i++) {
            double bottom = after[rawFormat.channels * i], top = bottom;
            for (int channel = 1; channel < rawFormat.channels; channel++) {
                double sample = after[rawFormat.channels * i + channel];
                bottom = Math.min(bottom, sample); top = Math.max(top, sample);
            }
            accept(bottom, top);
        }
    }

    private void accept(double bottom, double top) {
        minimum = Math.min(minimum, bottom); maximum = Math.max(maximum, top); frames++;
        if (++used == framesPerBin) {
            // completed never wraps, so the modulo overwrites the oldest bin: the 451st bin lands
            // in slot 50.
            int slot = completed++ % BINS;
            low[slot] = minimum; high[slot] = maximum; used = 0;
            minimum = Double.POSITIVE_INFINITY; maximum = Double.NEGATIVE_INFINITY;
        }
    }

    synchronized MicTestAnalysis.Envelope snapshot() {
        int available = Math.min(completed, BINS);
        // With 450 bins done at 48 kHz, first is 50 and the envelope spans frames 24,000 to
        // 216,000; the open, partly filled bin is left out.
        int first = completed - available;
        double[] lows = new double[available], highs = new double[available];
        short[] noNative = new short[available];
        double peak = 0;
        for (int i = 0; i < available; i++) {
            int slot = (first + i) % BINS;
            lows[i] = low[slot]; highs[i] = high[slot];
            peak = Math.max(peak, Math.max(Math.abs(lows[i]), Math.abs(highs[i])));
        }
        // The short arrays are zero placeholders; callers get the data from the exact fields set
        // next.
        MicTestAnalysis.Envelope result = new MicTestAnalysis.Envelope(noNative, noNative,
                first * framesPerBin, completed * framesPerBin, (int) Math.ceil(peak));
        result.exactLow = lows; result.exactHigh = highs; result.precisePeak = peak;
        return result;
    }

    synchronized int frames() { return frames; }
}
