/*
 * Runs one background worker thread that opens an audio input, reads it in 20 ms blocks and feeds
 * each block to the take that begin() installed as current; only one take is served at a time. For
 * each take the worker optionally high-pass filters the samples, applies gain, checks the quiet
 * windows at the start and after stop, writes a WAV file (plus an optional unprocessed copy), and
 * once the stop tail is complete rewrites the headers and reports completion. Callers signal the
 * worker only through the take's volatile stop/cancel flags and the instance's closed flag, so all
 * file work happens on the worker. Listener callbacks go through the callbacks executor, while the
 * sample observer runs on the worker itself. The static DEVICE_LOCK serialises device use across
 * instances.
 */
package org.garririx.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

final class SessionMicrophone implements AutoCloseable {
  static final int WARMUP_MS = 1000;
  static final int CUTOFF_HZ = 70;
  private static final Object DEVICE_LOCK = new Object();
  private static final int RECORD_TAP_MS = 200;
  private static final int STOP_TAP_MS = 300;
  final CaptureFormat format;
  private final Factory factory;
  private final Executor callbacks;
  private final Clock clock;
  private final int warmupMs;
  private final Thread worker;
  /**
   * Take the worker serves; set by begin() under this monitor and cleared by finish() or fail().
   */
  private volatile Take current;
  private volatile boolean closed;
  /**
   * Reason reported to begin() calls after the worker has stopped; replaced by the worker's
   * exception message on a device failure.
   */
  private volatile String failure = "MIC";

  /**
   * For example "take.wav" maps to "take.wav.original", the copy written before EQ and gain.
   */
  static File originalOf(File file) {
    return new File(file.getPath() + ".original");
  }

  SessionMicrophone(CaptureFormat format, Factory factory, Executor callbacks,
      Clock clock, int warmupMs) {
    this.format = format;
    this.factory = factory;
    this.callbacks = callbacks;
    this.clock = clock;
    this.warmupMs = warmupMs;
    // The worker starts at construction, so the device opens and warmup begins before any take
    // exists.
    worker = new Thread(this::run, "ASR-session-microphone");
    worker.start();
  }

  SessionMicrophone(Context context) {
    this(context, WARMUP_MS);
  }

  SessionMicrophone(Context context, int warmupMs) {
    this(CaptureFormat.selected(context), context.getApplicationContext(), warmupMs);
  }

  private SessionMicrophone(CaptureFormat format, Context context, int warmupMs) {
    // Default wiring: the real device, callbacks posted to the main looper, and elapsedRealtime as
    // the clock.
    this(format, () -> new DeviceInput(context, format),
        task -> new Handler(Looper.getMainLooper()).post(task),
        SystemClock::elapsedRealtime, warmupMs);
  }

  boolean isOpen() {
    return !closed;
  }

  synchronized MicrophoneCapture begin(File file, int gain, int maximum,
      Recorder.SampleObserver observer, Recorder.Listener listener) {
    return begin(file, gain, maximum, observer, listener, false, false, false);
  }

  synchronized MicrophoneCapture begin(File file, int gain, int maximum,
      Recorder.SampleObserver observer, Recorder.Listener listener, boolean enforceQuiet) {
    // savePreCut is true here but rumble is false, so no original copy is kept.
    return begin(file, gain, maximum, observer, listener, enforceQuiet, false, true);
  }

  static String eqSuffix(boolean eq) {
    return eq ? " · EQ " + CUTOFF_HZ + " Hz" : "";
  }

  synchronized MicrophoneCapture begin(File file, int gain, int maximum,
      Recorder.SampleObserver observer, Recorder.Listener listener, boolean enforceQuiet,
      boolean rumble, boolean savePreCut) {
    // The maximum is clamped to 5..120 seconds, so 300 becomes 120 and 0 becomes 5. A refused take
    // is still returned so the caller always gets a handle, but it never becomes current and its
    // error arrives asynchronously.
    Take take = new Take(file, gain, Math.max(5, Math.min(120, maximum)),
        observer, listener, enforceQuiet, rumble, savePreCut);
    if (closed || current != null) {
      callbacks.execute(() -> listener.onError(failure));
      return take;
    }
    current = take;
    return take;
  }

  @Override public synchronized void close() {
    closed = true;
    // Only flags are set here; the worker notices them and does the cleanup and device release.
    if (current != null) current.cancel();
  }

  void awaitClosed(long milliseconds) throws InterruptedException {
    // This can return after the timeout while the worker is still running.
    worker.join(milliseconds);
  }

  private void run() {
    synchronized (DEVICE_LOCK) {
      Input device = null;
      try {
        // An early return still passes through the finally block, which fails any take that began
        // meanwhile.
        if (closed) return;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        device = factory.open();
        // One block is 20 ms; at 48000 Hz that is 960 frames.
        int samples = Math.max(1, format.rate / 50);
        byte[] block = new byte[samples * format.block()];
        long lastFrame = clock.getAsLong();
        long opened = lastFrame;
        long warmup = 0;
        Take owner = null;
        while (true) {
          if (closed) break;
          Take mine = current;
          if (mine != null && mine.cancelled) {
            fail(mine, "INTERRUPTED");
            mine = null;
            owner = null;
          }
          // When a different take becomes current, audio already buffered by the device is dropped
          // so the new take starts with fresh input.
          if (mine != null && mine != owner) device.discardPending();
          owner = mine;
          // Frames are discarded until both the warmup frame count and the warmup time
          // have passed since the device was opened.
          boolean usable = warmup * 1000L >= format.rate * (long) warmupMs
              && clock.getAsLong() - opened >= warmupMs;
          // The block counts as tail only for a take that was already stopping before the read.
          boolean eligibleForTail = mine != null && mine.stopping;
          int read = device.read(block);
          long frameTime = clock.getAsLong();
          if (closed) break;
          // Negative counts, counts beyond the buffer and partial frames all end the worker with
          // "MIC".
          if (read < 0 || read > block.length || read % format.block() != 0) throw new IOException("MIC");
          if (read == 0) {
            // Empty reads are retried every 5 ms, but more than 2000 ms without a non-empty block
            // is fatal.
            if (frameTime - lastFrame > 2000) throw new IOException("MIC");
            Thread.sleep(5);
            continue;
          }
          lastFrame = frameTime;
          int frames = read / format.block();
          // Warmup counts frames even while no take is active.
          warmup += frames;
          // If the take changed or was cleared during the blocking read, the block is dropped.
          if (mine == null || mine != current) continue;
          if (mine.cancelled) {
            fail(mine, "INTERRUPTED");
            continue;
          }
          // With 48000 Hz and 1000 ms, blocks are skipped until 48000 frames (50 blocks) and one
          // second of clock time have passed; because usable is computed before the read, the
          // block that reaches the threshold is still skipped.
          if (!usable) continue;
          try {
            // write() returns true only once the stop tail is complete.
            if (!mine.write(block, read, frames, eligibleForTail, frameTime)) continue;
            finish(mine, device.source());
          } catch (Exception error) {
            // A take error fails only that take; the worker keeps reading for later takes.
            fail(mine, mine.cancelled ? "INTERRUPTED" : error.getMessage());
          }
        }
        closed = true;
        Take mine = current;
        if (mine != null) fail(mine, "INTERRUPTED");
      } catch (Exception error) {
        // A device-level error ends the loop; its message becomes the error given to later begin()
        // calls.
        failure = error.getMessage();
        closed = true;
        Take mine = current;
        if (mine != null) fail(mine, mine.cancelled ? "INTERRUPTED" : failure);
      } finally {
        closed = true;
        Take mine = current;
        if (mine != null) fail(mine, "INTERRUPTED");
        // The device is released while DEVICE_LOCK is still held, so another instance's worker
        // cannot open it first.
        if (device != null) device.close();
      }
    }
  }

  private void finish(Take take, String source) throws Exception {
    // The final sample count goes into each header and the data is synced before close.
    if (take.raw != null) {
      Wav.header(take.raw, take.analysis.samples, format);
      take.raw.getFD().sync();
      take.raw.close();
      take.raw = null;
    }
    Wav.header(take.out, take.analysis.samples, format);
    take.out.getFD().sync();
    take.out.close();
    take.out = null;
    take.analysis.finish();
    // The take is only cleared after the file validates; a failure here reaches fail(), which
    // deletes the file.
    if (!Wav.valid(take.file)) throw new IOException("SAVE");
    synchronized (this) {
      // A close or cancel that arrives during finalisation turns completion into an error.
      if (closed || take.cancelled) throw new IOException("INTERRUPTED");
      current = null;
    }
    callbacks.execute(() -> take.listener.onComplete(take.file, take.analysis, source));
  }

  private void fail(Take take, String reason) {
    // Close errors are ignored because both files are deleted anyway.
    if (take.raw != null) {
      try { take.raw.close(); } catch (IOException ignored) { }
      take.raw = null;
    }
    if (take.keepOriginal) originalOf(take.file).delete();
    if (take.out != null) {
      try { take.out.close(); } catch (IOException ignored) { }
      take.out = null;
    }
    take.file.delete();
    synchronized (this) {
      // current is only cleared if it still refers to this take, so a newer take is left alone.
      if (current == take) current = null;
    }
    callbacks.execute(() -> take.listener.onError(reason));
  }

  /**
   * Flags written by caller threads are volatile; every other field is used only on the worker.
   */
  private final class Take implements MicrophoneCapture {
    final File file;
    /**
     * Maximum length in seconds, already clamped by begin().
     */
    final int limit;
    final PcmGain gain;
    final ReviewFilter.Pole[] eq;
    final boolean checkQuietPeriods;
    final boolean keepOriginal;
    final Recorder.SampleObserver observer;
    final Recorder.Listener listener;
    final AudioQuality analysis = new AudioQuality(format);
    final RecordingTiming timing = new RecordingTiming(format.rate);
    RandomAccessFile out;
    RandomAccessFile raw;
    /**
     * Per-block scratch buffers of one 20 ms block, reused for every block.
     */
    final double[] before, after;
    volatile boolean cancelled;
    volatile boolean stopping;
    volatile long stopTime;
    /**
     * postStopFrames counts frames after the stop time for the end grace period; lastUi is the
     * clock value of the last level update.
     */
    long postStopFrames, lastUi;
    boolean speaking, finishing;

    Take(File file, int normalDb, int limit, Recorder.SampleObserver observer,
        Recorder.Listener listener, boolean quietPeriods, boolean rumble,
        boolean savePreCut) {
      keepOriginal = rumble && savePreCut;
      // One filter per channel because samples are interleaved and selected by i % channels.
      eq = rumble ? new ReviewFilter.Pole[format.channels] : null;
      if (rumble) {
        analysis.highPassHz = SessionMicrophone.CUTOFF_HZ;
        for (int i = 0; i < eq.length; i++) eq[i] = new ReviewFilter.Pole(
            SessionMicrophone.CUTOFF_HZ, format.rate, true);
      }
      checkQuietPeriods = quietPeriods;
      this.file = file;
      this.limit = limit;
      this.observer = observer;
      this.listener = listener;
      gain = new PcmGain(normalDb, format);
      analysis.recordingGainDb = gain.db;
      before = new double[Math.max(1, format.rate / 50) * format.channels];
      after = new double[before.length];
    }

    /**
     * Only the first call records stopTime; later calls do nothing.
     */
    @Override public synchronized void stop() {
      if (!stopping) {
        stopTime = clock.getAsLong();
        stopping = true;
      }
    }

    @Override public void cancel() { cancelled = true; }

    void state(String value) {
      callbacks.execute(() -> listener.onState(value));
    }

    boolean write(byte[] block, int bytes, int frames, boolean tailPossible,
        long timestamp) throws Exception {
      // The output is opened on the first usable block with a zero-length header that finish()
      // later rewrites.
      if (out == null) {
        out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        Wav.header(out, 0, format);
        state("lead");
      }
      if (keepOriginal) {
        if (raw == null) {
          raw = new RandomAccessFile(SessionMicrophone.originalOf(file), "rw");
          raw.setLength(0);
          Wav.header(raw, 0, format);
        }
        // The raw copy gets the block before EQ and gain, because the loop below rewrites it in
        // place.
        raw.write(block, 0, bytes);
      }
      // With quiet checks on, this is the number of frames left in the first 800 ms; at 48000 Hz
      // it is 38400 minus the frames already analysed.
      long opening = checkQuietPeriods
          ? format.rate * 800L / 1000L - analysis.samples : 0;
      // Grace periods are rounded up to whole frames.
      long beginStart = (format.rate * (long) RECORD_TAP_MS + 999) / 1000;
      // At 48000 Hz beginStart is 9600 frames, so the opening quiet window runs from 200 ms to 800
      // ms; bounds are sample indices (frames times channels).
      int beginFrom = (int) Math.min(frames, Math.max(0, beginStart - analysis.samples))
          * format.channels;
      int beginTo = (int) Math.max(0, Math.min(frames, opening)) * format.channels;
      // By default tailFrom is past the block end, so no tail check happens.
      int tailFrom = format.channels * frames;
      int immediateStop = 0;
      if (checkQuietPeriods && stopping) {
        // Only frames after the stop time count as ending; the first ones after the
        // stop are ignored as grace.
        long elapsed = Math.max(0, timestamp - stopTime);
        // When the take was already stopping before the read, the whole block is after stop;
        // otherwise only the last part matching the elapsed time counts, for example 5 ms at 48000
        // Hz gives 240 frames.
        int timeWindowFrames = tailPossible ? frames
            : (int) Math.min(frames, format.rate * elapsed / 1000);
        long endStart = (format.rate * (long) STOP_TAP_MS + 999) / 1000;
        immediateStop = (int) Math.min(timeWindowFrames,
            Math.max(0, endStart - postStopFrames));
        // With a 960-frame window, endStart 14400 and postStopFrames 14000, immediateStop is 400,
        // so checks start at frame 560.
        tailFrom = (frames - timeWindowFrames + immediateStop) * format.channels;
        postStopFrames += timeWindowFrames;
      }
      // Near-rail input is flagged only after the first second of the take and never once
      // stopping; on the first 960-frame block at 48000 Hz analysisFrom equals the block length.
      int analysisFrom = stopping ? format.channels * frames : (int) Math.min(
          frames, Math.max(0, format.rate - analysis.samples)) * format.channels;
      double peak = 0;
      for (int i = 0; i < format.channels * frames; i++) {
        double input = format.decode(block, format.bits * i / 8);
        if (!Double.isFinite(input)) throw new IOException("MIC");
        if (i >= analysisFrom && Math.abs(input) >= 32700) {
          analysis.inputNearRailDuringReading = true;
        }
        // EQ runs before gain, and gain receives both the filtered and the unfiltered sample.
        double filtered = eq == null ? input : eq[i % format.channels].apply(input);
        before[i] = filtered;
        format.encode(block, format.bits * i / 8, gain.apply(filtered, input));
        // Re-decoding captures the rounding and saturation of the encoded value.
        after[i] = format.decode(block, format.bits * i / 8);
        // Quiet periods are checked on the post-gain samples.
        if (((i >= beginFrom && i < beginTo) || i >= tailFrom)
            && Math.abs(after[i]) > 300.0) {
          // Any post-gain sample above 300 in a quiet window fails the whole take.
          throw new IOException("QUIET_PERIOD_NOISE");
        }
        // The peak is normalised to full scale 32768 for the level meter.
        peak = Math.max(peak, Math.abs(after[i]) / 32768);
      }
      analysis.inputPeakDb = gain.inputPeakDb();
      analysis.gainClippedSamples = gain.saturatedSamples;
      analysis.inputClippedSamples = gain.inputClippedSamples;
      // Called on the worker thread with the shared buffers, which the next block overwrites.
      if (observer != null) observer.onSamples(before, after, frames, format);
      // A block that throws in the loop above is never written.
      out.write(block, 0, bytes);
      analysis.accept(after, frames, tailPossible);
      timing.accept(frames, tailPossible);
      if (!speaking && timing.readyToSpeak()) {
        speaking = true;
        state("speak");
      }
      // For example 120 seconds at 48000 Hz stops the take automatically after 5,760,000 frames.
      if (analysis.samples > format.rate * (long) limit && !stopping) stop();
      if (stopping && !finishing) {
        finishing = true;
        state("tail");
      }
      // Level updates are limited to one per 80 ms of clock time.
      if (timestamp - lastUi >= 80) {
        double level = AudioQuality.db(peak);
        double db = analysis.peakDb();
        double seconds = analysis.samples / (double) format.rate;
        callbacks.execute(() -> listener.onLevel(level, db, seconds));
        lastUi = timestamp;
      }
      // Completion is only checked on blocks read after stop was already set.
      if (tailPossible && timing.endingComplete(timestamp - stopTime)) return true;
      // Free space is checked about every five seconds of audio.
      if (analysis.samples % (format.rate * 5) < frames
          && file.getParentFile().getUsableSpace() < 1048576L) {
        // The space check fires on the block in which the sample count crosses a multiple of five
        // seconds, and less than 1 MiB free ends the take.
        throw new IOException("SPACE");
      }
      return false;
    }
  }

  /**
   * read returns a byte count that run() requires to be a whole number of frames within the block.
   */
  interface Input extends AutoCloseable {
    int read(byte[] block) throws Exception;
    String source();
    @Override void close();
    default void discardPending() throws Exception { }
  }
  interface Factory { Input open() throws Exception; }
  interface Clock { long getAsLong(); }

  private static final class DeviceInput implements Input {
    private final AudioManager manager;
    private final ByteBuffer buffer;
    private final List<AudioEffect> effects = new ArrayList<>();
    private final boolean routingAccepted;
    private AudioRecord input;
    private String source = "MIC";
    /**
     * Stays -1 until the first routed device is reported, then pins that device id.
     */
    private int routedId = -1;

    DeviceInput(Context context, CaptureFormat format) throws Exception {
      manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // The direct buffer holds exactly one 20 ms block.
      buffer = ByteBuffer.allocateDirect(Math.max(1, format.rate / 50) * format.block());
      boolean acceptedRoute;
      try {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) throw new SecurityException("MIC");
        if (format.encoding() == AudioFormat.ENCODING_INVALID) throw new IOException("FORMAT");
        int minimum = AudioRecord.getMinBufferSize(
            format.rate, format.mask(), format.encoding());
        if (minimum <= 0) throw new IOException("FORMAT");
        // Prefer the unprocessed source when supported, otherwise voice recognition,
        // and fall back to the plain microphone source.
        int preferred = Build.VERSION.SDK_INT >= 24 && "true".equals(manager.getProperty(
            AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))
            ? MediaRecorder.AudioSource.UNPROCESSED
            : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        // Sources are tried in order, and the first one that initialises wins.
        int[] sources = {preferred, MediaRecorder.AudioSource.MIC};
        for (int candidate : sources) {
          try {
            // The buffer is at least twice the platform minimum, or 200 ms of audio if that is
            // larger.
            input = new AudioRecord(candidate, format.rate, format.mask(), format.encoding(),
                Math.max(minimum * 2, format.rate * format.block() / 5));
          } catch (RuntimeException error) {
            input = null;
          }
          if (input != null && input.getState() == AudioRecord.STATE_INITIALIZED) {
            source = candidate == MediaRecorder.AudioSource.UNPROCESSED
                ? "UNPROCESSED"
                : candidate == MediaRecorder.AudioSource.VOICE_RECOGNITION
                ? "VOICE_RECOGNITION" : "MIC";
            break;
          }
          // An instance that failed to initialise is released before the next candidate is tried.
          if (input != null) input.release();
          input = null;
        }
        // The platform may deliver different parameters than requested, which would break block
        // sizing.
        if (input == null || input.getSampleRate() != format.rate
            || input.getChannelCount() != format.channels
            || input.getAudioFormat() != format.encoding()) {
          throw new IOException("FORMAT");
        }
        // Pin capture to the built-in microphone; read() rejects any other route.
        AudioDeviceInfo builtIn = null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
          if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            builtIn = device;
            break;
          }
        }
        if (builtIn == null) throw new IOException("MIC");
        // Kept so read() can accept a missing route report as long as none has been seen yet.
        acceptedRoute = input.setPreferredDevice(builtIn);
        int session = input.getAudioSessionId();
        // Platform gain control, noise suppression and echo cancellation are disabled.
        try {
          // Each effect is created only to disable it; it stays in the list so close() releases
          // it.
          if (AutomaticGainControl.isAvailable()) {
            AutomaticGainControl control = AutomaticGainControl.create(session);
            if (control != null) {
              effects.add(control);
              control.setEnabled(false);
            }
          }
        } catch (RuntimeException ignored) {
        }
        try {
          if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor control = NoiseSuppressor.create(session);
            if (control != null) {
              effects.add(control);
              control.setEnabled(false);
            }
          }
        } catch (RuntimeException ignored) {
        }
        try {
          if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler control = AcousticEchoCanceler.create(session);
            if (control != null) {
              effects.add(control);
              control.setEnabled(false);
            }
          }
        } catch (RuntimeException ignored) {
        }
        input.startRecording();
        if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          throw new IOException("MIC");
        }
      } catch (Exception error) {
        // Releases the partly built record and effects before rethrowing.
        close();
        throw error;
      }
      routingAccepted = acceptedRoute;
    }

    @Override public int read(byte[] block) throws Exception {
      // A voice or video call in progress ends capture as an interruption.
      if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION
          || manager.getMode() == AudioManager.MODE_IN_CALL) {
        throw new IOException("INTERRUPTED");
      }
      buffer.clear();
      // This is a blocking read of up to one block into the direct buffer.
      int read = input.read(buffer, block.length, AudioRecord.READ_BLOCKING);
      // The route must stay on the same built-in microphone. A missing route is accepted
      // only if the preferred device was accepted and no route has been reported yet.
      AudioDeviceInfo routedDevice = input.getRoutedDevice();
      if (routedDevice != null) {
        if (routedDevice.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC
            || (routedId != -1 && routedDevice.getId() != routedId)) throw new IOException("ROUTE");
        routedId = routedDevice.getId();
      } else if (!routingAccepted || routedId != -1) {
        throw new IOException("ROUTE");
      }
      // On Android 10+ a client silenced by the platform counts as interrupted.
      if (Build.VERSION.SDK_INT >= 29) {
        AudioRecordingConfiguration configuration = input.getActiveRecordingConfiguration();
        if (configuration != null && configuration.isClientSilenced()) {
          throw new IOException("INTERRUPTED");
        }
      }
      // Negative error codes are returned unchanged and rejected by run().
      if (read > 0) {
        buffer.position(0);
        buffer.get(block, 0, read);
      }
      return read;
    }
    @Override public String source() { return source; }
    @Override public void discardPending() throws Exception {
      // Drains with non-blocking reads; if data is still arriving after 50 reads it is treated as
      // a device fault.
      for (int loop = 0; loop < 50; loop++) {
        buffer.clear();
        int discarded = input.read(buffer, buffer.capacity(), AudioRecord.READ_NON_BLOCKING);
        if (discarded == 0) return;
        if (discarded < 0) throw new IOException("MIC");
      }
      throw new IOException("MIC");
    }
    /**
     * Can be called more than once because both the record and the effect list are cleared.
     */
    @Override public void close() {
      if (input != null) {
        try { input.stop(); } catch (RuntimeException ignored) { }
        try { input.release(); } catch (RuntimeException ignored) { }
        input = null;
      }
      for (AudioEffect effect : effects) {
        try { effect.release(); } catch (RuntimeException ignored) { }
      }
      effects.clear();
    }
  }
}
