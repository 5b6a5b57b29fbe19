/*
 * Loads a saved recording session on the worker, then builds a sharing page showing the count of
 * valid WAV files, the number missing, per-category warning counts and any required rerecord. Only
 * when nothing is missing and no rerecord is required does it offer a button that zips the
 * reloaded session and shares it. While the activity is started, a listener re-reads session
 * metadata for this session and redraws the summary panel. Results from the worker come back
 * through post. The busy flag keeps a second zip job from starting while one runs.
 */
package org.garririx.app;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Map;

public final class SharingActivity extends StudioActivity {
    private String id;
    private SessionStore store;
    private SessionStore.Session session;
    private boolean busy;
    private LinearLayout summaryPanel;
    /**
     * Ignores events for other sessions, for a session not yet loaded, or after the worker has
     * shut down. Only the records field is copied from the fresh metadata, so the other loaded
     * fields are kept. Any failure is dropped and the summary stays as it was.
     */
    private final AutomaticWordChecks.Listener listener = (sessionId, sentence) -> {
        if (!sessionId.equals(id) || session == null || worker.isShutdown()) { return; }
        worker.execute(() -> {
            try {
                SessionStore.Session latest = store.metadata(id);
                post(() -> {
                    if (session == null) { return; }
                    session.records = latest.records;
                    updateSummary();
                });
            } catch (Exception ignored) { }
        });
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        id = getIntent().getStringExtra("session_id");
        store = new SessionStore(this);
        // busy stays true until the load finishes or fails, so the zip action cannot start before
        // that.
        busy = true; page(t("Sharing", "Compartir"));
        add(body, text(t("Checking saved files…", "Revisando archivos…"), 16, false));
        worker.execute(() -> {
            try {
                SessionStore.Session loaded = store.load(id);
                // The session is assigned in the same posted callback that builds the page, so
                // completion never sees a null session.
                post(() -> { session = loaded; busy = false; completion(); });
            } catch (Exception error) { post(() -> { busy = false; failure(error); }); }
        });
    }
    @Override protected void onStart() { super.onStart(); AutomaticWordChecks.get(this).add(listener); }
    /**
     * The listener is removed before super.onStop, so no metadata reloads are queued while the
     * activity is stopped.
     */
    @Override protected void onStop() { AutomaticWordChecks.get(this).remove(listener); super.onStop(); }
    private void updateSummary() {
        // summaryPanel exists only after completion has built the page, so an event that arrives
        // earlier changes nothing here.
        if (summaryPanel == null) { return; }
        summaryPanel.removeAllViews();
        SentenceSummary counts = new SentenceSummary(this, session);
        add(summaryPanel, text(t("Recordings with unresolved warnings: ", "Grabaciones con avisos pendientes: ")
                + counts.flagged, 15, false));
        for (Map.Entry<String, Integer> entry : counts.counts.entrySet()) {
            // Categories with a zero count are left out, so only categories that have warnings are
            // listed.
            if (entry.getValue() > 0) {
                add(summaryPanel, text("• " + SentenceSummary.label(this, entry.getKey()) + ": "
                    + entry.getValue(), 14, false));
            }
        }
    }
    private void completion() {
        // The difference between the expected and valid file counts, e.g. 40 expected and 37 valid
        // gives 3 missing.
        int missing = session.size() - session.count();
        page(t("ZIP & Share", "ZIP y compartir"));
        LinearLayout panel = card();
        add(panel, text(session.count() + "/" + session.size() + t(" valid WAV files", " WAV válidos"), 21, true));
        add(panel, text(CaptureFormat.sessionLabel(this, session) + "\n" + t("Missing: ", "Faltan: ") + missing,
            15, false));
        summaryPanel = new LinearLayout(this);
        summaryPanel.setOrientation(LinearLayout.VERTICAL);
        add(panel, summaryPanel); updateSummary();
        // A negative value means no rerecord is required. Otherwise the value is shown plus one,
        // e.g. 4 is displayed as 5.
        int requiredRerecord = ReviewFlags.firstRequired(session);
        if (requiredRerecord >= 0) {
            add(panel, text(t("Rerecord required", "Es necesario volver a grabar")
                + ": " + (requiredRerecord + 1), 16, true));
        }
        if (missing == 0 && requiredRerecord < 0) {
            action(panel, t("Create complete ZIP & share", "Crear ZIP completo y compartir"), true, () -> {
                if (busy) { return; } busy = true;
                worker.execute(() -> {
                    // The session is loaded from the store again rather than reusing the in-memory
                    // copy, so the ZIP is built from the saved state.
                    try { File zip = store.zip(store.load(id));
                        post(() -> { busy = false; share(zip, "application/zip"); }); }
                    catch (Exception error) { post(() -> { busy = false; failure(error); }); }
                });
            });
        }
        action(panel, t("Back to recording", "Volver a grabar"), false, this::finish);
    }
}
