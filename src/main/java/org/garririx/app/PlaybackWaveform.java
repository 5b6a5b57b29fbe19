/*
 * Loads a whole WAV recording of at most 180 s into per-channel sample stores and precomputes
 * loudness levels for display. read fills the stores and, for each 50 ms block across all
 * channels, computes the RMS and peak, converting both to dBFS once the file ends. Channel 0
 * serves as the spectrogram source, while envelope and channel can pick any channel, with the
 * index clamped. Playback may use a converted preview file. close deletes that preview and, after
 * ownTemporarySource, the source file too.
 */
package org.garririx.app;

import java.io.File;
import java.io.IOException;

final class PlaybackWaveform implements Spectrogram.Source {
    static final int MAX_SAMPLES = 2_880_000;

    final CaptureFormat format;
    private final File original;
    private final NativeSamples[] channels;
    private final int count;
    private final int levelFrames;
    private final double[] rmsDb;
    private final double[] peakDb;
    private File preview;
    private boolean temporarySource;

    private PlaybackWaveform(File file, Wav.Info info) {
        original = file;
        format = info.format;
        count = (int) info.frames;
        channels = new NativeSamples[format.channels];
        for (int channel = 0; channel < channels.length; channel++) channels[channel] = new NativeSamples(format, count);
        // One level block is 50 ms, for example 2400 frames at 48000 Hz. A recording of 5000
        // frames then has three blocks, the last holding 200 frames.
        levelFrames = format.rate / 20;
        rmsDb = new double[(count + levelFrames - 1) / levelFrames];
        peakDb = new double[rmsDb.length];
    }

    static PlaybackWaveform read(File file) throws IOException {
        Wav.Info info = Wav.info(file);
        if (info.frames > info.format.rate * 180L) throw new IOException("Recording too long");
        PlaybackWaveform waveform = new PlaybackWaveform(file, info);
        try (Wav.Reader reader = new Wav.Reader(file)) {
            double[] samples = new double[info.format.channels * 4096];
            int frame = 0;
            int read;
            while ((read = reader.read(samples)) > 0) {
                // Checked once per read of up to 4096 frames, so a cancelled load stops between
                // blocks.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Interrupted");
                for (int offset = 0; offset < read; offset++, frame++) {
                    int level = frame / waveform.levelFrames;
                    for (int channel = 0; channel < info.format.channels; channel++) {
                        double sample = samples[offset * info.format.channels + channel];
                        waveform.channels[channel].append(sample);
                        // Until the loop below runs, rmsDb holds sums of squares and peakDb holds
                        // linear peaks.
                        waveform.rmsDb[level] += sample * sample;
                        waveform.peakDb[level] = Math.max(waveform.peakDb[level], Math.abs(sample));
                    }
                }
            }
        }
        for (int index = 0; index < waveform.rmsDb.length; index++) {
            // The final block may be shorter, so its mean divides by its own frame count times the
            // channel count.
            int frames = Math.min(waveform.levelFrames, waveform.count - index * waveform.levelFrames);
            waveform.rmsDb[index] = MicTestAnalysis.dbfs(Math.sqrt(waveform.rmsDb[index] / (info.format.channels * frames)));
            waveform.peakDb[index] = MicTestAnalysis.dbfs(waveform.peakDb[index]);
        }
        return waveform;
    }

    void preparePreview(File directory) throws IOException {
        preview = PcmConversion.preview(original, directory);
    }

    File playbackFile() {
        return preview == null ? original : preview;
    }

    void ownTemporarySource() {
        temporarySource = true;
    }

    void close() {
        // The preview is deleted only when it is a separate file from the original.
        if (preview != null && !preview.equals(original)) preview.delete();
        if (temporarySource) original.delete();
    }

    NativeSamples channel(int index) {
        return channels[Math.max(0, Math.min(channels.length - 1, index))];
    }

    @Override
    public short[] copy(int startFrame, int endFrame) {
        return channels[0].copy(startFrame, endFrame);
    }

    @Override
    public double[] preciseCopy(int startFrame, int endFrame) {
        return channels[0].preciseCopy(startFrame, endFrame);
    }

    @Override
    public int rate() {
        return format.rate;
    }

    @Override
    public int size() {
        return count;
    }

    double peakAt(int milliseconds) {
        return level(peakDb, milliseconds);
    }

    double rmsAt(int milliseconds) {
        return level(rmsDb, milliseconds);
    }

    private double level(double[] values, int milliseconds) {
        // At 48000 Hz, 1234 ms gives frame 59232 and block 24. Times before 0 or past the end
        // return negative infinity.
        long frame = (long) milliseconds * format.rate / 1000;
        if (frame < 0 || frame >= count) return Double.NEGATIVE_INFINITY;
        return values[(int) (frame / levelFrames)];
    }

    MicTestAnalysis.Envelope envelope(int startFrame, int endFrame, int columns) {
        return envelope(startFrame, endFrame, columns, 0);
    }

    MicTestAnalysis.Envelope envelope(int startFrame, int endFrame, int columns, int channel) {
        return channel(channel).envelope(startFrame, endFrame, columns);
    }
}
