/*
 * Measures background level in the first and last 700 ms of a recording to flag noisy padding.
 * accept takes interleaved samples, keeps the absolute values of the latest 700 ms in a ring
 * buffer, and sums each channel's peak over the first 35 windows of 20 ms. introMean and tailMean
 * report the loudest channel's mean window peak, noisy compares both with LIMIT, and writeTo
 * records them in JSON. read feeds an analyzer only the opening and closing 700 ms of a WAV file.
 */
package org.garririx.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

final class PaddingNoise {
    static final int VERSION = 1;
    static final int WINDOW_MS = 20;
    static final int EDGE_MS = 700;
    static final int WINDOWS = 35;
    static final double LIMIT = 300.0;

    private final int rate;
    private final int channels;
    /**
     * Frames in 700 ms, rounded down. At 16000 Hz this is 11200, which equals 35 windows of 320
     * frames, so the intro windows and the ring cover the same span.
     */
    private final int edgeFrames;
    private final double[] ending;
    private final double[] introPeaks;
    private final double[] introSums;
    private int cursor;
    private long frames;
    private int introWindows;
    private boolean dirty = true;
    private double endMean = Double.NaN;

    PaddingNoise(CaptureFormat format) {
        rate = format.rate;
        channels = format.channels;
        edgeFrames = rate * EDGE_MS / 1000;
        ending = new double[edgeFrames * channels];
        introPeaks = new double[channels];
        introSums = new double[channels];
    }

    void accept(double[] pcm, int count) {
        for (int frame = 0; frame < count; frame++) {
            for (int channel = 0; channel < channels; channel++) {
                double value = Math.abs(pcm[frame * channels + channel]);
                ending[cursor * channels + channel] = value;
                if (introWindows < WINDOWS) introPeaks[channel] = Math.max(introPeaks[channel], value);
            }
            frames++;
            cursor = (cursor + 1) % edgeFrames;
            // Windows are 20 ms long, so each one ends after rate / 50 frames.
            if (introWindows < WINDOWS && frames == (long) rate * (introWindows + 1) / 50) {
                for (int channel = 0; channel < channels; channel++) {
                    introSums[channel] += introPeaks[channel];
                    introPeaks[channel] = 0;
                }
                introWindows++;
            }
        }
        dirty = true;
    }

    double introMean() {
        // NaN until all 35 windows have been seen, that is, until the first 700 ms are in.
        if (introWindows < WINDOWS) return Double.NaN;
        double mean = 0;
        // Each channel's sum over 35 windows gives its mean window peak, and the loudest channel's
        // value is returned.
        for (double sum : introSums) mean = Math.max(mean, sum / WINDOWS);
        return mean;
    }

    double tailMean() {
        // NaN until the ring has been filled once, since the slots not yet written still hold
        // zeros.
        if (frames < edgeFrames) return Double.NaN;
        if (!dirty) return endMean;
        endMean = 0;
        for (int channel = 0; channel < channels; channel++) {
            double sum = 0;
            for (int window = 0; window < WINDOWS; window++) {
                int start = rate * window / 50;
                int end = rate * (window + 1) / 50;
                double peak = 0;
                for (int frame = start; frame < end; frame++) {
                    // Adding cursor reorders the ring from oldest to newest, so window 0 is the
                    // earliest 20 ms of the last 700 ms.
                    int ordered = (cursor + frame) % edgeFrames;
                    peak = Math.max(peak, ending[ordered * channels + channel]);
                }
                sum += peak;
            }
            endMean = Math.max(endMean, sum / WINDOWS);
        }
        dirty = false;
        return endMean;
    }

    boolean noisy() {
        return introMean() > LIMIT || tailMean() > LIMIT;
    }

    void writeTo(JSONObject json, boolean invalidateReview) throws JSONException {
        json.put("padding_noise_version", VERSION)
                .put("padding_noise_edge_ms", EDGE_MS)
                .put("padding_noise_window_ms", WINDOW_MS);
        double intro = introMean();
        double tail = tailMean();
        // org.json refuses NaN and infinite doubles, so a measure that is not yet available is
        // written as JSON null.
        json.put("intro_noise_peak_average", Double.isFinite(intro) ? intro : JSONObject.NULL);
        json.put("tail_noise_peak_average", Double.isFinite(tail) ? tail : JSONObject.NULL);
        json.put("noisy_padding", noisy());
        if (invalidateReview) {
            JSONObject reviewed = json.optJSONObject("reviewed");
            if (reviewed != null) reviewed.remove("padding");
        }
    }

    static PaddingNoise read(File file) throws IOException {
        Wav.Info info = Wav.info(file);
        CaptureFormat format = info.format;
        PaddingNoise analyzer = new PaddingNoise(format);
        int chunk = Math.min(1024, analyzer.edgeFrames);
        byte[] bytes = new byte[format.block() * chunk];
        double[] pcm = new double[format.channels * chunk];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // The first pass fills the intro windows. The second reads the last edgeFrames frames,
            // which leaves the ring holding the recording's final 700 ms. A recording shorter than
            // 700 ms is read once, whole, so both measures stay NaN.
            long[] starts = info.frames < analyzer.edgeFrames ? new long[]{0} : new long[]{0, info.frames - analyzer.edgeFrames};
            for (long start : starts) {
                input.seek(info.offset + format.block() * start);
                int remaining = (int) Math.min(analyzer.edgeFrames, info.frames);
                while (remaining > 0) {
                    int count = Math.min(chunk, remaining);
                    input.readFully(bytes, 0, format.block() * count);
                    for (int position = 0; position < format.channels * count; position++) {
                        // Samples are interleaved, so position times bits over 8 is each sample's
                        // byte offset within the chunk. A non-finite decode aborts the whole read.
                        pcm[position] = format.decode(bytes, format.bits * position / 8);
                        if (!Double.isFinite(pcm[position])) throw new IOException("Invalid PCM sample");
                    }
                    analyzer.accept(pcm, count);
                    remaining -= count;
                }
            }
        }
        return analyzer;
    }

}
