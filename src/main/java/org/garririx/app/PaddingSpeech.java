/*
 * Detects speech in 16-bit PCM by cutting it into 20 ms frames (rate/50 samples) and scoring each
 * frame's RMS energy and voicing. accept buffers samples, and each full frame is analyzed and
 * logged with a flag for whether any of its samples came from the tail. finish is called after the
 * last sample to set firstSpeech, introSpeech and tailSpeech from those logs. A leftover partial
 * frame is never analyzed.
 */
package org.garririx.app;

import java.util.ArrayList;
import java.util.Collections;

final class PaddingSpeech {
    private final int rate;
    private final ArrayList<Double> rms = new ArrayList<>();
    private final ArrayList<Boolean> voiced = new ArrayList<>(), ending = new ArrayList<>();
    private final double[] frame;
    private int used;
    private boolean tail;
    double firstSpeech = -1;
    boolean introSpeech, tailSpeech;

    PaddingSpeech(int rate) { this.rate = rate; frame = new double[rate/50]; }
    PaddingSpeech() { this(16000); }
    void accept(short[] pcm, int count, boolean inTail) {
        for (int i = 0; i < count; i++) accept(pcm[i], inTail);
    }
    void accept(double sample, boolean inTail) {
        frame[used++] = sample;
        tail |= inTail;
        if (used == frame.length) { analyze(); used = 0; tail = false; }
    }
    private void analyze() {
        // Stops logging after 6100 frames (122 s at 20 ms each), so later audio never counts.
        if (rms.size() >= 6100) return;
        double mean = 0; for (double v : frame) mean += v; mean /= frame.length;
        double energy = 0, best = 0; int crossings = 0;
        for (int i = 0; i < frame.length; i++) {
            double v = frame[i] - mean; energy += v * v;
            if (i > 0 && (frame[i] >= mean) != (frame[i-1] >= mean)) crossings++;
        }
        // Lags run from rate/500 to rate/80, which is the 2–12.5 ms pitch period of a 500–80 Hz
        // voice. At 16000 Hz that is lags 32 to 200 in steps of 4, with every second sample used.
        for (int lag = Math.max(2, rate/500); lag <= rate/80; lag += Math.max(1, rate/4000)) {
            double dot = 0, left = 0, right = 0;
            for (int i = lag; i < frame.length; i += Math.max(1, rate/8000)) {
                double a = frame[i]-mean, b=frame[i-lag]-mean;
                dot += a*b; left += a*a; right += b*b;
            }
            // The max(1, …) guard stops division by zero on a silent frame, which then scores 0
            // and is never voiced.
            best = Math.max(best, dot / Math.sqrt(Math.max(1, left*right)));
        }
        rms.add(Math.sqrt(energy / frame.length));
        voiced.add(best > 0.6 && crossings >= 4 && crossings <= 110);
        ending.add(tail);
    }
    void finish() {
        if (rms.isEmpty()) return;
        ArrayList<Double> sorted = new ArrayList<>(rms); Collections.sort(sorted);
        // Noise floor is the 10th-percentile RMS. With 10 frames, index min(9, 1) = 1 picks the
        // second-quietest.
        double noise = sorted.get(Math.min(sorted.size()-1, sorted.size()/10));
        double threshold = Math.max(12, noise * 3);
        for (int i = 0, run = 0; i < rms.size(); i++) {
            // Speech needs four consecutive voiced frames above the threshold, which is 80 ms. Any
            // failing frame resets the run.
            run = voiced.get(i) && rms.get(i) > threshold ? run + 1 : 0;
            if (run < 4) continue;
            // The run began three frames earlier, so frame i = 10 gives a start of 7 × 0.02 = 0.14
            // s.
            if (firstSpeech < 0) firstSpeech = (i - 3) * 0.02;
            if (i < 48) introSpeech = true;
            // Counts as tail speech only when both the first and last frames of the four-frame run
            // came from the tail.
            if (ending.get(i) && ending.get(i-3)) tailSpeech = true;
        }
    }
}
