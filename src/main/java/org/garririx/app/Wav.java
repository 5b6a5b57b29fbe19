package org.garririx.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The WAV files of the takes: a RIFF header with a fmt chunk (PCM, IEEE float or extensible) and
 * a data chunk of interleaved little-endian frames in one of the CaptureFormats. header() writes
 * the 44-byte header that the recorder rewrites with the final frame count; info() reads it back.
 */
final class Wav {
    private Wav() {}

    static final int HEADER = 44;

    /** A parsed header: the format, the number of whole frames and where the data starts. */
    static final class Info {
        final CaptureFormat format; final long frames, offset;
        Info(CaptureFormat format, long frames, long offset) { this.format = format; this.frames = frames; this.offset = offset; }
        double seconds() { return (double) frames / format.rate; }
    }

    /** Writes the header for frames frames at the start of out and leaves the pointer after it. */
    static void header(RandomAccessFile out, long frames, CaptureFormat format) throws IOException {
        long data = frames * format.block();
        byte[] h = new byte[HEADER];
        ascii(h, 0, "RIFF"); le(h, 4, 36 + data, 4); ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt "); le(h, 16, 16, 4); le(h, 20, format.floating ? 3 : 1, 2);
        le(h, 22, format.channels, 2); le(h, 24, format.rate, 4);
        le(h, 28, (long) format.rate * format.block(), 4); le(h, 32, format.block(), 2);
        le(h, 34, format.bits, 2); ascii(h, 36, "data"); le(h, 40, data, 4);
        out.seek(0);
        out.write(h);
    }

    /** Reads the header of file; throws when it is no WAV in a format the app records. */
    static Info info(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return parse(in, file.length());
        }
    }

    /** True when file parses and its data chunk fits in the file. */
    static boolean valid(File file) {
        try {
            Info info = info(file);
            return info.offset + info.frames * info.format.block() <= file.length();
        } catch (IOException e) { return false; }
    }

    private static Info parse(InputStream in, long length) throws IOException {
        byte[] h = new byte[12];
        fill(in, h, 12);
        if (!"RIFF".equals(new String(h, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(h, 8, 4, "US-ASCII")))
            throw new IOException("Not a WAV file");
        long position = 12; CaptureFormat format = null;
        byte[] chunk = new byte[8];
        while (true) {
            fill(in, chunk, 8); position += 8;
            String id = new String(chunk, 0, 4, "US-ASCII"); long size = read(chunk, 4, 4);
            if (id.equals("data")) {
                if (format == null) throw new IOException("WAV data before format");
                // A header still being written, or a truncated file, counts the frames present.
                long frames = Math.min(size, Math.max(0, length - position)) / format.block();
                return new Info(format, frames, position);
            }
            if (id.equals("fmt ")) {
                if (size < 16 || size > 64) throw new IOException("Bad WAV format chunk");
                byte[] f = new byte[(int) size];
                fill(in, f, f.length);
                int tag = (int) read(f, 0, 2);
                if (tag == 0xFFFE && size >= 26) tag = (int) read(f, 24, 2);
                if (tag != 1 && tag != 3) throw new IOException("Unsupported WAV encoding");
                try {
                    format = new CaptureFormat((int) read(f, 4, 4), (int) read(f, 14, 2), (int) read(f, 2, 2), tag == 3);
                } catch (IllegalArgumentException e) { throw new IOException(e.getMessage()); }
                if (read(f, 12, 2) != format.block()) throw new IOException("Bad WAV block size");
            } else skip(in, size);
            position += size;
            if ((size & 1) != 0) { skip(in, 1); position++; }
        }
    }

    /** Reads the frames of a WAV file in order, as standard values (16-bit full scale is 32768). */
    static final class Reader implements AutoCloseable {
        final Info info;
        private final InputStream in;
        private long remaining;
        private byte[] bytes = new byte[0];

        Reader(File file) throws IOException {
            info = info(file);
            in = new BufferedInputStream(new FileInputStream(file));
            skip(in, info.offset);
            remaining = info.frames;
        }

        /** Fills samples with up to samples.length / channels interleaved frames; 0 at the end. */
        int read(double[] samples) throws IOException {
            int channels = info.format.channels, bytesPerSample = info.format.bits / 8;
            int frames = (int) Math.min(remaining, samples.length / channels);
            if (frames <= 0) return 0;
            int size = frames * info.format.block();
            if (bytes.length < size) bytes = new byte[size];
            fill(in, bytes, size);
            for (int i = 0; i < frames * channels; i++) samples[i] = info.format.decode(bytes, i * bytesPerSample);
            remaining -= frames;
            return frames;
        }

        @Override public void close() throws IOException { in.close(); }
    }

    private static void fill(InputStream in, byte[] target, int count) throws IOException {
        for (int done = 0; done < count;) {
            int n = in.read(target, done, count - done);
            if (n < 0) throw new IOException("Truncated WAV");
            done += n;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) { if (in.read() < 0) throw new IOException("Truncated WAV"); n = 1; }
            count -= n;
        }
    }

    private static long read(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) value |= (long) (data[offset + i] & 255) << 8 * i;
        return value;
    }

    private static void le(byte[] data, int offset, long value, int size) {
        for (int i = 0; i < size; i++) data[offset + i] = (byte) (value >>> 8 * i);
    }

    private static void ascii(byte[] data, int offset, String text) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) text.charAt(i);
    }
}
