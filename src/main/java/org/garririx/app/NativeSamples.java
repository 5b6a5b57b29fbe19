/*
 * Stores one channel of samples in the capture format's packed integer form and keeps a
 * three-level minimum and maximum summary over blocks of 16, 256 and 4096 frames. append updates
 * every level as each frame arrives. range then answers any frame span by combining whole blocks
 * with a few single samples, and envelope uses range to build per-pixel outlines without scanning
 * every frame.
 */
package org.garririx.app;

final class NativeSamples implements Spectrogram.Source {
    final CaptureFormat format;
    private final int[] pcm;
    private final double[][] low, high;
    private int size;

    private static final int[] BLOCK = {16, 256, 4096};

    NativeSamples(CaptureFormat value, int capacity) {
        format = value; pcm = new int[capacity]; low = new double[3][]; high = new double[3][];
        for (int level = 0; level < BLOCK.length; level++) {
            int bins = (capacity + BLOCK[level] - 1) / BLOCK[level];
            low[level] = new double[bins]; high[level] = new double[bins];
        }
    }

    void append(double sample) {
        int frame = size;
        pcm[frame] = format.pack(sample);
        // Summaries use the unpacked value, so they match exactly what get returns after packing.
        double value = get(frame);
        for (int level = 0; level < BLOCK.length; level++) {
            int block = frame / BLOCK[level];
            // The first frame of a block resets its bounds, so blocks need no separate
            // initialization.
            if (frame % BLOCK[level] == 0) low[level][block] = high[level][block] = value;
            else { low[level][block] = Math.min(low[level][block], value);
                high[level][block] = Math.max(high[level][block], value); }
        }
        size++;
    }

    double get(int frame) { return format.unpack(pcm[frame]); }
    @Override public int size() { return size; }
    @Override public int rate() { return format.rate; }

    @Override public short[] copy(int start, int end) {
        short[] result = new short[end - start];
        for (int i = 0; i < result.length; i++) result[i] = (short) Math.max(Short.MIN_VALUE,
                Math.min(Short.MAX_VALUE, Math.round(get(start + i))));
        return result;
    }
    @Override public double[] preciseCopy(int start, int end) {
        double[] result = new double[end - start];
        for (int i = 0; i < result.length; i++) result[i] = get(start + i);
        return result;
    }

    void range(int start, int end, double[] result) {
        double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
        while (start < end) {
            // Picks the largest block that starts at start and ends by end; range(16, 4100) takes
            // 16-frame blocks up to 256, 256-frame blocks up to 4096, then four single frames.
            int level = BLOCK.length - 1;
            while (level >= 0 && (start % BLOCK[level] != 0 || start + BLOCK[level] > end)) level--;
            if (level < 0) {
                double value = get(start++); minimum = Math.min(minimum, value); maximum = Math.max(maximum, value);
            } else {
                int block = start / BLOCK[level];
                minimum = Math.min(minimum, low[level][block]); maximum = Math.max(maximum, high[level][block]);
                start += BLOCK[level];
            }
        }
        // An empty span leaves positive infinity as the minimum and negative infinity as the
        // maximum.
        result[0] = minimum; result[1] = maximum;
    }

    MicTestAnalysis.Envelope envelope(int start, int end, int pixels) {
        start = Math.max(0, Math.min(size, start)); end = Math.max(start, Math.min(size, end));
        // At most 1,200 pixels and never more than the frame count, so an empty window gets zero
        // pixels.
        pixels = Math.min(end - start, Math.max(1, Math.min(1_200, pixels)));
        short[] minimum = new short[pixels], maximum = new short[pixels];
        double[] preciseLow = new double[pixels], preciseHigh = new double[pixels]; double peak = 0;
        double[] range = new double[2];
        for (int pixel = 0; pixel < pixels; pixel++) {
            // Bounds use long products to avoid int overflow; 1,000 frames over 300 pixels give
            // spans 0 to 3, 3 to 6 and 6 to 10.
            int s = start + (int) ((long) pixel * (end - start) / pixels); int e = start + (int) ((long) (pixel + 1) * (end - start) / pixels);
            range(s, e, range); preciseLow[pixel] = range[0]; preciseHigh[pixel] = range[1];
            minimum[pixel] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(range[0])));
            maximum[pixel] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(range[1])));
            peak = Math.max(peak, Math.max(Math.abs(range[0]), Math.abs(range[1])));
        }
        MicTestAnalysis.Envelope result = new MicTestAnalysis.Envelope(minimum, maximum, start, end, (int) Math.ceil(peak));
        result.exactLow = preciseLow; result.exactHigh = preciseHigh; result.precisePeak = peak; return result;
    }
}
