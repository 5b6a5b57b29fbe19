/*
 * Answers min/max queries over a 16-bit sample array quickly by keeping block minima and maxima at
 * sizes 16, 256 and 4096. append updates every level for one frame, and range covers a span with
 * the largest aligned blocks that fit, reading single samples only at the ragged edges.
 */
package org.garririx.app;

final class PcmEnvelopeIndex {
    private static final int[] BLOCK = {16, 256, 4096};
    private final short[] pcm;
    private final short[][] low = new short[3][], high = new short[3][];

    PcmEnvelopeIndex(short[] samples) {
        pcm = samples;
        for (int level = 0; level < BLOCK.length; level++) {
            int count = (samples.length + BLOCK[level] - 1) / BLOCK[level];
            low[level] = new short[count]; high[level] = new short[count];
        }
    }

    void append(int frame, short value) {
        for (int level = 0; level < BLOCK.length; level++) {
            int block = frame / BLOCK[level];
            // The first frame of a block resets its min and max, so frames must be appended in
            // order from the start of each block.
            if (frame % BLOCK[level] == 0) low[level][block] = high[level][block] = value;
            else {
                low[level][block] = (short)Math.min(low[level][block], value);
                high[level][block] = (short)Math.max(high[level][block], value);
            }
        }
    }

    int range(int first, int end) {
        int minimum = Short.MAX_VALUE, maximum = Short.MIN_VALUE;
        while (first < end) {
            int level = BLOCK.length - 1;
            while (level >= 0 && (first % BLOCK[level] != 0 || first + BLOCK[level] > end)) level--;
            if (level < 0) {
                minimum = Math.min(minimum, pcm[first]);
                maximum = Math.max(maximum, pcm[first]);
                first++;
            } else {
                int block = first / BLOCK[level];
                minimum = Math.min(minimum, low[level][block]);
                maximum = Math.max(maximum, high[level][block]);
                first += BLOCK[level];
            }
        }
        // Minimum in the high 16 bits, maximum in the low 16 bits.
        return (minimum << 16) | (maximum & 0xffff);
    }
}
