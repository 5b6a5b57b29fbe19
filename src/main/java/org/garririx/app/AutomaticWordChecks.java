/*
 * Runs automatic word checks on recorded takes using one low-priority worker thread, and only
 * while the "warn_words" setting is on and the app is in the foreground. Pending work sits in an
 * insertion-ordered map keyed "sessionId:index". drain takes the head job, confirms that the
 * stored take is unchanged, opens the engine lazily, stores the result or failure through
 * SessionStore, and posts change notifications to listeners on the main thread. The generation
 * counter is bumped when visibility, settings or closing change, which cancels in-flight checks
 * through the Cancellation callback. Every engine open, use and release runs on the worker, and
 * the engine is closed after a minute without work.
 */
package org.garririx.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AutomaticWordChecks implements AutoCloseable {
    interface Engine extends AutoCloseable {
        JSONObject check(File audio, String sentence, SpeechModels.Cancellation cancellation) throws Exception;
        @Override void close();
    }

    interface Factory {
        Engine open(SpeechModels.Cancellation cancellation) throws Exception;
    }

    interface Listener {
        void changed(String sessionId, int index);
    }

    private static final long IDLE_RELEASE_MS = 60_000L;

    private final Context context;
    private final SessionStore store;
    /**
     * A single thread serializes every access to engine, which is not otherwise locked.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "ASR word checks");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, Job> pending = new LinkedHashMap<>();
    /**
     * Listeners are held weakly, so a listener that is never removed is not kept alive by this
     * set.
     */
    private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    private final Factory factory;

    private Engine engine;
    private volatile boolean foreground;
    private boolean scheduled;
    private volatile boolean closed;
    /**
     * drain captures this counter as a ticket; if it later differs, the running check is treated
     * as cancelled.
     */
    private volatile long generation;
    private volatile Job active;
    /**
     * Each schedule or scheduleRelease bumps this counter, so an older idle-release task finds a
     * mismatch and does nothing.
     */
    private long idleGeneration;

    AutomaticWordChecks(Context context, Factory factory) {
        this.context = context.getApplicationContext();
        this.store = new SessionStore(this.context);
        this.factory = factory;
        // Delayed idle-release tasks are dropped on shutdown instead of waiting out their minute.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    static AutomaticWordChecks get(Context context) {
        return ((AsrApplication) context.getApplicationContext()).checks();
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("warn_words", false);
    }

    /**
     * A result counts only if it came from the current "es" model and ended in one of the four
     * final statuses; anything else is checked again.
     */
    static boolean current(JSONObject quality) {
        JSONObject result = quality == null ? null : quality.optJSONObject("word_check");
        return result != null && SpeechModels.id("es").equals(result.optString("model"))
                && Arrays.asList("matched", "differences", "uncertain", "no_speech").contains(result.optString("status"));
    }

    /**
     * The checks run in this order, so a missing record wins over the setting, and a stored error
     * wins over a finished result.
     */
    static String state(Context context, JSONObject quality) {
        if (quality == null) return "missing";
        if (!enabled(context)) return "off";
        if (quality.has("word_check_error")) return "error";
        return current(quality) ? "done" : "checking";
    }

    synchronized void add(Listener listener) { listeners.add(listener); }

    synchronized void remove(Listener listener) { listeners.remove(listener); }

    private void notifyChanged(String sessionId, int index) {
        ui.post(() -> {
            List<Listener> snapshot;
            // The snapshot is taken under the lock so add or remove calls from a callback cannot
            // disturb the loop.
            synchronized (this) { snapshot = new ArrayList<>(listeners); }
            for (Listener listener : snapshot) if (listener != null) listener.changed(sessionId, index);
        });
    }

    synchronized void foreground(boolean visible) {
        if (foreground != visible) {
            foreground = visible;
            // Bumps only on a real change, so repeated calls with the same visibility do not
            // cancel a running check.
            generation++;
        }
        if (visible) schedule();
        else worker.execute(this::releaseEngine);
    }

    void settingsChanged() {
        generation++;
        boolean enabled = enabled(context);
        synchronized (this) {
            if (enabled) { schedule(); return; }
            pending.clear();
        }
        worker.execute(this::releaseEngine);
    }

    synchronized void enqueue(SessionStore.Session session) {
        if (closed || !enabled(context)) return;
        for (int index = 0; index < session.size(); index++) {
            JSONObject quality = session.records.optJSONObject(String.valueOf(index + 1));
            // Takes with a stored error are skipped until retry clears it.
            if (quality == null || current(quality) || quality.has("word_check_error")) continue;
            Job job = new Job(session.id, index, quality);
            // Re-putting an existing key replaces the job but keeps its queue position, and the
            // take being checked right now is not queued twice.
            if (active == null || !active.key.equals(job.key) || !SessionStore.sameTake(active.original, quality)) pending.put(job.key, job);
        }
        schedule();
    }

    synchronized void enqueueTake(SessionStore.Session session, int index) {
        if (closed || !enabled(context)) return;
        JSONObject quality = session.records.optJSONObject(String.valueOf(index + 1));
        if (quality == null || current(quality)) return;
        Job job = new Job(session.id, index, quality);
        // This moves the take to the front: with pending [a, b, c], a call for b gives [b, a, c].
        pending.remove(job.key);
        LinkedHashMap<String, Job> replacement = new LinkedHashMap<>(pending);
        pending.clear();
        pending.put(job.key, job);
        pending.putAll(replacement);
        schedule();
    }

    void retry(String sessionId, int index) {
        worker.execute(() -> {
            try {
                // The error must be cleared first, because enqueue skips takes that still carry
                // one.
                store.clearWordError(sessionId, index);
                SessionStore.Session session = store.metadata(sessionId);
                enqueue(session);
                notifyChanged(sessionId, index);
            } catch (Exception exception) {
                Log.w("ASR", "Cannot retry word check", exception);
            }
        });
    }

    private synchronized void schedule() {
        // The scheduled flag keeps at most one drain queued or running.
        if (closed || !foreground || !enabled(context) || scheduled || pending.isEmpty()) return;
        scheduled = true;
        // Starting work invalidates any idle-release timer already waiting.
        idleGeneration++;
        worker.execute(this::drain);
    }

    private boolean cancelled(long ticket, Job job) {
        if (closed || !foreground || generation != ticket || !enabled(context)) return true;
        synchronized (this) {
            Job replacement = pending.get(job.key);
            // A re-recorded take queued under the same key also cancels the job running for the
            // old take.
            return replacement != null && !SessionStore.sameTake(replacement.original, job.original);
        }
    }

    private void drain() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Job job;
            long ticket;
            synchronized (this) {
                // The loop exits under the lock so a concurrent schedule sees scheduled=false and
                // can start a new drain.
                if (closed || !foreground || !enabled(context) || pending.isEmpty()) {
                    scheduled = false;
                    active = null;
                    scheduleRelease();
                    return;
                }
                Iterator<Job> iterator = pending.values().iterator();
                job = iterator.next();
                iterator.remove();
                active = job;
                ticket = generation;
            }
            SpeechModels.Cancellation cancellation = () -> cancelled(ticket, job);
            try {
                SessionStore.Session session = store.metadata(job.sessionId);
                JSONObject current = session.records.optJSONObject(String.valueOf(job.index + 1));
                // Metadata is read again because the take may have been replaced or finished since
                // it was queued.
                if (SessionStore.sameTake(job.original, current) && !current(current)) {
                    if (engine == null) engine = factory.open(cancellation);
                    SpeechModels.check(cancellation);
                    JSONObject result = engine.check(session.audio(job.index), session.sentence(job.index), cancellation);
                    SpeechModels.check(cancellation);
                    result.put("model", SpeechModels.id("es"));
                    store.wordResult(job.sessionId, job.index, job.original, result);
                    notifyChanged(job.sessionId, job.index);
                }
            } catch (InterruptedIOException interrupted) {
                synchronized (this) { if (!closed && !pending.containsKey(job.key)) pending.put(job.key, job); }
                releaseEngine();
            } catch (Exception | LinkageError | OutOfMemoryError exception) {
                releaseEngine();
                if (!cancelled(ticket, job)) {
                    try {
                        // A failure is stored only if the job was not cancelled, so cancellation
                        // never leaves a stored error.
                        store.wordFailure(job.sessionId, job.index, job.original, exception instanceof OutOfMemoryError ? "memory" : "unavailable");
                        notifyChanged(job.sessionId, job.index);
                    } catch (Exception ignored) {
                    }
                }
                Log.w("ASR", "Automatic word check did not finish", exception);
            } finally {
                active = null;
            }
        }
    }

    private synchronized void scheduleRelease() {
        if (closed) return;
        long ticket = ++idleGeneration;
        worker.schedule(() -> {
            // Skips the release if newer work was scheduled or a release was re-armed since this
            // one was queued.
            synchronized (this) { if (ticket != idleGeneration || scheduled) return; }
            releaseEngine();
        }, IDLE_RELEASE_MS, TimeUnit.MILLISECONDS);
    }

    private void releaseEngine() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        generation++;
        pending.clear();
        listeners.clear();
        // The release is queued before shutdown so it still runs, because shutdown keeps immediate
        // tasks already queued.
        worker.execute(this::releaseEngine);
        worker.shutdown();
    }

    private static final class Job {
        final String sessionId;
        final int index;
        final String key;
        final JSONObject original;

        Job(String sessionId, int index, JSONObject original) {
            this.sessionId = sessionId;
            this.index = index;
            this.key = sessionId + ":" + index;
            this.original = original;
        }
    }
}
