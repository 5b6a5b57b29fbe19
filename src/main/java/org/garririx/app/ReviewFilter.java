/*
 * Rewrites a WAV file in the same format, optionally lowering one frequency band, then applying
 * first-order high-pass and low-pass filters. The band is pulled out per channel by Band, a
 * 1024-point windowed FFT with 512-frame overlap-add. Because each 512-frame block needs the
 * following block, output runs one block behind input. The band's peak level in each block sets a
 * target attenuation; it peaks mid-way through the level window and fades to zero at its edges.
 * Gain then ramps from the previous block's value over about 3 ms.
 */
package org.garririx.app;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

final class ReviewFilter {
    /**
     * N must be a power of two for Band's bit-reversal table; H is both the hop and the block size
     * read per pass.
     */
    private static final int N = 1024, H = N / 2;
    final int highPass, lowPass, bandLow, bandHigh, levelLow, levelHigh, reduction;

    ReviewFilter(int rate, int hp, int lp, int fromHz, int toHz, int fromLevel, int toLevel,
                 int cut) {
        int maxHz = rate / 2;
        // Zero disables a pass. Cutoffs must stay below Nyquist, and high-pass must sit below
        // low-pass when both are set. Band and level bounds are checked only when cut, in dB from
        // 0 to 60, is positive. At rate 48000, maxHz is 24000.
        if (hp < 0 || lp < 0 || hp >= maxHz || lp >= maxHz
                || hp > 0 && lp > 0 && hp >= lp
                || cut < 0 || cut > 60 || cut > 0 && (fromHz < 0 || toHz > maxHz
                || fromHz >= toHz || fromLevel < 0 || fromLevel >= toLevel
                || toLevel > 32_768)) {
            throw new IllegalArgumentException();
        }
        highPass = hp;
        lowPass = lp;
        bandLow = fromHz;
        bandHigh = toHz;
        levelLow = fromLevel;
        levelHigh = toLevel;
        reduction = cut;
    }

    void render(File input, File output) throws IOException {
        try (Wav.Reader in = new Wav.Reader(input);
             RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            CaptureFormat f = in.info.format;
            int channels = f.channels;
            Band band = reduction > 0 ? new Band(f.rate, this) : null;
            double[][] save = new double[channels][H];
            double[] raw = new double[H * channels], cur = new double[H * channels];
            double[] noise = new double[H * channels];
            byte[] bytes = new byte[H * f.block()];
            Pole[] up = new Pole[channels], down = new Pole[channels];
            for (int c = 0; c < channels; c++) {
                if (highPass > 0) up[c] = new Pole(highPass, f.rate, true);
                if (lowPass > 0) down[c] = new Pole(lowPass, f.rate, false);
            }
            // Truncates any existing output before the header, sized from the input's frame count,
            // is written.
            out.setLength(0);
            Wav.header(out, in.info.frames, f);
            // Fraction of the band removed at full gain; the band keeps 10^(-cut/20). For cut 6
            // that is about 0.50, so scale is about 0.50.
            double scale = 1 - Math.pow(10, -reduction / 20.0);
            // Soft edge width: 10% of the level window, never below 0.5.
            double edge = Math.max(0.5, (levelHigh - levelLow) * 0.1);
            double gain = 0;
            // Blocks are processed one behind the read so the band isolation can look ahead.
            for (int n = 0; ; ) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                // Clearing cur leaves zeros after a short final read, so the last block's
                // lookahead half is silent.
                Arrays.fill(cur, 0);
                int got = in.read(cur);
                double level = 0;
                if (band != null) {
                    for (int c = 0; c < channels; c++) {
                        // raw is the block being emitted and cur is its lookahead; noise receives
                        // the band for raw's frames.
                        band.isolate(raw, cur, c, channels, save[c], noise);
                    }
                    // Only the n frames about to be written count; on the first pass n is 0.
                    for (int i = 0; i < n * channels; i++) {
                        level = Math.max(level, Math.abs(noise[i]));
                    }
                }
                // With levelLow 1000 and levelHigh 2000, edge is 100, so a level of 1050 gives 0.5
                // × scale and any level outside the window gives 0.
                double want = Math.max(0, Math.min(1, Math.min(level - levelLow,
                        levelHigh - level) / edge)) * scale;
                for (int j = 0; j < n; j++) {
                    // Ramps over rate × 0.003 frames (144 at 48000), moving from the previous
                    // block's gain to want, so gain does not jump at block boundaries.
                    double ramp = Math.min(1, (j + 1) / (f.rate * 0.003));
                    double scaled = gain + (want - gain) * ramp;
                    for (int c = 0; c < channels; c++) {
                        int i = j * channels + c;
                        double sample = raw[i] - noise[i] * scaled;
                        if (up[c] != null) sample = up[c].apply(sample);
                        if (down[c] != null) sample = down[c].apply(sample);
                        // f.bits × i / 8 is the byte offset of interleaved sample i.
                        f.encode(bytes, f.bits * i / 8, sample);
                    }
                }
                out.write(bytes, 0, f.block() * n);
                gain = want;
                // Swapping reuses the arrays: the block just read becomes the next one to emit.
                double[] old = raw;
                raw = cur;
                cur = old;
                // The break comes after writing, so the final block is emitted on the pass where
                // the read returns nothing.
                if (got <= 0) break;
                n = got;
            }
        }
    }

    /** First-order high- or low-pass filter. */
    static final class Pole {
        /**
         * sign multiplies the previous input: -1 makes a difference (high-pass) and +1 a sum
         * (low-pass); c is tan(π·hz/rate) from the bilinear transform.
         */
        final double back, input, sign;
        double lastInput, lastOutput;

        Pole(int hz, int rate, boolean high) {
            double c = Math.tan(Math.PI * hz / rate);
            input = high ? 1 / (1 + c) : c / (1 + c);
            back = (1 - c) / (1 + c);
            sign = high ? -1 : 1;
        }

        double apply(double x) {
            // At hz = rate/4, c is 1 and back is 0, so the low-pass yields 0.5·(x + lastInput).
            lastOutput = input * (sign * lastInput + x) + back * lastOutput;
            lastInput = x;
            return lastOutput;
        }
    }

    /** Extracts a frequency band with windowed FFT overlap-add. */
    private static final class Band {
        final double[] real = new double[N], imag = new double[N], re = new double[N],
                im = new double[N], cos = new double[H], sin = new double[H],
                window = new double[N], mask = new double[N];
        final int[] reversed = new int[N];

        Band(int rate, ReviewFilter f) {
            double hz = rate / (double) N;
            for (int i = 0; i < N; i++) {
                // For N = 1024 this reverses the low 10 bits, placing inputs in bit-reversed
                // order.
                reversed[i] = Integer.reverse(i) >>> (32 - Integer.numberOfTrailingZeros(N));
                // The sine window is applied before and after the transform; its square sums to 1
                // across 50% overlap.
                window[i] = Math.sin(Math.PI * (i + 0.5) / N);
                double frequency = Math.min(i, N - i) * hz;
                double a = Math.max(0, frequency - hz / 2);
                double b = Math.min(rate / 2.0, frequency + hz / 2);
                // Each bin covers ±hz/2 around its frequency, and the mask is the fraction of that
                // span inside the band. At 48000, bin 10 spans 445.3–492.2 Hz, so a 400–470 Hz
                // band gives about 0.53.
                mask[i] = Math.max(0, Math.min(f.bandHigh, b)
                        - Math.max(f.bandLow, a)) / (b - a);
            }
            for (int i = 0; i < H; i++) {
                // Negative-exponent twiddles; H entries cover every butterfly of an N-point
                // transform.
                cos[i] = Math.cos(-2 * Math.PI * i / N);
                sin[i] = Math.sin(-2 * Math.PI * i / N);
            }
        }

        void isolate(double[] a, double[] b, int c, int channels, double[] save,
                     double[] noise) {
            for (int i = 0; i < N; i++) {
                // The first H taps come from block a and the last H from b, taking channel c out
                // of the interleaved data.
                real[reversed[i]] = (i < H ? a : b)[(i % H) * channels + c] * window[i];
                imag[reversed[i]] = 0;
            }
            Spectrogram.transform(real, imag, cos, sin);
            // Inverse transform via conjugation of the masked spectrum.
            for (int i = 0; i < N; i++) {
                re[reversed[i]] = real[i] * mask[i];
                // Only the real part is read afterwards, so the output needs no second
                // conjugation, just division by N.
                im[reversed[i]] = -imag[i] * mask[i];
            }
            Spectrogram.transform(re, im, cos, sin);
            for (int i = 0; i < H; i++) {
                // Overlap-add: this frame's first half plus the saved second half of the previous
                // frame gives block a's band; the new second half is kept for the next call.
                noise[i * channels + c] = save[i] + re[i] * window[i] / N;
                save[i] = re[i + H] * window[i + H] / N;
            }
        }
    }
}
