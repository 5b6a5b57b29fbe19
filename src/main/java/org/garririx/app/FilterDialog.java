/*
 * Builds and shows a dialog for editing the seven numeric settings of a ReviewFilter, seeded from
 * the current filter or from defaults. The settings are shown as a scrolling form, and the edited
 * filter is handed to an Apply callback. The form fields, the values array and the ReviewFilter
 * constructor arguments all use the same index order: high-pass, low-pass, band low, band high,
 * level low, level high, reduction. Invalid input keeps the dialog open and shows an error under
 * the fields.
 */
package org.garririx.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Dialog that edits the review filters and previews them. */
final class FilterDialog {
  /**
   * Callback that receives the filter once it has been built and the dialog has been dismissed.
   */
  interface Apply {
    void preview(ReviewFilter filter);
  }

  static void show(StudioActivity activity, int sampleRate, ReviewFilter current, Apply apply) {
    // The defaults are 0 for both cutoffs (off), an 80–200 Hz band, a 150–300 peak-level window
    // and 6 dB reduction, in the same positions that the click handler later passes back.
    ReviewFilter base = current != null ? current
        : new ReviewFilter(sampleRate, 0, 0, 80, 200, 150, 300, 6);
    int[] values = new int[] {base.highPass, base.lowPass, base.bandLow, base.bandHigh,
        base.levelLow, base.levelHigh, base.reduction};
    ScrollView scroll = new ScrollView(activity);
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
    scroll.addView(form);
    activity.add(form, activity.text(activity.t("Gentle equalizer · 0 turns a filter off",
        "Ecualizador suave · 0 desactiva el filtro"), 16, true));
    String[] labels = {activity.t("High-pass cutoff (Hz)", "Corte pasaaltos (Hz)"),
        activity.t("Low-pass cutoff (Hz)", "Corte pasabajos (Hz)"),
        activity.t("From frequency (Hz)", "Frecuencia mínima (Hz)"),
        activity.t("To frequency (Hz)", "Frecuencia máxima (Hz)"),
        activity.t("From peak level", "Nivel de pico mínimo"),
        activity.t("To peak level", "Nivel de pico máximo"),
        activity.t("Reduction (dB, 0–60)", "Reducción (dB, 0–60)")};
    EditText[] fields = new EditText[labels.length];
    for (int i = 0; i < labels.length; i++) {
      // Index 2 is where the band fields begin, so the targeted-reduction heading and its
      // explanation are inserted just before them.
      if (i == 2) {
        activity.add(form, activity.text(
            activity.t("Targeted reduction", "Reducción selectiva"), 16, true));
        activity.add(form, activity.text(activity.t(
            "Reduce this band when its peak is between the two levels. Set reduction to 0 to turn it off.",
            "Reduce esta banda cuando su pico esté entre los dos niveles. Usa 0 dB para desactivarla."),
            14, false));
      }
      fields[i] = activity.field(form, labels[i], Integer.toString(values[i]),
          InputType.TYPE_CLASS_NUMBER);
    }
    TextView error = activity.text("", 15, true);
    activity.add(form, error);
    // The positive button gets a null listener here and its real listener after show(). Clicking
    // it therefore does not auto-dismiss the dialog, and the dialog can stay open on bad input.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(activity.t("Audio filters", "Filtros de audio"))
        .setView(scroll).setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(activity.t("Preview", "Escuchar"), null).create();
    dialog.show();
    // getButton only returns the button after show() has been called, so this must come after it.
    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setOnClickListener(ok -> {
      try {
        for (int i = 0; i < fields.length; i++) {
          // Integer.parseInt throws NumberFormatException on empty or non-numeric text. That
          // exception is an IllegalArgumentException, so the catch below handles it together with
          // any rejection from the ReviewFilter constructor.
          values[i] = Integer.parseInt(fields[i].getText().toString().trim());
        }
        ReviewFilter filter = new ReviewFilter(sampleRate, values[0], values[1],
            values[2], values[3], values[4], values[5], values[6]);
        dialog.dismiss();
        apply.preview(filter);
      } catch (IllegalArgumentException invalid) {
        // The cutoff limit is half the sample rate, so at 48000 Hz the message says cutoffs must
        // be below 24000 Hz.
        error.setText(activity.t("Check the ranges. Cutoffs below ",
            "Revisa los rangos. Cortes por debajo de ")
            + sampleRate / 2 + activity.t(" Hz, peaks 0–32768, reduction 0–60 dB. "
            + "Each minimum must be below its maximum.",
            " Hz, picos de 0 a 32768 y reducción de 0 a 60 dB. "
            + "Cada mínimo debe ser menor que su máximo."));
        // Posted so the scroll happens after the error text has been laid out, bringing the
        // message into view at the bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
      }
    });
  }
}
