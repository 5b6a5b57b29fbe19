/*
 * Sums sample counts from successive chunks, keeps a separate sum for chunks after a stop, and
 * compares the sums against rate.
 */
package org.garririx.app;

public final class RecordingTiming {
    private final int rate;
    private long samples;
    private long tailSamples;

    public RecordingTiming() { this(16_000); }
    public RecordingTiming(int rate) { this.rate = rate; }

    public void accept(int sampleCount, boolean afterStop) {
        samples += sampleCount;
        // After-stop chunks add to both totals.
        if (afterStop) tailSamples += sampleCount;
    }

    public boolean readyToSpeak() { return samples >= rate; }
    /**
     * Both checks must hold: rate tail samples and 1000 ms elapsed.
     */
    public boolean endingComplete(long elapsedSinceStopMs) { return tailSamples >= rate && elapsedSinceStopMs >= 1_000; }
}
