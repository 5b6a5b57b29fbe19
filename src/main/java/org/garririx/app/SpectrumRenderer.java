/*
 * Renders spectrogram bitmaps on one low-priority worker thread and hands them to listeners
 * through the main looper. Only the newest request counts: request replaces pending and bumps
 * sequence, and a result is delivered only if no later request, cancel or close has happened.
 * Otherwise its bitmap is recycled. Spectrograms are cached per source, at most two, evicting the
 * oldest entry. pending, sequence, running and closed are guarded by this object's lock, while the
 * cache and the spectrograms are touched only by the worker.
 */
package org.garririx.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SpectrumRenderer implements AutoCloseable {
    /**
     * The bitmap together with the sample range, frequency range and rate it was drawn for.
     */
    static final class Frame {
        final Bitmap image; final int start; final int end; final double low; final double high;
        final int rate;
        Frame(Bitmap image, int start, int end, double low, double high, int rate) {
            this.image = image; this.rate = rate; this.start = start; this.end = end; this.low = low; this.high = high;
        }
    }
    interface Listener { void ready(Frame frame); }
    private static final class Request {
        Spectrogram.Source source; boolean complete; int start; int end; double low; double high;
        int width; int height; Listener listener; int sequence;
    }
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ASR-spectrum"); thread.setPriority(Thread.MIN_PRIORITY); return thread;
    });
    /**
     * Insertion order makes the first key the oldest entry to evict.
     */
    private final Map<Spectrogram.Source, Spectrogram> cache = new LinkedHashMap<>();
    private Request pending; private int sequence; private boolean running; private boolean closed;

    synchronized void request(Spectrogram.Source source, boolean complete, int start, int end, FrequencyViewport viewport,
            int width, int height, Listener listener) {
        if (closed) { return; } Request request = new Request(); request.source = source;
        request.complete = complete; request.start = start; request.end = end; request.low = viewport.low;
        // Sizes are clamped, e.g. width 2000 becomes 1280 and height 10 becomes 64.
        request.high = viewport.high(); request.width = Math.max(64, Math.min(1_280, width));
        request.height = Math.max(64, Math.min(768, height)); request.listener = listener; request.sequence = ++sequence;
        // running keeps a single drain loop alive; later requests only replace pending.
        pending = request; if (!running) { running = true; worker.execute(this::drain); }
    }

    private void drain() {
        while (true) {
            Request request; synchronized (this) {
                // running is cleared under the same lock request checks, so a request cannot be
                // left without a drain.
                if (closed || pending == null) { running = false; return; } request = pending; pending = null;
            }
            try {
                Spectrogram spectrogram = cache.get(request.source);
                if (spectrogram == null) {
                    if (cache.size() == 2) { cache.remove(cache.keySet().iterator().next()); }
                    spectrogram = new Spectrogram(); cache.put(request.source, spectrogram);
                }
                // Extending the spectrogram can take long, so the sequence is checked afterwards,
                // and a superseded request goes back for the newer one without drawing pixels.
                spectrogram.update(request.source, request.complete);
                synchronized (this) { if (closed) { return; } if (sequence != request.sequence) { continue; } }
                int[] pixels = spectrogram.pixels(request.start, request.end, request.low, request.high,
                    request.width, request.height);
                synchronized (this) { if (closed || sequence != request.sequence) { continue; } }
                Frame frame = new Frame(Bitmap.createBitmap(pixels, request.width, request.height,
                    Bitmap.Config.ARGB_8888), request.start, request.end, request.low, request.high,
                    request.source.rate());
                // Checked again on the main thread; a result that is no longer current has its
                // bitmap recycled instead of being delivered.
                main.post(() -> {
                    synchronized (this) { if (closed || sequence != request.sequence) { frame.image.recycle(); return; } }
                    request.listener.ready(frame);
                });
            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            catch (RuntimeException caught) {
                // A failure delivers null to the listener, under the same sequence check.
                Log.w("ASR", "Spectrum display", caught);
                main.post(() -> { synchronized (this) { if (closed || sequence != request.sequence) { return; } }
                    request.listener.ready(null); });
            }
        }
    }
    /**
     * Bumping sequence makes in-flight work be dropped at its next check.
     */
    synchronized void cancel() { sequence++; pending = null; }
    /**
     * shutdownNow interrupts the worker. The interrupt checks in Spectrogram then throw, which
     * ends drain.
     */
    @Override public synchronized void close() { closed = true; pending = null; sequence++; worker.shutdownNow(); }
}
