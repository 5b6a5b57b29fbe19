/*
 * Reads a WAV file through a seekable frame cache and resamples one channel or all channels to a
 * new rate with a polyphase windowed-sinc filter. read16 streams the kept channel as clamped
 * little-endian 16-bit bytes. preview writes a 16-bit playback copy, and analysisChannel picks the
 * louder of two channels.
 */
package org.garririx.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class PcmConversion implements AutoCloseable {
    private static final int CACHE_FRAMES = 8192;
    private static final int PHASES = 512;
    private static final int HALF_WIDTH = 16;

    final Wav.Info info; final int outputRate, channel; final long outputFrames;
    private final RandomAccessFile input; private final byte[] cache; private final int radius;
    private final double[][] kernels; private long cacheFirst = -1, position; private int cacheFrames;

    PcmConversion(File source, int rate, int keptChannel) throws IOException {
        info = Wav.info(source); outputRate = rate; channel = keptChannel;
        outputFrames = Math.round(info.frames * (double)rate / info.format.rate);
        input = new RandomAccessFile(source, "r"); cache = new byte[CACHE_FRAMES * info.format.block()];
        // When downsampling, the cutoff scales with the rate ratio and the kernel widens to match.
        // For 48000 → 16000 the ratio is 1/3, so the cutoff is 0.313, the radius is 48 and each
        // phase has 96 taps.
        double cutoff = .94 * Math.min(1, (double)rate / info.format.rate);
        radius = (int)Math.ceil(HALF_WIDTH / Math.min(1, (double)rate / info.format.rate));
        kernels = new double[PHASES][radius * 2];
        for (int p = 0; p < PHASES; p++) {
            double sum = 0;
            for (int t = 0; t < radius * 2; t++) {
                double offset = t - radius + 1 - p / (double)PHASES;
                double sinc = Math.abs(offset) < 1e-12 ? cutoff :
                        Math.sin(Math.PI * cutoff * offset) / (Math.PI * offset);
                // A Hann window tapers the sinc to zero at ±radius to limit ringing.
                double window = .5 + .5 * Math.cos(Math.PI * offset / radius);
                kernels[p][t] = sinc * window;
                sum += kernels[p][t];
            }
            // Each phase is normalized to sum to 1, so a constant input keeps its level.
            for (int t = 0; t < radius * 2; t++) kernels[p][t] /= sum;
        }
    }

    private double sample(long frame, int ch) throws IOException {
        // Frames outside the file read as zero, which gives the filter zero padding at both ends.
        if (frame < 0 || frame >= info.frames) return 0;
        if (frame < cacheFirst || frame >= cacheFirst + cacheFrames) {
            // A refill starts radius frames before the requested frame, so the backward taps of
            // later calls usually hit the cache. It is also capped at the frames left in the file.
            cacheFirst = Math.max(0, frame - radius); cacheFrames = (int)Math.min(CACHE_FRAMES, info.frames - cacheFirst);
            input.seek(info.offset + cacheFirst * info.format.block()); input.readFully(cache, 0, cacheFrames * info.format.block());
        }
        double value = info.format.decode(cache,
                ((int)(frame - cacheFirst) * info.format.channels + ch) * info.format.bits / 8);
        if (!Double.isFinite(value)) throw new IOException("Invalid PCM sample");
        return value;
    }

    double value(long output, int ch) throws IOException {
        if (outputRate == info.format.rate) return sample(output, ch);
        double source = output * (double)info.format.rate / outputRate;
        // The fractional source position picks one of 512 kernels. For example, 0.25 gives phase
        // 128, and the min guards rounding up to 512.
        long center = (long)source; int phase = Math.min(PHASES-1, (int)((source-center)*PHASES));
        double value = 0; double[] kernel = kernels[phase];
        for (int i = 0; i < kernel.length; i++) value += sample(center - radius + 1 + i, ch)*kernel[i];
        return value;
    }

    int read16(byte[] bytes) throws IOException {
        int frames = (int)Math.min(outputFrames - position, bytes.length / 2);
        for (int i = 0; i < frames; i++) {
            // Rounds and clamps to the signed 16-bit range, then advances position so repeated
            // calls continue the stream until outputFrames.
            int value = (int)Math.max(-32768, Math.min(32767, Math.round(value(position++, channel))));
            bytes[i*2] = (byte)value; bytes[i*2+1] = (byte)(value >>> 8);
        }
        return frames * 2;
    }

    static int analysisChannel(File source, SpeechModels.Cancellation cancel) throws Exception {
        try (Wav.Reader reader = new Wav.Reader(source)) {
            if (reader.info.format.channels == 1) return 0;
            double[] buffer = new double[4096 * 2], energy = new double[2]; int read;
            while ((read = reader.read(buffer)) > 0) {
                SpeechModels.check(cancel);
                for (int frame = 0; frame < read; frame++)
                    for (int ch = 0; ch < 2; ch++) energy[ch] += buffer[frame*2+ch]*buffer[frame*2+ch];
            } return energy[1] > energy[0] ? 1 : 0;
        }
    }

    static File preview(File source, File cacheDirectory) throws IOException {
        Wav.Info header = Wav.info(source);
        // Integer 16-bit sources are returned as is unless they are at 6000 Hz, which is converted
        // to 48000 Hz. Other formats keep their rate but become 16-bit.
        if (header.format.bits == 16 && !header.format.floating && header.format.rate != 6000) return source;
        File output = File.createTempFile("playback-", ".wav", cacheDirectory);
        boolean complete = false;
        try (PcmConversion conversion = new PcmConversion(source,
                header.format.rate == 6000 ? 48000 : header.format.rate, 0);
             RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            CaptureFormat format = new CaptureFormat(conversion.outputRate, 16, header.format.channels, false);
            // A header for zero frames is written first, then rewritten with the real count once
            // all data is in.
            Wav.header(out, 0, format); byte[] bytes = new byte[4096 * format.block()];
            for (long first = 0; first < conversion.outputFrames;) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Interrupted");
                int frames = (int)Math.min(4096, conversion.outputFrames - first);
                for (int frame = 0; frame < frames; frame++)
                    for (int ch = 0; ch < format.channels; ch++)
                        format.encode(bytes, (frame*format.channels+ch)*2,
                                conversion.value(first+frame, ch));
                out.write(bytes, 0, frames * format.block()); first += frames;
            }
            Wav.header(out, conversion.outputFrames, format); complete = true; return output;
        } finally { if (!complete) output.delete(); }
    }

    @Override public void close() throws IOException { input.close(); }
}
