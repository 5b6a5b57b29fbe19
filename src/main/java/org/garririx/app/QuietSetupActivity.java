/*
 * Setup screen where the participant grants the two permissions quiet recording needs and turns
 * the mode on or off. The page is built in onResume, so coming back from an Android Settings
 * screen rebuilds it with current permission checkmarks. Any leftover quiet changes are restored
 * first.
 */
package org.garririx.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;

public final class QuietSetupActivity extends StudioActivity {
    @Override protected void onResume() {
        super.onResume();
        // Restoring before anything else puts back settings that an earlier session left changed.
        QuietRecording.restore(this);
        page(t("Quiet recording mode", "Modo de grabaci\u00f3n silenciosa"));
        LinearLayout c = card();
        add(c, text(t("Keep your phone quiet while recording", "Silencia el tel\u00e9fono mientras grabas"), 21, true));
        gap(c, 8);
        add(c, text(t("Allow these two controls in Android Settings, then return here. They apply between sentences too. Calls and alarms may be silenced. Leaving the recording screen restores your settings.", "Autoriza estos dos controles en los ajustes de Android y vuelve aqu\u00ed. Tambi\u00e9n funcionan entre frases. Es posible que se silencien las llamadas y las alarmas. Al salir de la grabaci\u00f3n, se restauran tus ajustes."), 15, false));
        boolean dnd = QuietRecording.dndAccess(this), write = QuietRecording.writeAccess(this);
        action(c, dnd ? t("✓ Do Not Disturb access", "✓ Acceso a No molestar") : t("Allow Do Not Disturb", "Permitir No molestar"), false, () -> open(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)));
        action(c, write ? t("✓ Modify system settings access", "✓ Permiso para modificar ajustes") : t("Allow touch sound and vibration control", "Permitir controlar el sonido y la vibración al tocar"), false, () -> open(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()))));
        add(c, text(t("If taps still vibrate, open Sound settings and turn off touch feedback on this phone.", "Si el teléfono aún vibra al tocarlo, abre los ajustes de sonido y desactiva la vibración al tocar."), 14, false));
        action(c, t("Sound settings", "Ajustes de sonido"), false, () -> open(new Intent(Settings.ACTION_SOUND_SETTINGS)));
        // Shown only when at least one permission is granted, since enter still applies whichever
        // controls it can. Clearing a deleted rule id first lets the next recording create a fresh
        // rule.
        if (dnd || write) action(body, t("Use quiet recording mode", "Usar el modo de grabación silenciosa"), true, () -> { QuietRecording.retryDeletedRule(this); QuietRecording.prefs(this).edit().putBoolean(QuietRecording.ENABLED, true).apply(); finish(); });
        // Either button writes the ENABLED flag and closes the screen. The label depends on
        // whether the mode is on now.
        action(body, QuietRecording.enabled(this) ? t("Turn off quiet recording mode", "Desactivar el modo de grabación silenciosa") : t("Continue without quiet mode", "Continuar sin el modo silencioso"), false, () -> { QuietRecording.prefs(this).edit().putBoolean(QuietRecording.ENABLED, false).apply(); finish(); });
    }

    /**
     * startActivity throws when the device has no screen for the requested settings action. A
     * dialog then tells the user what to search for.
     */
    private void open(Intent i) {
        try { startActivity(i); }
        catch (RuntimeException ex) { alert(t("Open Android Settings", "Abre los ajustes de Android"), t("Search Settings for Do Not Disturb access, Modify system settings, or Touch vibration.", "Busca en Ajustes «Acceso a No molestar», «Modificar ajustes del sistema» o «Vibración al tocar».")); }
    }
}
