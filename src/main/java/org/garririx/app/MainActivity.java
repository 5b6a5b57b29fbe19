package org.garririx.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;

/**
 * The participant's start screen: sends a saved moderator straight to ModeratorActivity, shows the
 * recording guide until it has been seen, creates a session for a bundled script from the
 * participant's details, and lists the sessions with their screens. A session opens on its
 * recording page: one sentence at a time through SessionMicrophone, with playback, warnings,
 * export, moderator review and repair requests.
 */
public class MainActivity extends StudioActivity {
    private static final int TREE = 1, SCRIPT = 2, SENTENCES = 3, MIC = 4;
    private SessionStore.Session session;
    private SessionMicrophone microphone;
    private MicrophoneCapture take;
    private MediaPlayer player;
    private TextView status;
    private EditText name, age, gender, textId;
    /** The sentence whose take was last listened to through; -1 after a new take. */
    private int heard = -1;
    /**
     * Redraws the shown sentence when its word check changes, unless a take is running. Only the
     * records are copied into the page's session, which the take and playback callbacks compare with.
     */
    private final AutomaticWordChecks.Listener checks = (sessionId, index) -> {
        SessionStore.Session shown = session;
        if (shown == null || take != null || !sessionId.equals(shown.id) || index != shown.index) return;
        worker.execute(() -> {
            try {
                SessionStore.Session latest = new SessionStore(this).metadata(sessionId);
                post(() -> { if (shown == session && take == null) { shown.records = latest.records; go(shown.index); } });
            } catch (Exception e) { post(() -> failure(e)); }
        });
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (ReviewCloud.prefs(this).getBoolean("moderator_mode", false)) {
            startActivity(new Intent(this, ModeratorActivity.class)); finish(); return;
        }
        if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean(RecordingGuideActivity.SEEN, false))
            startActivity(new Intent(this, RecordingGuideActivity.class));
        show();
    }

    private void show() {
        page(t("Speech recordings", "Grabaciones de voz"));
        LinearLayout details = card();
        add(details, text(t("New session", "Nueva sesión"), 18, true));
        name = field(details, t("Name", "Nombre"), "", InputType.TYPE_CLASS_TEXT);
        age = field(details, t("Age", "Edad"), "", InputType.TYPE_CLASS_NUMBER);
        gender = field(details, t("Gender (female or male)", "Género (female o male)"), "", InputType.TYPE_CLASS_TEXT);
        textId = field(details, t("Text ID", "ID de texto"), "", InputType.TYPE_CLASS_TEXT);
        try {
            JSONArray catalog = BundledScripts.catalog(this);
            for (int i = 0; i < catalog.length(); i++) {
                String id = catalog.getJSONObject(i).getString("id");
                action(details, t("Script ", "Guion ") + id, false, () -> textId.setText(id));
            }
        } catch (Exception e) { add(details, text(t("No bundled scripts", "No hay guiones incluidos"), 14, false)); }
        action(details, t("Start session", "Empezar sesión"), true, () -> {
            String id = textId.getText().toString(); String[] who = participant();
            worker.execute(() -> {
                try {
                    ScriptParser.Script script = BundledScripts.find(this, id);
                    if (script == null) throw new IllegalArgumentException(t("Unknown Text ID", "ID de texto desconocido"));
                    create(script, who);
                } catch (Exception e) { post(() -> failure(e)); }
            });
        });
        action(details, t("Import a script", "Importar un guion"), false, () -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"), SCRIPT));
        LinearLayout list = card();
        add(list, text(t("Sessions", "Sesiones"), 18, true));
        worker.execute(() -> {
            List<SessionStore.Session> sessions = new SessionStore(this).list();
            post(() -> {
                if (sessions.isEmpty()) add(list, text(t("No sessions yet", "Aún no hay sesiones"), 14, false));
                for (SessionStore.Session s : sessions) {
                    add(list, text(s.name + " · " + s.textId + " · " + s.count() + "/" + s.size(), 16, true));
                    action(list, t("Record", "Grabar"), true, () -> record(s.id, -1));
                    action(list, t("All sentences", "Todas las frases"), false, () -> sentences(s.id));
                    action(list, t("Share", "Compartir"), false, () -> open(SharingActivity.class, s.id));
                    android.widget.Button delete = button(t("Delete", "Eliminar"), false, () -> worker.execute(() -> {
                        try { new SessionStore(this).deleteLocal(s.id); post(this::show); } catch (Exception e) { post(() -> failure(e)); }
                    }));
                    delete.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_session_trash, 0, 0, 0);
                    add(list, delete);
                }
            });
        });
        LinearLayout tools = card();
        action(tools, t("Microphone test", "Prueba de micrófono"), false, () -> startActivity(new Intent(this, MicTestActivity.class)));
        action(tools, t("Quick microphone check", "Comprobación rápida del micrófono"), false,
            () -> startActivity(new Intent(this, QuickMicCheckActivity.class).putExtra("start_check", true)));
        action(tools, t("Daily Excel report", "Informe diario Excel"), false, () -> startActivity(new Intent(this, DailyExportActivity.class)));
        action(tools, t("Recording guide", "Guía de grabación"), false, () -> startActivity(new Intent(this, RecordingGuideActivity.class)));
        action(tools, t("Moderator", "Moderador"), false, () -> startActivity(new Intent(this, ModeratorActivity.class)));
        action(tools, t("Settings", "Ajustes"), false, this::settings);
        action(tools, t("Choose the output folder", "Elegir la carpeta de salida"), false,
            () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), TREE));
        action(tools, t("Save new sessions in Documents", "Guardar las sesiones nuevas en Documentos"), false, () -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit().putString(SessionStore.NEXT_ROOT, SessionStore.DOCUMENTS).apply();
            alert(t("Output folder", "Carpeta de salida"), t("Documents", "Documentos"));
        });
    }

    /** The settings that the app reads, each written with its readers' default; language and appearance re-create the screen. */
    private void settings() {
        page(t("Settings", "Ajustes"));
        action(body, t("Back", "Volver"), false, this::show);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        LinearLayout language = card();
        add(language, text(t("Language", "Idioma"), 18, true));
        for (int i = 0; i < I18n.CODES.length; i++) {
            String code = I18n.CODES[i];
            action(language, I18n.NAMES[i], code.equals(I18n.language(this)), () -> { prefs.edit().putString("language", code).apply(); recreate(); });
        }
        LinearLayout look = card();
        add(look, text(t("Appearance", "Apariencia"), 18, true));
        String[][] themes = {{"system", t("System", "Sistema")}, {"light", t("Light", "Claro")}, {"dark", t("Dark", "Oscuro")}};
        for (String[] theme : themes) action(look, theme[1], theme[0].equals(prefs.getString("theme", "system")),
            () -> { prefs.edit().putString("theme", theme[0]).apply(); recreate(); });
        LinearLayout warnings = card();
        add(warnings, text(t("Warnings", "Avisos"), 18, true));
        toggle(warnings, "warnings", true, t("All warnings", "Todos los avisos"));
        toggle(warnings, "warn_peak", true, t("Loud voice", "Voz fuerte"));
        toggle(warnings, "warn_plosive", true, t("Microphone pops", "Golpes de aire"));
        toggle(warnings, "warn_quiet", true, t("Soft voice", "Voz baja"));
        toggle(warnings, "warn_padding", true, t("Sound in the quiet ends", "Sonido en los silencios"));
        toggle(warnings, "warn_words", false, t("Word checks", "Comprobación de palabras"));
        toggle(warnings, "strict_padding", true, t("Strict quiet ends", "Silencios estrictos"));
        LinearLayout meter = card();
        add(meter, text(t("Level meter", "Medidor de nivel"), 18, true));
        toggle(meter, "meter_samples", true, t("Sample amplitudes", "Amplitudes de muestra"));
        toggle(meter, LevelMeter.TECHNICAL, false, t("Technical meter", "Medidor técnico"));
        LinearLayout wav = card();
        CaptureFormat format = CaptureFormat.selected(this);
        add(wav, text(t("WAV format", "Formato WAV"), 18, true));
        add(wav, text(format.label(this), 15, false));
        if (ProjectProfile.fixedAudioFormat(this)) return;
        for (int rate : CaptureFormat.RATES) action(wav, rate + " Hz", rate == format.rate,
            () -> format(rate, format.bits, format.channels, format.floating));
        for (int bits : new int[]{16, 24, 32}) action(wav, bits + "-bit", bits == format.bits,
            () -> format(format.rate, bits, format.channels, false));
        action(wav, t("Mono", "Mono"), format.channels == 1, () -> format(format.rate, format.bits, 1, format.floating));
        action(wav, t("Stereo", "Estéreo"), format.channels == 2, () -> format(format.rate, format.bits, 2, format.floating));
        if (format.bits == 32) action(wav, t("Float", "Float"), format.floating, () -> format(format.rate, 32, format.channels, !format.floating));
    }

    /** A switch of a setting, shown as on or off. */
    private void toggle(LinearLayout parent, String key, boolean fallback, String label) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean on = prefs.getBoolean(key, fallback);
        action(parent, label + ": " + (on ? t("On", "Sí") : t("Off", "No")), on, () -> { prefs.edit().putBoolean(key, !on).apply(); settings(); });
    }

    private void format(int rate, int bits, int channels, boolean floating) {
        new CaptureFormat(rate, bits, channels, floating).save(this);
        settings();
    }

    /** All sentences of a session, whose chosen sentence comes back as the SENTENCES result. */
    private void sentences(String id) {
        startActivityForResult(new Intent(this, AllSentencesActivity.class).putExtra("session_id", id), SENTENCES);
    }

    private void open(Class<?> screen, String id) { startActivity(new Intent(this, screen).putExtra("session_id", id)); }

    /** The name, age and gender as typed; read on the UI thread. */
    private String[] participant() {
        return new String[]{name.getText().toString(), age.getText().toString().trim(), gender.getText().toString().trim()};
    }

    /** Runs on the worker; asks first when sessions on this phone already use the same text. */
    private void create(ScriptParser.Script script, String[] who) throws Exception {
        List<SessionStore.Session> used = new SessionStore(this).findUsingText(script);
        Runnable start = () -> worker.execute(() -> {
            try {
                SessionStore.Session created = new SessionStore(this).create(script, who[0],
                    who[1].isEmpty() ? 0 : Integer.parseInt(who[1]), who[2], script.country, script.textId);
                post(() -> record(created.id, -1));
            } catch (Exception e) { post(() -> failure(e)); }
        });
        if (used.isEmpty()) { start.run(); return; }
        post(() -> new AlertDialog.Builder(this).setMessage(ScriptReuse.message(this, used, TimeZone.getDefault()))
            .setPositiveButton(t("Create", "Crear"), (d, w) -> start.run()).setNegativeButton(android.R.string.cancel, null).show());
    }

    /** Opens a session's recording page at the sentence given, or at its saved cursor for -1. */
    private void record(String id, int sentence) {
        worker.execute(() -> {
            try {
                SessionStore.Session loaded = new SessionStore(this).load(id);
                post(() -> { session = loaded; go(sentence < 0 ? loaded.index : sentence); });
            } catch (Exception e) { post(() -> failure(e)); }
        });
    }

    /** A take that must be recorded again keeps the participant on it. */
    private void go(int sentence) {
        int previous = session.index;
        session.index = ReviewFlags.allowedIndex(this, session, sentence);
        int i = session.index;
        String id = session.id;
        // Only a move is saved; a redraw of the same sentence leaves the stored position as it is.
        if (i != previous) worker.execute(() -> { try { new SessionStore(this).position(id, i); } catch (Exception e) { post(() -> failure(e)); } });
        page(session.name + " · " + session.textId);
        LinearLayout card = card();
        add(card, text((i + 1) + " / " + session.size(), 14, false));
        add(card, text(session.sentence(i), 22, true));
        status = text(session.saved(i) ? t("Saved", "Guardada") : t("Not recorded yet", "Aún sin grabar"), 15, false);
        add(card, status);
        String required = ReviewFlags.requiredMessage(this, session, i);
        org.json.JSONObject record = session.records.optJSONObject(String.valueOf(i + 1));
        String warnings = ReviewFlags.summary(this, record);
        if (!required.isEmpty() || !warnings.isEmpty()) add(card, text(required.isEmpty() ? warnings : required, 15, !required.isEmpty()));
        if ("error".equals(AutomaticWordChecks.state(this, record)))
            action(card, t("Retry", "Reintentar"), false, () -> AutomaticWordChecks.get(this).retry(id, i));
        List<String> suggestions = new java.util.ArrayList<>();
        for (ReviewFlags.Issue issue : ReviewFlags.issues(this, record, false)) if (!issue.definite) suggestions.add(issue.code);
        if (heard == i && !suggestions.isEmpty()) action(card, t("Keep this take", "Conservar esta toma"), false,
            () -> background(store -> store.reviewed(id, i, record, suggestions), t("Take kept", "Toma conservada")));
        action(card, t("Record", "Grabar"), true, this::start);
        action(card, t("Stop", "Detener"), false, () -> { if (take != null) take.stop(); });
        if (session.saved(i)) action(card, t("Listen", "Escuchar"), false, this::listen);
        action(card, t("Previous", "Anterior"), false, () -> go(session.neighbor(i, -1)));
        action(card, t("Next", "Siguiente"), false, () -> go(session.neighbor(i, 1)));
        LinearLayout more = card();
        action(more, t("All sentences", "Todas las frases"), false, () -> sentences(session.id));
        action(more, t("Share", "Compartir"), false, () -> open(SharingActivity.class, session.id));
        action(more, t("Quick microphone check", "Comprobación rápida del micrófono"), false, () -> startActivity(
            new Intent(this, QuickMicCheckActivity.class).putExtra("start_check", true).putExtra("session_id", session.id)));
        action(more, t("Save to the output folder", "Guardar en la carpeta de salida"), false, () -> background(store -> {
            SessionStore.Session copy = store.load(id);
            store.connect(copy, Uri.parse(copy.outputRoot));
            store.sync(copy);
        }, t("Saved to the output folder", "Guardado en la carpeta de salida")));
        action(more, t("Moderator review", "Revisión del moderador"), false, () -> review(false));
        action(more, t("Submit for review", "Enviar a revisión"), false, () -> review(true));
        EditText numbers = field(more, t("Sentences to record again", "Frases para volver a grabar"), "", InputType.TYPE_CLASS_TEXT);
        action(more, t("Request these again", "Pedir de nuevo"), false, () -> background(store ->
            store.requestRepairs(session.id, RepairRequest.parse(numbers.getText().toString(), session.size())),
            t("Requested", "Pedidas")));
        action(more, t("Share these replacements", "Compartir estos reemplazos"), false, () -> background(store -> {
            File zip = store.repairZip(session.id, RepairRequest.parse(numbers.getText().toString(), session.size()));
            post(() -> share(zip, "application/zip"));
        }, null));
        action(more, t("Back to sessions", "Volver a las sesiones"), false, () -> { leave(); session = null; show(); });
    }

    private interface Job { void run(SessionStore store) throws Exception; }

    /** Runs a session job on the worker, then reloads the page and shows done, if given. */
    private void background(Job job, String done) {
        status.setText(t("Working…", "Procesando…"));
        String id = session.id; int index = session.index;
        worker.execute(() -> {
            try {
                job.run(new SessionStore(this));
                SessionStore.Session loaded = new SessionStore(this).load(id);
                post(() -> { session = loaded; go(index); if (done != null) status.setText(done); });
            } catch (Exception e) { post(() -> { status.setText(""); failure(e); }); }
        });
    }

    private void review(boolean submit) {
        ReviewSync.enable(this, session.id);
        int reading = session.index + 1;
        background(store -> ReviewSync.sync(this, session.id, reading, submit),
            submit ? t("Submitted for review", "Enviado a revisión") : t("Synced for review", "Sincronizado para revisión"));
    }

    private void start() {
        if (take != null) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC); return;
        }
        stopPlayback();
        heard = -1;
        if (microphone == null || !microphone.isOpen()) microphone = new SessionMicrophone(this);
        SessionMicrophone mic = microphone;
        QuietRecording.enter(this);
        SessionStore.Session current = session; int index = session.index;
        File file = new File(getCacheDir(), "take-" + UUID.randomUUID() + ".wav");
        status.setText(t("Wait…", "Espera…"));
        take = microphone.begin(file, ReviewSync.gain(this, current.id), 120, null, new Recorder.Listener() {
            @Override public void onState(String state) {
                if (current == session) status.setText("speak".equals(state) ? t("Start", "Comienza")
                    : "tail".equals(state) ? t("Stay quiet…", "Guarda silencio…") : t("Wait…", "Espera…"));
            }
            @Override public void onLevel(double level, double peak, double seconds) { }
            @Override public void onComplete(File output, AudioQuality quality, String source) {
                take = null;
                worker.execute(() -> {
                    try {
                        SessionStore store = new SessionStore(MainActivity.this);
                        store.commit(current, index, output, quality, source);
                        AutomaticWordChecks.get(MainActivity.this).enqueueTake(current, index);
                        if (ReviewSync.enabled(MainActivity.this, current.id))
                            try { ReviewSync.sync(MainActivity.this, current.id, index + 1, false); } catch (Exception ignored) { }
                        post(() -> { if (current == session) go(index); });
                    } catch (Exception e) { post(() -> failure(e)); }
                });
            }
            @Override public void onError(String code) {
                take = null; file.delete(); SessionMicrophone.originalOf(file).delete();
                if (!"QUIET_PERIOD_NOISE".equals(code)) {
                    if (!"INTERRUPTED".equals(code)) alert(t("Recording failed", "La grabación falló"),
                        "FORMAT".equals(code) ? mic.format.unavailable(MainActivity.this) : explain(code));
                    if (current == session) go(index);
                    return;
                }
                worker.execute(() -> {
                    try { new SessionStore(MainActivity.this).rejectNoisyTake(current, index); post(() -> { if (current == session) go(index); }); }
                    catch (Exception e) { post(() -> failure(e)); }
                });
            }
        }, true, true, true);
    }

    private void listen() {
        stopPlayback();
        SessionStore.Session current = session; int index = session.index;
        worker.execute(() -> {
            try {
                PlaybackWaveform waveform = new SessionStore(this).participantPlayback(current, index, true);
                waveform.preparePreview(getCacheDir());
                post(() -> {
                    try {
                        player = new MediaPlayer();
                        player.setDataSource(waveform.playbackFile().getPath());
                        player.setOnCompletionListener(done -> { stopPlayback(); heard = index; if (current == session) go(index); });
                        player.setOnPreparedListener(MediaPlayer::start);
                        player.prepareAsync();
                    } catch (Exception e) { stopPlayback(); failure(e); }
                    finally { waveform.close(); }
                });
            } catch (Exception e) { post(() -> failure(e)); }
        });
    }

    private void stopPlayback() { if (player != null) { player.release(); player = null; } }

    /** Ends the take and releases the microphone and quiet mode when the recording page goes away. */
    private void leave() {
        stopPlayback();
        if (take != null) { take.cancel(); take = null; }
        SessionMicrophone closing = microphone; microphone = null;
        if (closing != null) {
            closing.close();
            worker.execute(() -> { try { closing.awaitClosed(2000); } catch (InterruptedException ignored) { } });
        }
        QuietRecording.leave(this);
    }

    @Override protected void onStart() { super.onStart(); AutomaticWordChecks.get(this).add(checks); }

    @Override protected void onStop() { AutomaticWordChecks.get(this).remove(checks); leave(); super.onStop(); }

    /** The short codes of SessionStore and SessionMicrophone as messages; other texts as they are. */
    private String explain(String code) {
        switch (String.valueOf(code)) {
            case "EXISTS": return t("This participant already has a session with this text.", "Este participante ya tiene una sesión con este texto.");
            case "SESSION_SPACE": return t("Not enough free space for a new session.", "No hay espacio suficiente para una sesión nueva.");
            case "SPACE": return t("Not enough free space on this phone.", "No hay espacio suficiente en este teléfono.");
            case "SESSION_CHECK": return t("The sessions on this phone could not be checked.", "No se pudieron revisar las sesiones de este teléfono.");
            case "MIC": return t("Microphone unavailable. Check permission, disconnect headsets and close other recording apps.",
                "Micrófono no disponible. Revisa el permiso, desconecta auriculares y cierra otras apps de grabación.");
            case "ROUTE": return t("The microphone changed during the take. Record it again.", "El micrófono cambió durante la toma. Vuelve a grabarla.");
            case "SAVE": return t("The take could not be saved. Record it again.", "No se pudo guardar la toma. Vuelve a grabarla.");
            default: return code;
        }
    }

    @Override void failure(Exception error) {
        String message = explain(error.getMessage());
        if (message == null || message.equals(error.getMessage())) super.failure(error);
        else alert(t("Something went wrong", "Algo salió mal"), message);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == MIC && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && session != null) start();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result != RESULT_OK || data == null) return;
        if (code == SENTENCES) { record(data.getStringExtra("session_id"), data.getIntExtra("sentence", 0)); return; }
        Uri uri = data.getData();
        if (uri == null) return;
        String[] who = participant();
        worker.execute(() -> {
            try {
                if (code == TREE) {
                    getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri root = new SessionStore(this).prepareRoot(uri);
                    getSharedPreferences("settings", MODE_PRIVATE).edit().putString(SessionStore.NEXT_ROOT, root.toString()).apply();
                    post(() -> alert(t("Output folder", "Carpeta de salida"), SessionStore.FOLDER));
                } else if (code == SCRIPT) {
                    String fileName = "script.txt";
                    try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) fileName = cursor.getString(0);
                    }
                    create(BundledScripts.parseImport(this, fileName, SessionStore.read(getContentResolver().openInputStream(uri))), who);
                }
            } catch (Exception e) { post(() -> failure(e)); }
        });
    }
}
