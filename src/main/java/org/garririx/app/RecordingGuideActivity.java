/*
 * Shows the participant how to place the phone and how to read sentences, as three cards followed
 * by a continue button. When the screen closes, it records that the guide was seen.
 */
package org.garririx.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RecordingGuideActivity extends StudioActivity {
    static final String SEEN = "participant_guide_seen";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        page(t("Recording guide", "Guía de grabación"));
        LinearLayout place = card();
        place.setBackground(shape(colors.pale));
        add(place, text(t("Set the phone on the table", "Apoya el teléfono en la mesa"), 23, true));
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.recording_placement);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(220));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Marked as not important, so screen readers skip the picture and read the surrounding
        // text.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        gap(place, 8);
        // Full width, with the height taken from the image. adjustViewBounds keeps the aspect
        // ratio within the 220 dp cap.
        place.addView(image, new LinearLayout.LayoutParams(-1, -2));
        gap(place, 8);
        add(place, text(t("Start about 30 cm from the phone. If your voice is too soft, move a little closer.", "Coloca el teléfono a unos 30 cm de tu boca. Si tu voz se oye baja, acércate un poco."), 16, false));

        LinearLayout room = card();
        instruction(room, t("Choose a quiet room", "Busca una habitación silenciosa"), t("Choose a place where you hear no background noise. It must stay quiet for the whole session. If you hear noise, stop and rerecord that sentence once it’s quiet.", "Elige un lugar donde no oigas ningún ruido de fondo. Debe permanecer en silencio durante toda la sesión. Si oyes ruido, detente y repite la frase cuando vuelva el silencio."));
        gap(room, 12);
        instruction(room, t("Leave one second of silence at each end", "Deja un segundo de silencio al inicio y al final"), t("Tap Record. Stay quiet until “Start”. After you tap Stop, stay quiet until the recording is saved.", "Pulsa Grabar. Guarda silencio hasta «Comienza». Después de pulsar Detener, guarda silencio hasta que se guarde la grabación."));
        gap(room, 12);
        instruction(room, t("Read the whole sentence as written", "Lee la frase completa tal como está escrita"), t("Use your normal voice. Read every word in the box.", "Lee la frase completa, palabra por palabra, con tu voz normal."));
        // The sample sentence is fixed Spanish text that is not passed through t, so it appears
        // the same in both languages. The red border marks the box whose every word should be
        // read.
        TextView sentence = text("Esta mañana voy a caminar por el parque y después llamaré a mi familia.", 20, true);
        // The border is a 2 dp stroke in the danger color around a surface-colored fill.
        GradientDrawable border = shape(colors.surface); border.setStroke(dp(2), colors.danger);
        sentence.setBackground(border); sentence.setPadding(dp(14), dp(12), dp(14), dp(12));
        gap(room, 8); add(room, sentence);

        LinearLayout again = card();
        again.setBackground(shape(colors.warningBg));
        instruction(again, t("When to rerecord", "Cuándo volver a grabar"), t("If you cough, sneeze, yawn or hear another voice, a TV or a phone, rerecord the entire sentence. Noisy takes can be rejected.", "Si toses, estornudas, bostezas u oyes otra voz, la televisión o un teléfono, vuelve a grabar la frase entera. Una toma con ruido puede ser rechazada."));
        // The button sits in body rather than in a card, and it only finishes; finish writes the
        // seen flag.
        add(body, button(t("Continue to Text ID", "Continuar al ID de texto"), true, this::finish));
    }
    private void instruction(LinearLayout c, String title, String help) { add(c, text(title, 17, true)); gap(c, 3); add(c, text(help, 15, false)); }
    /**
     * Because the flag is written here, any path that ends in finish marks the guide as seen, not
     * only the button. The flag goes to the settings file, not the quiet recording preferences.
     */
    @Override public void finish() { getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean(SEEN, true).apply(); super.finish(); }
}
