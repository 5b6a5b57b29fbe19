package org.garririx.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.List;
import org.json.JSONArray;

/**
 * The participant's start screen: sends a saved moderator straight to ModeratorActivity, shows the
 * recording guide until it has been seen, creates a session for a bundled script from the
 * participant's details, and lists the sessions with their screens.
 */
public class MainActivity extends StudioActivity {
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
        EditText name = field(details, t("Name", "Nombre"), "", InputType.TYPE_CLASS_TEXT);
        EditText age = field(details, t("Age", "Edad"), "", InputType.TYPE_CLASS_NUMBER);
        EditText gender = field(details, t("Gender", "Género"), "", InputType.TYPE_CLASS_TEXT);
        EditText textId = field(details, t("Text ID", "ID de texto"), "", InputType.TYPE_CLASS_TEXT);
        try {
            JSONArray catalog = BundledScripts.catalog(this);
            for (int i = 0; i < catalog.length(); i++) {
                String id = catalog.getJSONObject(i).getString("id");
                action(details, t("Script ", "Guion ") + id, false, () -> textId.setText(id));
            }
        } catch (Exception e) { add(details, text(t("No bundled scripts", "No hay guiones incluidos"), 14, false)); }
        action(details, t("Start session", "Empezar sesión"), true, () -> create(name.getText().toString(),
            age.getText().toString(), gender.getText().toString(), textId.getText().toString()));
        LinearLayout list = card();
        add(list, text(t("Sessions", "Sesiones"), 18, true));
        worker.execute(() -> {
            List<SessionStore.Session> sessions = new SessionStore(this).list();
            post(() -> {
                if (sessions.isEmpty()) add(list, text(t("No sessions yet", "Aún no hay sesiones"), 14, false));
                for (SessionStore.Session s : sessions) {
                    add(list, text(s.name + " · " + s.textId + " · " + s.count() + "/" + s.size(), 16, true));
                    action(list, t("All sentences", "Todas las frases"), false, () -> open(AllSentencesActivity.class, s.id));
                    action(list, t("Share", "Compartir"), false, () -> open(SharingActivity.class, s.id));
                    action(list, t("Delete", "Eliminar"), false, () -> worker.execute(() -> {
                        try { new SessionStore(this).deleteLocal(s.id); post(this::show); } catch (Exception e) { post(() -> failure(e)); }
                    }));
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
    }

    private void open(Class<?> screen, String id) { startActivity(new Intent(this, screen).putExtra("session_id", id)); }

    private void create(String name, String age, String gender, String textId) {
        worker.execute(() -> {
            try {
                ScriptParser.Script script = BundledScripts.find(this, textId);
                if (script == null) throw new IllegalArgumentException(t("Unknown Text ID", "ID de texto desconocido"));
                SessionStore.Session session = new SessionStore(this).create(script, name.trim(),
                    age.trim().isEmpty() ? 0 : Integer.parseInt(age.trim()), gender.trim(), script.country, script.textId);
                post(() -> { open(AllSentencesActivity.class, session.id); show(); });
            } catch (Exception e) { post(() -> failure(e)); }
        });
    }
}
