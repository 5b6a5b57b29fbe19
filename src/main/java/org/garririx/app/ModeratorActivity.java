/*
 * Runs the moderator's screens: sign-in, entry of a Text ID, the list of sessions received for
 * that ID, and a detail page for one session with a grid of sentence tiles. Where the user is
 * comes from two fields: an empty code means the home or sign-in screen, a code with an empty
 * sessionId means the session list, and both set means session detail; refresh picks the endpoint
 * from that. Every request goes through work, which allows one job at a time and drops replies
 * whose generation is stale. While the activity is visible, a 15-second poll refreshes quietly,
 * and a 401 reply clears the stored token and returns to sign-in.
 */
package org.garririx.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModeratorActivity extends StudioActivity {
    /**
     * Upper-cased Text ID of the current assignment; empty while no assignment is selected.
     */
    private String code = "";
    /**
     * Moderator token loaded from and saved to the "moderator_token" preference and sent with each
     * request; empty means sign-in is needed.
     */
    private String token;
    /**
     * Empty at the session-list level; set when one session's detail is open.
     */
    private String sessionId = "";
    private boolean visible;
    private ModeratorAudioCache audioCache;
    private ModeratorGallery gallery;
    /**
     * True while the picture gallery replaces the tiles; detail then forwards new data to the
     * gallery instead of rebuilding the page.
     */
    private boolean pictures;
    /**
     * Last detail response, kept so Back can rebuild the tiles from the gallery without a new
     * request.
     */
    private JSONObject galleryState;

    String assignment() { return code; }

    /**
     * Clears pictures before calling detail, so detail draws the full page instead of forwarding
     * to the gallery.
     */
    void backToTiles(JSONObject state) {
        pictures = false;
        if (gallery != null) gallery.invalidate();
        try { detail(state); } catch (Exception error) { failure(error); }
    }

    /**
     * The gallery is created on first use and reused until leaveAssignment closes it.
     */
    private void openPictures(JSONObject state, boolean spectrum) {
        pictures = true;
        if (gallery == null) gallery = new ModeratorGallery(this);
        gallery.open(state, api(), spectrum);
    }

    /**
     * Releases the gallery and the audio cache for the current assignment; called before each
     * screen that leaves the assignment and from onDestroy.
     */
    private void leaveAssignment() {
        if (gallery != null) { gallery.close(); gallery = null; }
        pictures = false;
        ModeratorAudioCache.leave(audioCache);
        audioCache = null;
    }

    @Override protected void onDestroy() {
        leaveAssignment();
        super.onDestroy();
    }
    /**
     * True while a job from work is in flight; any other work call made meanwhile, including a
     * poll, is ignored.
     */
    private boolean occupied;
    /**
     * Bumped whenever navigation makes in-flight work obsolete; work compares it with the value it
     * captured and drops the reply on a mismatch.
     */
    private int generation;
    /**
     * Heading of the current list or detail page; a failed quiet refresh overwrites its text with
     * an offline note.
     */
    private TextView refreshLabel;
    /**
     * Keeps rescheduling itself every 15 seconds while visible, even when it skips a refresh
     * because a job is running or no Text ID is set; onPause removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (visible && !occupied && !code.isEmpty()) refresh(false);
            if (visible) ui.postDelayed(this, 15_000);
        }
    };
    /**
     * The stored token decides between the sign-in form and the home screen; with a token,
     * moderator_mode is also saved as true.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        token = ReviewCloud.prefs(this).getString("moderator_token", "");
        if (token.isEmpty()) login();
        else {
            ReviewCloud.prefs(this).edit().putBoolean("moderator_mode", true).apply();
            home();
        }
    }
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // The first poll runs 15 seconds after resuming, not at once.
        ui.postDelayed(poll, 15_000);
    }
    @Override protected void onPause() {
        visible = false;
        ui.removeCallbacks(poll);
        super.onPause();
    }
    /**
     * Steps back one level: gallery to tiles, detail to session list, list to home, home to the
     * default behavior.
     */
    @Override public void onBackPressed() {
        if (pictures && galleryState != null) backToTiles(galleryState);
        else if (!sessionId.isEmpty()) navigate("");
        else if (!code.isEmpty()) home();
        else super.onBackPressed();
    }
    /**
     * Opens the session list (an empty id) or one session's detail. Bumping generation and
     * clearing occupied lets the request start even while another one runs, such as a quiet poll;
     * that older reply is then dropped.
     */
    private void navigate(String id) {
        sessionId = id;
        generation++;
        occupied = false;
        refresh(true);
    }
    /**
     * Runs job on the worker and hands its result to done on the UI side. loading marks a request
     * the user started: its failure goes to failure, while a failed poll only relabels
     * refreshLabel.
     */
    private void work(Job job, Done done, boolean loading) {
        if (occupied) return;
        occupied = true;
        int expected = generation;
        worker.execute(() -> {
            try {
                JSONObject result = job.run();
                // occupied is cleared before done runs so that done can start another job, as the
                // enable button does with refresh.
                post(() -> {
                    if (expected != generation) return;
                    occupied = false;
                    try { done.accept(result); } catch (Exception error) { failure(error); }
                });
            } catch (Exception error) {
                post(() -> {
                    if (expected != generation) return;
                    occupied = false;
                    // The token check keeps a wrong password from clearing state: the login
                    // request is sent with an empty token, so a 401 there is only reported through
                    // failure.
                    if (error instanceof ReviewCloud.Failure
                            && ((ReviewCloud.Failure) error).status == 401 && !token.isEmpty()) {
                        token = "";
                        ReviewCloud.prefs(this).edit().remove("moderator_token").apply();
                        login();
                    }
                    if (loading) failure(error);
                    else if (refreshLabel != null)
                        refreshLabel.setText(t("Offline · Showing the last sync", "Sin conexión · Última sincronización"));
                });
            }
        });
    }
    private void login() {
        leaveAssignment();
        page(t("Moderator sign-in", "Acceso de moderador"));
        code = "";
        sessionId = "";
        LinearLayout card = card();
        EditText login = field(card, t("Login", "Usuario"), "sample_moderator", InputType.TYPE_CLASS_TEXT);
        EditText password = field(card, t("Password", "Contraseña"), "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        action(card, t("Sign in", "Entrar"), true, () -> {
            String name = login.getText().toString(), secret = password.getText().toString();
            // Login is posted with an empty token; the returned token is stored together with
            // moderator_mode true before the home screen opens.
            work(() -> ReviewCloud.post("login", "", ReviewCloud.data("user", name, "password", secret)),
                    response -> {
                        token = response.getString("token");
                        ReviewCloud.prefs(this).edit().putString("moderator_token", token)
                                .putBoolean("moderator_mode", true).apply();
                        home();
                    }, true);
        });
        action(body, t("Switch to participant", "Cambiar a participante"), false, this::participant);
    }
    /**
     * Bumping generation drops any pending reply before the activity finishes; moderator_mode is
     * saved false and MainActivity opens with CLEAR_TOP.
     */
    private void participant() {
        leaveAssignment();
        generation++;
        ReviewCloud.prefs(this).edit().putBoolean("moderator_mode", false).apply();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    /**
     * Resets to Text ID entry; bumping generation and clearing occupied abandon any pending
     * request.
     */
    private void home() {
        leaveAssignment();
        generation++;
        occupied = false;
        code = "";
        sessionId = "";
        page(t("Moderator", "Moderador"));
        LinearLayout card = card();
        EditText id = field(card, t("Text ID", "ID de texto"), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        action(card, t("Check sessions", "Consultar sesiones"), true, () -> {
            // Input is trimmed and upper-cased with Locale.ROOT, then must be 1 to 64 characters
            // from A–Z, 0–9, underscore and hyphen: " ab-12 " becomes "AB-12" and passes, while
            // "AB 12" fails on the space.
            String requested = id.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (!requested.matches("[A-Z0-9_-]{1,64}")) {
                id.setError(t("Enter the assigned Text ID", "Introduce el ID de texto asignado"));
                return;
            }
            code = requested;
            // The audio cache is chosen for this code and token before the first lookup, so list
            // can register sessions with it.
            audioCache = ModeratorAudioCache.select(this, code, token);
            refresh(true);
        });
        action(body, t("Switch to participant", "Cambiar a participante"), false, this::participant);
        action(body, t("Moderator guidelines", "Guía para moderadores"), false,
                () -> startActivity(new Intent(this, ModeratorGuidelinesActivity.class)));
        // Sign-out removes the token and sets moderator_mode false before showing the sign-in
        // form.
        action(body, t("Sign out", "Cerrar sesión"), false, () -> {
            ReviewCloud.prefs(this).edit().remove("moderator_token")
                    .putBoolean("moderator_mode", false).apply();
            token = "";
            login();
        });
    }
    /**
     * Base path for session-scoped calls, "m/<code>/<sessionId>/", to which endpoint names such as
     * detail or gain are appended.
     */
    private String api() { return "m/" + ReviewCloud.code(code) + "/" + sessionId + "/"; }
    /**
     * Whether the lookup or detail endpoint is used is fixed in sessions before the request, and
     * the reply is routed by that same flag.
     */
    private void refresh(boolean loading) {
        boolean sessions = sessionId.isEmpty();
        String path = sessions ? "m/" + ReviewCloud.code(code) + "/lookup" : api() + "detail";
        work(() -> ReviewCloud.post(path, token, new JSONObject()), response -> {
            if (sessions) list(response.getJSONArray("sessions"), response.optBoolean("known"));
            else detail(response);
        }, loading);
    }
    /**
     * More than 60 seconds since "seen" shows the last-sync time; otherwise a positive "reading"
     * shows the sentence being recorded, else Online. Example: seen 90 000 ms ago gives 90 > 60,
     * so the timestamp. A "seen" in the future is clamped to 0 by Math.max and counts as recent.
     */
    private String activity(JSONObject session) {
        if (Math.max(0, System.currentTimeMillis() - session.optLong("seen")) / 1000 > 60) {
            return t("Last synced", "Última sincronización") + " "
                    + DateFormat.getDateTimeInstance().format(new Date(session.optLong("seen")));
        }
        return session.optInt("reading") > 0
                ? t("Recording sentence ", "Grabando la frase ") + session.optInt("reading")
                : t("Online", "En línea");
    }

    /**
     * Builds the session list; an unknown Text ID gets an enable button that posts to enable and
     * then reloads the list. Each row shows name, progress over requiredTotal (total when absent)
     * and activity, and tapping it opens that session's detail.
     */
    private void list(JSONArray sessions, boolean known) throws Exception {
        page(code);
        refreshLabel = text(t("Sessions", "Sesiones"), 18, true);
        add(body, refreshLabel);
        if (!known) {
            add(body, text(t("Unknown Text ID", "ID de texto desconocido"), 18, true));
            action(body, t("Enable this imported assignment", "Activar esta asignación importada"),
                    true, () -> {
                String path = "m/" + ReviewCloud.code(code) + "/enable";
                work(() -> ReviewCloud.post(path, token, new JSONObject()), response -> refresh(true), true);
            });
        } else if (sessions.length() == 0) {
            add(body, text(t("No session received yet", "Aún no se ha recibido ninguna sesión"), 18, false));
        }
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            String id = session.getString("id");
            // Each listed session id is registered with the audio cache.
            if (audioCache != null) audioCache.listSession(id);
            action(body, session.getString("name") + " · " + session.getInt("progress") + "/"
                    + session.optInt("requiredTotal", session.getInt("total")) + "\n" + activity(session), false,
                    () -> navigate(id));
        }
        action(body, t("Enter another Text ID", "Introducir otro ID"), false, this::home);
    }
    private void detail(JSONObject session) throws Exception {
        // Stored first so the gallery and Back always work from the newest response, even when the
        // gallery is open.
        galleryState = session;
        if (audioCache != null) audioCache.queue(api(), session.getJSONArray("takes"));
        if (pictures) { gallery.show(session); return; }
        page(session.getString("name") + " · " + code);
        LinearLayout card = card();
        refreshLabel = text(activity(session), 16, true);
        add(card, refreshLabel);
        int progress = session.getInt("progress"), total = session.getInt("total");
        JSONArray takes = session.getJSONArray("takes");
        action(card, t("Picture view", "Vista de imágenes"), true, () -> openPictures(session, false));
        // Remaining count is requiredTotal minus progress: requiredTotal 50 and progress 42 give
        // "42/50 recorded · 8 left"; without requiredTotal, total is used.
        add(card, text(progress + "/" + session.optInt("requiredTotal", total)
                + t(" recorded · ", " grabadas · ") + (session.optInt("requiredTotal", total) - progress)
                + t(" left", " pendientes"), 21, true));
        add(card, text(takes.length() + t(" available to listen", " disponibles para escuchar"), 15, false));
        if (session.optLong("submitted") > 0) add(card, text(t("Submitted", "Entregada"), 17, true));
        JSONObject mic = session.optJSONObject("mic");
        add(card, text(mic == null ? t("Microphone check pending", "Prueba de micrófono pendiente")
                : t("Room noise: ", "Ruido: ") + mic.getLong("noise")
                + t(" · Voice: ", " · Voz: ") + mic.getLong("voice") + t(" samples", " muestras")
                + " · " + RecordingGain.label(mic.getInt("gain")), 15, false));
        add(card, text(t("Recording gain: ", "Volumen de grabación: ")
                + RecordingGain.label(session.getInt("gain")), 15, false));
        // While "command" and "ack" differ, the "wanted" gain is shown as pending.
        if (session.getInt("command") != session.getInt("ack")) add(card, text(
                t("Pending gain: ", "Volumen pendiente: ") + RecordingGain.label(session.optInt("wanted")), 15, true));
        action(card, t("Adjust gain", "Ajustar aumento"), false, () -> gainDialog(session.optInt("gain")));
        action(card, t("Other sessions", "Otras sesiones"), false, () -> navigate(""));
        add(body, text(t("Tap a recorded sentence to listen and inspect.",
                "Toca una frase grabada para escucharla y revisarla."), 15, true));
        gap(body, 6);
        add(body, text(t("▶ Listen   ·   — Unrecorded   ·   … Waiting for audio\n↻ Rerecord   ·   ? Review replacement",
                "▶ Escuchar   ·   — Sin grabar   ·   … Esperando audio\n↻ Repetir   ·   ? Revisar nueva toma"), 13, false));
        gap(body, 8);
        showTiles(session, takes, total);
    }
    /** Sentence numbers from 1 to the session total, without the omitted ones. */
    static List<Integer> sentenceNumbers(JSONObject session) {
        // Non-positive omitted entries are ignored. Example: total 5 and omitted [2, 0, 7] give
        // [1, 3, 4, 5]; 7 lies past the total and has no effect.
        BitSet removed = new BitSet();
        JSONArray omitted = session.optJSONArray("omitted");
        for (int i = 0; omitted != null && i < omitted.length(); i++) {
            int number = omitted.optInt(i);
            if (number > 0) removed.set(number);
        }
        List<Integer> visible = new ArrayList<>();
        for (int number = 1; number <= session.optInt("total"); number++)
            if (!removed.get(number)) visible.add(number);
        return visible;
    }

    /**
     * Kept between redraws so the scroll position of the previous list can be read back.
     */
    private ListView tiles;
    /**
     * Session whose tiles the list shows; scroll is restored only when the same session is drawn
     * again.
     */
    private String tileSession = "";

    private void showTiles(JSONObject session, JSONArray takes, int total)
            throws JSONException {
        // Keep the scroll position when the same session is shown again.
        int keptIndex = 0, keptTop = 0;
        if (tiles != null && tileSession.equals(sessionId)) {
            keptIndex = tiles.getFirstVisiblePosition();
            if (tiles.getChildCount() > 0) keptTop = tiles.getChildAt(0).getTop();
        }
        tileSession = sessionId;
        final List<Integer> numbers = sentenceNumbers(session);
        // Indexed by sentence number 1..total; takes outside that range are skipped, and a later
        // take with the same n replaces an earlier one.
        JSONObject[] byNumber = new JSONObject[total + 1];
        for (int i = 0; i < takes.length(); i++) {
            JSONObject take = takes.getJSONObject(i);
            int n = take.getInt("n");
            if (n > 0 && n <= total) byNumber[n] = take;
        }
        JSONArray saved = session.optJSONArray("savedNumbers");
        // Marks numbers listed in savedNumbers; out-of-range entries are skipped.
        final boolean[] onPhone = new boolean[total + 1];
        if (saved != null) for (int i = 0; i < saved.length(); i++) {
            int n = saved.optInt(i);
            if (n > 0 && n <= total) onPhone[n] = true;
        }
        // Without a list of saved numbers, progress beyond the uploaded takes means
        // recordings exist that have not arrived yet.
        final boolean legacy = saved == null && session.optInt("progress") > takes.length();
        final int reading = session.optInt("reading");
        // The live sentence is used only when "seen" is under 60 seconds old, so an old "reading"
        // value never shows the recording mark.
        int liveReading = System.currentTimeMillis() - session.optLong("seen") < 60_000 ? reading : 0;

        // Replace the scroll view with a list of tile rows that has the page body as header.
        ScrollView old = (ScrollView) body.getParent();
        LinearLayout screen = (LinearLayout) old.getParent();
        // The body is detached from its ScrollView, and that from the screen, so the body can
        // become the ListView header; isSelectable false keeps the header from reacting to taps.
        old.removeView(body);
        screen.removeView(old);
        tiles = new ListView(this);
        tiles.setDivider(null);
        tiles.addHeaderView(body, null, false);
        // Five columns from 360 dp of screen width, four below that.
        int columns = getResources().getConfiguration().screenWidthDp >= 360 ? 5 : 4;
        tiles.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                // Rows are a ceiling division: 23 numbers in 5 columns give (23 + 4) / 5 = 5 rows,
                // the last holding 3 tiles.
                return (numbers.size() + columns - 1) / columns;
            }

            @Override public Object getItem(int row) { return row; }

            @Override public long getItemId(int row) { return row; }

            @Override public View getView(int row, View reused, ViewGroup parent) {
                LinearLayout line = (LinearLayout) reused;
                // A new row gets its buttons once; a recycled row already holds columns buttons
                // and is only rebound below.
                if (line == null) {
                    line = new LinearLayout(ModeratorActivity.this);
                    line.setPadding(dp(10), 0, dp(10), dp(5));
                    for (int column = 0; column < columns; column++) {
                        Button tile = button("", false, () -> { });
                        tile.setPadding(dp(1), 0, dp(1), 0);
                        tile.setTextSize(14);
                        tile.setMinWidth(0);
                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                0, dp(58), 1);
                        layout.setMargins(dp(2), 0, dp(2), 0);
                        line.addView(tile, layout);
                    }
                }
                for (int column = 0; column < columns; column++) {
                    int position = row * columns + column;
                    Button tile = (Button) line.getChildAt(column);
                    // Positions past the end are made INVISIBLE rather than GONE, so the weighted
                    // tiles before them keep their column width.
                    if (position >= numbers.size()) { tile.setVisibility(View.INVISIBLE); continue; }
                    final int n = numbers.get(position);
                    tile.setVisibility(View.VISIBLE);
                    JSONObject take = byNumber[n];
                    String review = take == null ? "" : take.optString("review");
                    String mark, accessibility;
                    // Mark precedence: rerecord requested, replacement pending, uploaded take,
                    // sentence being recorded now, saved on the phone or legacy progress, else
                    // unrecorded. Any review value uses warning colors, and an uploaded take uses
                    // the accent colors.
                    if ("redo".equals(review)) {
                        mark = "↻"; accessibility = t("Rerecord requested", "Repetición solicitada");
                    } else if ("pending".equals(review)) {
                        mark = "?"; accessibility = t("Review replacement", "Revisar nueva toma");
                    } else if (take != null) {
                        mark = "▶"; accessibility = t("Listen and inspect", "Escuchar y revisar");
                    } else if (n == liveReading) {
                        mark = "●"; accessibility = t("Recording now", "Grabando ahora");
                    } else if (onPhone[n] || legacy) {
                        mark = "…"; accessibility = t("Audio not yet available", "Audio aún no disponible");
                    } else {
                        mark = "—"; accessibility = t("Not recorded", "Sin grabar");
                    }
                    tile.setText(n + "\n" + mark);
                    tile.setTextColor(!review.isEmpty() ? colors.warningInk
                            : take != null ? colors.accent : colors.muted);
                    tile.setBackground(shape(!review.isEmpty() ? colors.warningBg
                            : take != null ? colors.pale : colors.surface));
                    String label = accessibility, title = t("Sentence ", "Frase ") + n;
                    tile.setContentDescription(title + " · " + label);
                    // The listener is replaced on each bind; tiles with a take open the inspector,
                    // the others show an alert naming their state.
                    tile.setOnClickListener(view -> {
                        if (take != null) inspect(take);
                        else alert(title, label);
                    });
                }
                return line;
            }
        });
        // Zero height with weight 1 lets the list fill the space left on the screen.
        screen.addView(tiles, new LinearLayout.LayoutParams(-1, 0, 1));
        // Restores the position captured at the top, or the first row for a different session.
        tiles.setSelectionFromTop(keptIndex, keptTop);
    }
    private void inspect(JSONObject take) { inspect(take, false, false); }

    /**
     * Opens the picture or the take screen with request code 51, passing the session base path and
     * the take's number, version, sentence, review and reason.
     */
    void inspect(JSONObject take, boolean picture, boolean spectrum) {
        startActivityForResult(new Intent(this, picture ? ModeratorPictureActivity.class
                : ModeratorTakeActivity.class)
                .putExtra("picture_spectrum", spectrum)
                .putExtra("base", api())
                .putExtra("number", take.optInt("n")).putExtra("version", take.optString("v"))
                .putExtra("sentence", take.optString("sentence"))
                .putExtra("review", take.optString("review"))
                .putExtra("reason", take.optString("reason")), 51);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // On return from an inspector inside a session, any in-flight job is abandoned so that
        // occupied cannot block the detail reload.
        if (request == 51 && !sessionId.isEmpty()) navigate(sessionId);
    }
    /**
     * Accepts whole numbers from −24 to +36; a reply to the gain post is rendered by detail.
     * Example: "-6" is posted, while "40" or "abc" both lead to the range alert.
     */
    private void gainDialog(int current) {
        EditText value = new EditText(this);
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        value.setText(String.valueOf(current));
        value.selectAll();
        new AlertDialog.Builder(this).setTitle(t("Gain (−24 to +36 dB)", "Volumen (−24 a +36 dB)"))
                .setView(value).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t("Apply between takes", "Aplicar entre tomas"), (dialog, which) -> {
                    try {
                        int gain = Integer.parseInt(value.getText().toString());
                        // Out-of-range values are thrown so that they share the catch used for
                        // unparsable text.
                        if (gain < RecordingGain.MIN_DB || gain > RecordingGain.MAX_DB) throw new NumberFormatException();
                        String path = api() + "gain";
                        work(() -> ReviewCloud.post(path, token, ReviewCloud.data("gain", gain)),
                                this::detail, true);
                    } catch (NumberFormatException invalid) {
                        alert(t("Gain", "Aumento"), "−24 to +36 dB");
                    }
                }).show();
    }
    /**
     * Job runs on the worker; Done runs back through post, only if the generation still matches.
     */
    interface Job { JSONObject run() throws Exception; }
    interface Done { void accept(JSONObject response) throws Exception; }
}
