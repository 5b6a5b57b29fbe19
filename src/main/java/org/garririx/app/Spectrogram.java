/*
 * Builds a spectrogram of 16-bit audio in steps: each update computes Hann-windowed 1024-point FFT
 * columns, one every 256 samples, for the frames not yet done. Each column is mapped to 0–255
 * bytes over a 100 dB range and appended to a pyramid whose higher levels hold pairwise maxima.
 * pixels then turns a sample range and a frequency range into ARGB colours through the palette. It
 * reads a coarser level when many frames fall on one pixel, takes maxima when zoomed out and
 * interpolates linearly when zoomed in. update and pixels share the scratch arrays, the levels and
 * the last sample rate.
 */
package org.garririx.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Spectrogram {
    static final int FFT = 1024;
    static final int HOP = 256;
    /**
     * 513 bins, from DC up to half the sample rate.
     */
    static final int BINS = FFT / 2 + 1;
    /**
     * By default preciseCopy widens copy's shorts to doubles without scaling, and rate reports 16
     * kHz.
     */
    interface Source { short[] copy(int start, int end); int size(); default int rate() { return 16_000; } default double[] preciseCopy(int start, int end) {
        short[] values = copy(start, end); double[] result = new double[values.length];
        for (int i = 0; i < result.length; i++) { result[i] = values[i]; } return result; } }
    static final int[] PALETTE = new int[256];
    // Colour map interpolated linearly between the stop colours, dark to bright.
    static { int[] stops = { -16251123, -14939086, -11529625, -6153101, -1689295, -27618, -102 };
        for (int i = 0; i < 256; i++) {
            // Spreads the 256 entries over the six gaps between stops, e.g. i = 128 gives position
            // 3.01, so it blends stops 3 and 4 with frac 0.01.
            double position = (stops.length - 1) * i / 255.0; int first = (int) position;
            int second = Math.min(stops.length - 1, first + 1); double frac = position - first; int color = 0xff000000;
            for (int shift : new int[] { 16, 8, 0 }) {
                color |= (int) Math.round((stops[first] >> shift & 0xff) * (1 - frac)
                    + (stops[second] >> shift & 0xff) * frac) << shift; }
            PALETTE[i] = color; } }
    /**
     * The rate from the last update, which pixels uses to turn hertz into bin indices.
     */
    private int rate = 16_000;
    /**
     * levels.get(0) holds one full-resolution column per frame, and each later level halves the
     * time resolution.
     */
    private final List<List<byte[]>> levels = new ArrayList<>(); private final double[] real = new double[FFT];
    private final double[] imag = new double[FFT], window = new double[FFT], cos = new double[FFT / 2],
        sin = new double[FFT / 2];
    /**
     * windowSum is the sum of the Hann window, about 512, and it normalises the magnitudes.
     */
    private final int[] reversed = new int[FFT]; private double windowSum;
    Spectrogram() {
        levels.add(new ArrayList<>());
        for (int i = 0; i < FFT; i++) { window[i] = .5 - .5 * Math.cos(2 * Math.PI * i / FFT); windowSum += window[i];
            // 1024 is 2^10, so the top 10 bits of the reversed int give the bit-reversed index,
            // e.g. 1 becomes 512.
            reversed[i] = Integer.reverse(i) >>> (32 - 10); }
        // Negative angles make transform compute the forward DFT.
        for (int i = 0; i < FFT / 2; i++) { cos[i] = Math.cos(-2 * Math.PI * i / FFT);
            sin[i] = Math.sin(-2 * Math.PI * i / FFT); }
    }
    int frames() { return levels.get(0).size(); }
    int value(int frame, int bin) { return levels.get(0).get(frame)[bin] & 0xff; }
    void update(Source source, boolean complete) throws InterruptedException {
        // At most 180 seconds of audio is analysed, e.g. 2,880,000 samples at 16 kHz.
        int sampleRate = source.rate(); rate = sampleRate; int count = Math.min(sampleRate * 180, source.size());
        // A complete source gets ceil(count/HOP) frames, zero-padded at the end. An incomplete one
        // gets only frames whose whole window has arrived, e.g. count 1000 gives 4 or 2 frames.
        int expected = complete ? (count + HOP - 1) / HOP : count < FFT / 2 ? 0 : (count - FFT / 2) / HOP + 1;
        // Frames already computed are never recomputed, so each call adds only new columns.
        if (count == 0 || expected <= frames()) { return; } int blockStart = -1; double[] block = {};
        while (frames() < expected) {
            if (Thread.currentThread().isInterrupted()) { throw new InterruptedException(); }
            // Frame k is centred on sample k*HOP, so its window starts FFT/2 samples earlier. A
            // chunk of 32*FFT samples is cached and fetched again only when the window leaves it.
            int start = frames() * HOP - FFT / 2; if (blockStart < 0 || start < blockStart
                || start + FFT > blockStart + block.length) { blockStart = Math.max(0, start);
                block = source.preciseCopy(blockStart, Math.min(count, blockStart + FFT * 32)); }
            // Samples before zero or past the chunk read as 0. The rest are scaled to [-1, 1),
            // windowed and stored at bit-reversed positions, as transform expects.
            for (int i = 0; i < FFT; i++) { int sourceIndex = start + i - blockStart;
                double sample = sourceIndex < 0 || sourceIndex >= block.length ? 0
                    : block[sourceIndex] / 32_768.0; real[reversed[i]] = sample * window[i]; imag[reversed[i]] = 0; }
            transform(real, imag, cos, sin);
            byte[] column = new byte[BINS]; for (int bin = 0; bin < BINS; bin++) {
                // Bins other than DC and Nyquist are doubled for the one-sided spectrum, and the
                // result is divided by the window sum. A full-scale sine at a bin centre then
                // reads about 1, which is 0 dB.
                double magnitude = Math.hypot(real[bin], imag[bin]) * (bin == 0 || bin == FFT / 2 ? 1 : 2) / windowSum;
                double decibels = magnitude <= 0 ? -100 : 20 * Math.log10(magnitude);
                // -100 dB maps to 0 and 0 dB to 255, with values clamped between, e.g. -40 dB
                // gives 153.
                column[bin] = (byte) Math.round(Math.max(0, Math.min(255, (decibels + 100) * 2.55))); }
            append(column);
        }
    }
    /**
     * In-place radix-2 FFT of real/imag, which hold their input in bit-reversed order. cos and sin
     * hold the twiddle factors for half the length; their sign picks the direction.
     */
    static void transform(double[] real, double[] imag, double[] cos, double[] sin) {
        int n = real.length;
        // Stage sizes run 2, 4, … n. step maps a stage's twiddle index into the half-length table,
        // e.g. size 8 with n = 1024 gives step 128.
        for (int size = 2; size <= n; size *= 2) { int half = size / 2, step = n / size;
            for (int offset = 0; offset < n; offset += size) { for (int i = 0; i < half; i++) {
                int first = offset + i, second = first + half, twiddle = i * step;
                double rotatedReal = real[second] * cos[twiddle] - imag[second] * sin[twiddle],
                    rotatedImag = real[second] * sin[twiddle] + imag[second] * cos[twiddle];
                // Butterfly: second becomes first minus the rotated value, and first becomes first
                // plus it.
                real[second] = real[first] - rotatedReal; imag[second] = imag[first] - rotatedImag;
                real[first] += rotatedReal; imag[first] += rotatedImag; } } }
    }
    // Each level holds the pairwise maxima of the level below it.
    private void append(byte[] column) { levels.get(0).add(column); int level = 0;
        while (levels.get(level).size() % 2 == 0) { List<byte[]> current = levels.get(level);
            // Whenever a level reaches an even size, its last two columns merge one level up, e.g.
            // after 4 columns level 1 holds 2 and level 2 holds 1.
            byte[] first = current.get(current.size() - 2), second = current.get(current.size() - 1), merged = new byte[BINS];
            for (int bin = 0; bin < BINS; bin++) { merged[bin] = (byte) Math.max(first[bin] & 0xff, second[bin] & 0xff); }
            // A new level is created only when the top level first produces a merged column.
            if (++level == levels.size()) { levels.add(new ArrayList<>()); } levels.get(level).add(merged); }
    }
    /**
     * Reads one frame at the given level. A non-negative fraction interpolates between bins lower
     * and upper; a negative one takes the maximum over lower..upper. A negative frame reads as 0.
     */
    private double sampleBand(int level, int stride, int frame, int lower, int upper, double fraction) {
        if (frame < 0) { return 0; }
        // A frame past this level's stored columns is not merged yet, so its peak is taken from
        // the level-0 frames it covers, capped at frames().
        if (frame >= levels.get(level).size()) { int peak = 0; for (int raw = frame * stride;
                raw < Math.min(frames(), (frame + 1) * stride); raw++) {
                peak = Math.max(peak, (int) sampleBand(0, 1, raw, lower, upper, fraction)); } return peak; }
        byte[] values = levels.get(level).get(frame); int left = Math.max(0, Math.min(BINS - 1, lower)),
            right = Math.max(left, Math.min(BINS - 1, upper));
        if (fraction >= 0) { return (values[left] & 0xff) * (1 - fraction) + (values[right] & 0xff) * fraction; }
        int peak = 0; for (int bin = left; bin <= right; bin++) { peak = Math.max(peak, values[bin] & 0xff); } return peak;
    }
    int[] pixels(int start, int end, double low, double high, int width, int height) throws InterruptedException {
        // Pixels start as the darkest colour, which is also the result for an empty spectrogram or
        // range.
        int[] result = new int[width * height]; Arrays.fill(result, PALETTE[0]);
        if (frames() == 0 || end <= start) { return result; }
        // sourcePixels is frames per pixel. The highest level whose stride still fits is chosen,
        // e.g. 10 frames per pixel gives level 3, stride 8.
        double sourcePixels = (end - start) / (double) HOP / width; int level = 0;
        while (level + 1 < levels.size() && (1 << (level + 1)) <= sourcePixels) { level++; } int stride = 1 << level;
        for (int x = 0; x < width; x++) {
            if (Thread.currentThread().isInterrupted()) { throw new InterruptedException(); }
            double left = start + (end - start) * (x / (double) width), right = start + (end - start) * ((x + 1) / (double) width);
            // Level frames that overlap the pixel's sample span [left, right).
            int firstFrame = Math.max(0, (int) Math.floor(left / (stride * HOP))),
                lastFrame = Math.max(firstFrame, (int) Math.floor((right - 1) / (stride * HOP)));
            for (int y = 0; y < height; y++) {
                // Row 0 is the highest frequency. binsPerPixel below 1 means a pixel is finer than
                // one FFT bin.
                double frequencyHigh = high - (high - low) * y / height,
                    frequencyLow = high - (high - low) * (y + 1) / height,
                    binsPerPixel = (frequencyHigh - frequencyLow) * FFT / rate;
                // Zoomed in on either axis: sample at the pixel centre and interpolate on the fine
                // axis. When both axes are coarse, the maximum-only path below is used.
                if (sourcePixels < 1 || binsPerPixel < 1) {
                    double sourceFrame = (start + (end - start) * (x + .5) / width) / (stride * HOP), sourceBin =
                        (frequencyHigh + frequencyLow) * .5 * FFT / rate;
                    // On a fine time axis left0 and right0 are neighbouring frames, otherwise the
                    // covered frame span. On a fine frequency axis bottom and top are neighbouring
                    // bins around sourceBin, e.g. 1000 Hz at 16 kHz is bin 64.0; otherwise they
                    // are the rounded band edges.
                    int left0 = sourcePixels < 1 ? (int) Math.floor(sourceFrame) : firstFrame,
                        right0 = sourcePixels < 1 ? left0 + 1 : lastFrame, bottom =
                        binsPerPixel < 1 ? (int) Math.floor(sourceBin) : Math.max(0, (int) Math.round(frequencyLow * FFT / rate)), top =
                        binsPerPixel < 1 ? bottom + 1 : Math.min(BINS - 1, (int) Math.round(frequencyHigh * FFT / rate));
                    // Both fractions are the same offset of sourceBin above bottom. -1 tells
                    // sampleBand to take the band maximum.
                    double bottomFraction = binsPerPixel < 1 ? sourceBin - bottom : -1, topFraction =
                        binsPerPixel < 1 ? sourceBin - bottom : -1;
                    double value = sampleBand(level, stride, left0, bottom, top, bottomFraction);
                    // Linear blend between the two neighbouring frames by sourceFrame's offset.
                    if (sourcePixels < 1) { value += (sampleBand(level, stride, right0, bottom, top, topFraction) - value)
                            * (sourceFrame - left0); } else { value =
                        Math.max(value, sampleBand(level, stride, right0, bottom, top, topFraction));
                        // Frames strictly between left0 and right0 also count toward the maximum.
                        for (int frame = left0 + 1; frame < right0; frame++) {
                            value = Math.max(value, sampleBand(level, stride, frame, bottom, top, binsPerPixel < 1 ? sourceBin - bottom : -1)); }
                    } result[y * width + x] = PALETTE[(int) Math.max(0, Math.min(255, Math.round(value)))]; continue; }
                // Both axes are coarse: take the maximum over the bin band and the covered frames.
                int bottom = Math.max(0, Math.min(BINS - 1, (int) Math.round(frequencyLow * FFT / rate))),
                    top = Math.max(bottom, Math.min(BINS - 1, (int) Math.round(frequencyHigh * FFT / rate))), maximum = 0;
                for (int frame = firstFrame; frame <= lastFrame; frame++) {
                    // Frames past this level's stored columns are read from their level-0 children
                    // instead.
                    if (frame < levels.get(level).size()) { byte[] column = levels.get(level).get(frame);
                        for (int bin = bottom; bin <= top; bin++) { maximum = Math.max(maximum, column[bin] & 0xff); }
                    } else { int max = Math.min(frames(), (frame + 1) * stride);
                        for (int child = frame * stride; child < max; child++) { byte[] column = levels.get(0).get(child);
                            for (int bin = bottom; bin <= top; bin++) { maximum = Math.max(maximum, column[bin] & 0xff); } } } }
                result[y * width + x] = PALETTE[maximum];
            }
        } return result;
    }
}
