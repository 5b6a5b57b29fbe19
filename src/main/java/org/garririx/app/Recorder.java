/*
 * Records one take to a file through a SessionMicrophone that it owns and closes when the take
 * ends. The wrapping listener clears the active flag and closes the microphone before passing
 * completion or errors on, so callers already see isActive false when they are notified.
 */
package org.garririx.app;

import android.content.Context;

import java.io.File;

public final class Recorder implements MicrophoneCapture {
    public interface Listener { void onState(String state); void onLevel(double level, double peakDb, double seconds); void onComplete(File output, AudioQuality quality, String source); void onError(String message); }
    private final SessionMicrophone microphone;
    private final MicrophoneCapture take;
    /**
     * Set false by the listener callbacks. It is volatile so that readers on other threads see the
     * change.
     */
    private volatile boolean active = true;

    public Recorder(Context context, File output, int gain, int limit, SampleObserver observer, Listener listener) {
        microphone = new SessionMicrophone(context, 0);
        take = microphone.begin(output, gain, limit, observer, new Listener() {
            @Override public void onState(String state) { listener.onState(state); }
            @Override public void onLevel(double level, double peakDb, double seconds) { listener.onLevel(level, peakDb, seconds); }
            @Override public void onComplete(File file, AudioQuality quality, String source) { active = false; microphone.close(); listener.onComplete(file, quality, source); }
            @Override public void onError(String message) { active = false; microphone.close(); listener.onError(message); }
        }, false, true, false);
    }
    public interface SampleObserver {
        // Reduces interleaved samples to the first channel, rounded and clipped to 16-bit.
        default void onSamples(double[] before, double[] after, int frames, CaptureFormat format) {
            short[] raw = new short[frames];
            short[] processed = new short[frames];
            for (int i = 0; i < frames; i++) {
                raw[i] = (short) Math.max(-32768L, Math.min(32767L, Math.round(before[format.channels * i])));
                processed[i] = (short) Math.max(-32768L, Math.min(32767L, Math.round(after[format.channels * i])));
            }
            onSamples(raw, processed, frames);
        }
        void onSamples(short[] before, short[] after, int count);
    }

    public Recorder(Context context, File output, int gain, Listener listener) {
        // Uses a limit of 120 and no sample observer.
        this(context, output, gain, 120, null, listener);
    }

    public boolean isActive() { return active; }
    @Override public void stop() { take.stop(); }
    /**
     * cancel closes the microphone itself, while stop leaves the closing to the completion or
     * error callback.
     */
    @Override public void cancel() { take.cancel(); microphone.close(); }

}
