/*
 * Accumulates loudness statistics over blocks of interleaved PCM passed to accept: overall peak,
 * total energy, clipped-sample count, energy in the first second and in blocks flagged as tail,
 * and the loudest block RMS. Each block also feeds PaddingNoise and one PaddingSpeech per channel,
 * and a per-channel 180 Hz low-pass tracks runs of bass-heavy blocks to flag a possible plosive.
 * The samples field counts frames, while the energy sums cover every channel. Call finish after
 * the last block so the channel-0 padding detector holds the merged speech results for all
 * channels.
 */
package org.garririx.app;

public final class AudioQuality {
    public static final int MIN_PEAK_SAMPLES = 5000;
    public long samples;
    public long clipped;
    public long gainClippedSamples;
    public long inputClippedSamples;
    public double peak;
    public double energy;
    public double introEnergy;
    public double tailEnergy;
    public long introSamples;
    public long tailSamples;
    public boolean possiblePlosive;
    /**
     * Stays negative until a plosive run is found; afterwards it holds the start time, in seconds,
     * of the block that completed the run.
     */
    public double plosiveSeconds = -1.0;
    public int recordingGainDb;
    public boolean recordingGainKnown = true;
    public double maxRms;
    boolean inputNearRailDuringReading;
    public double inputPeakDb = Double.NaN;

    final PaddingNoise paddingNoise;
    private final PaddingSpeech[] paddingChannels;
    /**
     * Aliases channel 0, so finish folds the other channels' results into this same detector.
     */
    final PaddingSpeech padding;
    private final double[] low;
    private final double[] previousRms;
    private final int[] bursts;
    final CaptureFormat format;
    int highPassHz;

    public AudioQuality() {
        this(CaptureFormat.STANDARD);
    }

    AudioQuality(CaptureFormat format) {
        this.format = format;
        paddingNoise = new PaddingNoise(format);
        paddingChannels = new PaddingSpeech[format.channels];
        for (int index = 0; index < format.channels; index++) paddingChannels[index] = new PaddingSpeech(format.rate);
        padding = paddingChannels[0];
        low = new double[format.channels];
        previousRms = new double[format.channels];
        bursts = new int[format.channels];
    }

    public void finish() {
        for (PaddingSpeech channel : paddingChannels) {
            channel.finish();
            padding.introSpeech |= channel.introSpeech;
            padding.tailSpeech |= channel.tailSpeech;
            // A negative firstSpeech means no speech was found, so the earliest non-negative start
            // across channels wins.
            if (channel.firstSpeech >= 0 && (padding.firstSpeech < 0 || channel.firstSpeech < padding.firstSpeech))
                padding.firstSpeech = channel.firstSpeech;
        }
    }

    public static double db(double linear) {
        // Non-positive input returns a fixed -200 floor instead of negative infinity or NaN; for
        // example, 0.5 gives about -6.02 dB.
        return linear <= 0 ? -200 : 20.0 * Math.log10(linear);
    }

    public void accept(short[] pcm, int frames, boolean tail) {
        double[] values = new double[frames * format.channels];
        // Values keep the raw 16-bit scale, because the double path divides by 32768 itself.
        for (int index = 0; index < values.length; index++) values[index] = pcm[index];
        accept(values, frames, tail);
    }

    void accept(double[] pcm, int frames, boolean tail) {
        // one-pole low-pass at 180 Hz, used to detect low-frequency bursts
        double alpha = 1 - Math.exp(-2 * Math.PI * 180 / format.rate);
        double energyPerFrame = 0;
        paddingNoise.accept(pcm, frames);
        for (int channel = 0; channel < format.channels; channel++) {
            double channelEnergy = 0, channelLow = 0, framePeak = 0;
            for (int frame = 0; frame < frames; frame++) {
                // Samples are interleaved, so each frame holds one value per channel in channel
                // order.
                double raw = pcm[frame * format.channels + channel];
                paddingChannels[channel].accept(raw, tail);
                double value = raw / 32768.0;
                double magnitude = Math.abs(value);
                peak = Math.max(peak, magnitude);
                framePeak = Math.max(framePeak, magnitude);
                channelEnergy += value * value;
                // The threshold is 32760/32768 of full scale; float formats skip this count.
                if (!format.floating && magnitude >= 32760 / 32768.0) ++clipped;
                low[channel] += alpha * (value - low[channel]);
                channelLow += low[channel] * low[channel];
                // samples still holds the count before this block, so this selects frames within
                // the first second; the count grows once per channel for each such frame.
                if (samples + frame < format.rate) {
                    introEnergy += value * value;
                    ++introSamples;
                }
                if (tail) {
                    tailEnergy += value * value;
                    ++tailSamples;
                }
            }
            // Math.max guards against division by zero on an empty block.
            double rms = Math.sqrt(channelEnergy / Math.max(1, frames));
            maxRms = Math.max(maxRms, rms);
            // A burst block needs RMS above 0.035, more than 68% of its energy below the low-pass
            // cutoff, and a peak above 0.1.
            boolean burst = rms > .035 && channelLow / Math.max(channelEnergy, 1e-12) > .68 && framePeak > .1;
            // A run can start only when RMS jumps above 2.2 times the previous block; later
            // qualifying blocks extend it, and any other block resets it to zero.
            if (burst && (rms > previousRms[channel] * 2.2 || bursts[channel] > 0)) ++bursts[channel];
            else bursts[channel] = 0;
            if (bursts[channel] >= 2 && bursts[channel] <= 18) {
                possiblePlosive = true;
                // Records the start of the block that reached two in the run, and only for the
                // first run found.
                if (plosiveSeconds < 0) plosiveSeconds = samples / (double) format.rate;
            }
            previousRms[channel] = rms;
            energyPerFrame += channelEnergy;
        }
        samples += frames;
        energy += energyPerFrame;
    }

    public double peakDb() { return peak == 0 && format.bits == 16 ? -96 : db(peak); }

    /**
     * Energy is averaged over every individual sample, so the frame count is multiplied by
     * channels.
     */
    public double rmsDb() { return energy == 0 && format.bits == 16 ? -96 : db(Math.sqrt(energy / Math.max(1, samples * format.channels))); }

    public double peakSamples() { return peak * 32768.0; }

    public boolean noisyPadding() {
        return paddingNoise.noisy();
    }

    /**
     * 5000 of 32768 is about 0.153 of full scale, roughly -16.3 dB.
     */
    public boolean tooQuiet() { return peakSamples() < MIN_PEAK_SAMPLES; }

}
