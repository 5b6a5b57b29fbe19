/*
 * Records up to 32 seconds of a microphone test in two parallel streams, the raw input and the
 * gained output, with one NativeSamples store per channel. The recorder pushes frames through
 * onSamples, which also updates running peaks, rail counts and noise statistics for the window
 * from one to four seconds in. reading summarizes level and noise, while envelope and the
 * spectrogram sources read back stored samples. All of them synchronize on this instance, so
 * readers never run in the middle of an append.
 */
package org.garririx.app;

final class MicTestAnalysis implements Recorder.SampleObserver {
    static final int NOISE_START = 16_000;
    static final int NOISE_END = 64_000;
    static final int CAPACITY = 512_000;
    static final class Reading {
        final int samples, inputPeak, outputPeak, noiseSamples, inputNoisePeak, outputNoisePeak;
        int rate = 16_000;
        final double inputRms, outputRms, inputNoiseRms, outputNoiseRms;
        final long railSamples;
        double preciseInputPeak, preciseOutputPeak, preciseInputNoisePeak, preciseOutputNoisePeak;
        Reading(int samples, int inputPeak, int outputPeak, int noiseSamples, int inputNoisePeak,
                int outputNoisePeak, double inputRms, double outputRms, double inputNoiseRms,
                double outputNoiseRms, long railSamples) {
            this.samples = samples; this.inputPeak = inputPeak; this.outputPeak = outputPeak;
            this.noiseSamples = noiseSamples; this.inputNoisePeak = inputNoisePeak;
            this.outputNoisePeak = outputNoisePeak; this.inputRms = inputRms; this.outputRms = outputRms;
            this.inputNoiseRms = inputNoiseRms; this.outputNoiseRms = outputNoiseRms; this.railSamples = railSamples;
        }
        /**
         * The noise window spans three seconds of frames, so this is true once that whole window
         * is recorded, e.g. 144,000 frames at 48 kHz; rate must already hold the capture rate.
         */
        boolean noiseReady() { return noiseSamples == rate * 3; }
    }
    static final class Envelope {
        final short[] low, high; final int start, end, peak; double[] exactLow, exactHigh; double precisePeak;
        Envelope(short[] low, short[] high, int start, int end, int peak) {
            this.low = low; this.high = high; this.start = start; this.end = end; this.peak = peak;
        }
    }
    final CaptureFormat format;
    private final NativeSamples[] raw, boosted;
    private final Spectrogram.Source[] rawSources, boostedSources;
    final Spectrogram.Source rawSource, boostedSource;
    private int size;
    private int noiseCount;
    private double rawPeak, boostedPeak, rawNoisePeak, boostedNoisePeak, rawNoiseEnergy, boostedNoiseEnergy;
    private long railSamples;

    MicTestAnalysis() { this(CaptureFormat.STANDARD); }

    MicTestAnalysis(CaptureFormat value) {
        format = value;
        raw = new NativeSamples[value.channels]; boosted = new NativeSamples[value.channels];
        rawSources = new Spectrogram.Source[value.channels]; boostedSources = new Spectrogram.Source[value.channels];
        for (int channel = 0; channel < value.channels; channel++) {
            // Each store holds 32 seconds at the capture rate, the same limit onSamples enforces.
            raw[channel] = new NativeSamples(value, value.rate * 32); boosted[channel] = new NativeSamples(value, value.rate * 32);
            rawSources[channel] = source(raw[channel]); boostedSources[channel] = source(boosted[channel]);
        }
        rawSource = rawSources[0]; boostedSource = boostedSources[0];
    }

    private Spectrogram.Source source(NativeSamples data) { return new Spectrogram.Source() {
        // Reads take the analysis lock and stop at the frames already recorded, even if the caller
        // asks for more.
        @Override public short[] copy(int start, int end) { synchronized (MicTestAnalysis.this) {
            return data.copy(start, Math.min(size, end)); } }
        @Override public double[] preciseCopy(int start, int end) { synchronized (MicTestAnalysis.this) {
            return data.preciseCopy(start, Math.min(size, end)); } }
        @Override public int rate() { return format.rate; } @Override public int size() { return MicTestAnalysis.this.size(); }
    }; }

    Spectrogram.Source spectralSource(boolean input) { return spectralSource(input, 0); }

    Spectrogram.Source spectralSource(boolean input, int channel) {
        Spectrogram.Source[] sources = input ? rawSources : boostedSources;
        // Channels past the last one fall back to the last, so a mono capture answers every
        // channel request from channel 0.
        return sources[Math.min(format.channels - 1, channel)];
    }

    /**
     * The 16-bit path holds one channel; it widens to double and repeats each sample in every
     * channel of this analysis's own format.
     */
    @Override public void onSamples(short[] rawInt16, short[] boostedInt16, int count) {
        double[] raw = new double[count * format.channels], boosted = new double[count * format.channels];
        // With two channels and count 3, i / 2 walks 0,0,1,1,2,2, copying each mono sample into
        // both slots of its frame.
        for (int i = 0; i < raw.length; i++) { raw[i] = rawInt16[i / format.channels]; boosted[i] = boostedInt16[i / format.channels]; }
        onSamples(raw, boosted, count, format);
    }

    @Override public synchronized void onSamples(double[] rawNative, double[] boostedNative, int frames,
            CaptureFormat usableFormat) {
        // Once 32 seconds are stored, further frames are dropped and size stays at the capacity.
        int usable = Math.min(frames, format.rate * 32 - size);
        for (int frame = 0; frame < usable; frame++) {
            // Noise is measured from the first to the fourth second.
            boolean noise = size + frame >= format.rate && size + frame < format.rate * 4;
            // noiseCount counts frames, while the energies below add one term per channel.
            if (noise) noiseCount++;
            for (int channel = 0; channel < format.channels; channel++) {
                double inputSample = rawNative[frame * format.channels + channel];
                double boostedSample = boostedNative[frame * format.channels + channel];
                raw[channel].append(inputSample); boosted[channel].append(boostedSample);
                rawPeak = Math.max(rawPeak, Math.abs(inputSample)); boostedPeak = Math.max(boostedPeak, Math.abs(boostedSample));
                // Rail hits are counted only for integer formats and only on the gained signal,
                // once per channel sample.
                if (!format.floating && (boostedSample >= (format.fullScale() - 1) / format.units()
                        || boostedSample <= -32768)) railSamples++;
                if (noise) {
                    rawNoisePeak = Math.max(rawNoisePeak, Math.abs(inputSample)); boostedNoisePeak = Math.max(boostedNoisePeak, Math.abs(boostedSample));
                    rawNoiseEnergy += inputSample * inputSample; boostedNoiseEnergy += boostedSample * boostedSample;
                }
            }
        }
        size += usable;
    }

    synchronized int size() { return size; }

    synchronized Reading reading() {
        // Level is measured over the last tenth of a second, e.g. 4,800 frames at 48 kHz, or over
        // all frames if fewer are stored.
        double rawEnergy = 0, boostedEnergy = 0; int displayed = Math.min(size, format.rate / 10);
        for (int i = size - displayed; i < size; i++) for (int channel = 0; channel < format.channels; channel++) {
            double rawSample = raw[channel].get(i), boostedSample = boosted[channel].get(i);
            rawEnergy += rawSample * rawSample; boostedEnergy += boostedSample * boostedSample;
        }
        // Integer peaks round up, and each RMS divisor is clamped to one so an empty analysis
        // reports zero rather than NaN.
        Reading reading = new Reading(size, (int) Math.ceil(rawPeak), (int) Math.ceil(boostedPeak), noiseCount,
                (int) Math.ceil(rawNoisePeak), (int) Math.ceil(boostedNoisePeak),
                Math.sqrt(rawEnergy / Math.max(1, format.channels * displayed)),
                Math.sqrt(boostedEnergy / Math.max(1, format.channels * displayed)),
                Math.sqrt(rawNoiseEnergy / Math.max(1, noiseCount * format.channels)),
                Math.sqrt(boostedNoiseEnergy / Math.max(1, noiseCount * format.channels)), railSamples);
        // rate is overwritten so noiseReady compares against this capture's rate rather than 16
        // kHz.
        reading.rate = format.rate; reading.preciseInputPeak = rawPeak; reading.preciseOutputPeak = boostedPeak;
        reading.preciseInputNoisePeak = rawNoisePeak; reading.preciseOutputNoisePeak = boostedNoisePeak;
        return reading;
    }

    synchronized Envelope envelope(boolean input, int offset, int visible, int maximumPoints) {
        return envelope(input, offset, visible, maximumPoints, 0);
    }

    synchronized Envelope envelope(boolean input, int offset, int visible, int maximumPoints, int channel) {
        // The window ends at the clamped offset and reaches back visible frames, at least one;
        // offset 1000 with visible 0 yields frames 999 to 1000.
        offset = Math.max(0, Math.min(size, offset));
        return (input ? raw : boosted)[Math.min(format.channels - 1, channel)]
                .envelope(Math.max(0, offset - Math.max(1, visible)), offset, maximumPoints);
    }

    /**
     * Doubles from 8 until the scale reaches the peak plus 15% headroom, capped at 32768: a peak
     * of 100 needs 115, giving 128.
     */
    static int autoScale(int peak) { int scale = 8; while (scale < 32768 && scale < peak * 1.15) scale *= 2; return scale; }
    /**
     * Full scale is 32768, so an amplitude of 16384 gives about -6.02 dBFS; zero or negative
     * amplitudes give negative infinity.
     */
    static double dbfs(double amplitude) { return amplitude <= 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(amplitude / 32768.0); }
}
