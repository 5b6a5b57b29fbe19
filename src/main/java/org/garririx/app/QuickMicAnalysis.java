/*
 * Measures microphone input during a short calibration capture and suggests recording gains from
 * it. Samples arrive through onSamples, which skips the first second, tracks peaks and mean-square
 * energy per frame, and every twentieth of a second closes a block that stores a quiet-window peak
 * or counts active frames. Callers poll takeRecentPeak, check complete, then freeze and read peak
 * and rms; the static helpers turn measured peaks into a gain in decibels. Every instance method
 * touching mutable state holds the object lock.
 */
package org.garririx.app;

final class QuickMicAnalysis implements Recorder.SampleObserver {
  /**
   * Returned by the gain helpers when no gain puts the levels in range.
   */
  static final int NO_GAIN = Integer.MIN_VALUE;
  static final int ROOM_MIN = 25;
  static final int ROOM_MAX = 225;
  static final int VOICE_TARGET = 12500;
  static final int VOICE_MIN = 7000;
  static final int VOICE_MAX = 17000;

  final boolean quiet;
  final int rate;
  final double roomPeak;
  /**
   * Sixty blocks of a twentieth of a second cover exactly the three quiet seconds between the
   * first and fourth second.
   */
  private final double[] quietWindows = new double[60];
  private boolean frozen;
  private long frames;
  private long measured;
  private long activeFrames;
  private double energy;
  private double peak;
  private double recentPeak;
  private double blockEnergy;
  private long blockFrames;
  private double windowPeak;
  private int windows;

  QuickMicAnalysis(boolean quiet, CaptureFormat format, double roomPeak) {
    this.quiet = quiet;
    rate = format.rate;
    this.roomPeak = roomPeak;
  }

  synchronized double takeRecentPeak() {
    double value = recentPeak;
    recentPeak = 0d;
    return value;
  }

  synchronized boolean briefNoise(int gain) {
    int loud = 0;
    for (int i = 0; i < windows; i++) if (boosted(quietWindows[i], gain) > ROOM_MAX) loud++;
    // One to three loud windows count as brief noise; more means a steadily loud room, none means
    // no noise.
    return loud > 0 && loud <= 3;
  }

  /**
   * Only the samples before gain are used, fed as the standard format; those after gain are
   * dropped.
   */
  @Override public void onSamples(short[] before, short[] after, int n) {
    double[] mono = new double[n];
    for (int i = 0; i < n; i++) mono[i] = before[i];
    onSamples(mono, mono, n, CaptureFormat.STANDARD);
  }

  @Override public synchronized void onSamples(double[] input, double[] ignored, int n, CaptureFormat format) {
    if (frozen) return;
    for (int i = 0; i < n; i++, frames++) {
      // Skip the first second; quiet measurements stop after four seconds.
      boolean first = frames < rate, late = quiet && frames >= (long) rate * 4;
      if (first || late) continue;
      double frame = 0d;
      for (int c = 0; c < format.channels; c++) {
        // Input is interleaved, one sample per channel per frame.
        double s = input[i * format.channels + c];
        peak = Math.max(peak, Math.abs(s));
        recentPeak = Math.max(recentPeak, Math.abs(s));
        windowPeak = Math.max(windowPeak, Math.abs(s));
        frame += s * s;
      }
      frame /= format.channels;
      energy += frame;
      measured++;
      blockEnergy += frame;
      blockFrames++;
      // Evaluate in blocks of 1/20 second.
      if (blockFrames < rate / 20) continue;
      if (quiet && windows < quietWindows.length) quietWindows[windows++] = windowPeak;
      windowPeak = 0d;
      // A block is active when its RMS beats twice the room peak, with a floor of 60.
      if (Math.sqrt(blockEnergy / blockFrames) > Math.max(60d, roomPeak * 2d)) activeFrames += blockFrames;
      blockFrames = 0;
      blockEnergy = 0d;
    }
  }

  synchronized void freeze() { frozen = true; }
  synchronized double seconds() { return (double) frames / rate; }
  synchronized double peak() { return peak; }
  synchronized double rms() { return measured == 0 ? 0d : Math.sqrt(energy / measured); }
  synchronized boolean complete() {
    // Quiet runs need three measured seconds; voice runs need two plus half a second of active
    // blocks.
    return quiet ? measured >= (long) rate * 3 : measured >= (long) rate * 2 && activeFrames >= rate / 2;
  }
  /**
   * Converts decibels to a linear factor: gain 20 multiplies by 10.
   */
  static double boosted(double raw, int gain) { return raw * Math.pow(10d, gain / 20d); }
  static boolean roomInRange(double value) { return value >= ROOM_MIN && value <= ROOM_MAX; }

  static int quietGain(double peak, int current) {
    if (!Double.isFinite(peak) || peak <= 0d) return NO_GAIN;
    double presented = boosted(peak, current);
    if (roomInRange(presented)) return current;
    double target = presented < ROOM_MIN ? 50d : 200d;
    // Example: peak 10 at gain 0 is below ROOM_MIN, so target 50 gives round(20·log10(5)) = 14 dB,
    // and 10 boosted by 14 dB is about 50.
    int next = RecordingGain.clampDb((int) Math.round(20d * Math.log10(target / peak)));
    return roomInRange(boosted(peak, next)) ? next : NO_GAIN;
  }

  static int voiceGain(double roomPeak, double speechPeak, int current) {
    if (!Double.isFinite(roomPeak) || !Double.isFinite(speechPeak) || roomPeak <= 0d || speechPeak <= 0d || speechPeak >= 32700d) return NO_GAIN;
    int best = NO_GAIN;
    double error = Double.POSITIVE_INFINITY;
    // Keeps the gain whose speech peak lands nearest VOICE_TARGET; ties keep the current gain,
    // else the lowest. Example: room 10, speech 2500 pick 14 dB, giving about 50 and 12531.
    for (int gain = RecordingGain.MIN_DB; gain <= RecordingGain.MAX_DB; gain++) {
      double room = boosted(roomPeak, gain);
      double speech = boosted(speechPeak, gain);
      if (!roomInRange(room) || speech < VOICE_MIN || speech > VOICE_MAX) continue;
      double candidate = Math.abs(speech - VOICE_TARGET);
      if (candidate < error || (candidate == error && gain == current)) { best = gain; error = candidate; }
    }
    return best;
  }
}
