package org.garririx.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The landscape full-screen graph. show() moves the screen's graph view into a full-screen dialog
 * with mode, zoom, fit, transport and close buttons that act through the Host; closing puts the
 * graph back where it was, restores the orientation and runs onClose.
 */
final class GraphFullscreen {
    /** What the screen that owns the graph does for the full-screen buttons. */
    interface Host {
        void fit();
        void mode(boolean spectral);
        boolean spectral();
        /** time true zooms the time axis, false the amplitude or frequency axis. */
        void zoom(boolean time, double factor);
        void redraw();
        String transport();
        void transportClick();
        default boolean transportEnabled() { return true; }
    }

    private final Activity activity;
    private final WaveformView graph;
    private final Host host;
    private final Runnable onClose;
    private Dialog dialog;
    private ViewGroup parent;
    private int index, orientation;
    private ViewGroup.LayoutParams params;
    private Button wave, spectrum, transport;

    GraphFullscreen(Activity activity, WaveformView graph, Host host, Runnable onClose) {
        this.activity = activity; this.graph = graph; this.host = host; this.onClose = onClose;
    }

    private String t(String english, String spanish) { return I18n.t(activity, english, spanish); }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    void show() {
        if (dialog != null) return;
        parent = (ViewGroup) graph.getParent(); params = graph.getLayoutParams();
        index = parent == null ? -1 : parent.indexOfChild(graph);
        if (parent != null) parent.removeView(graph);
        orientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        graph.reserveCloseButton(true);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF101B18);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(graph, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        wave = button(row, t("Waveform", "Onda"), () -> host.mode(false));
        spectrum = button(row, t("Spectrum", "Espectro"), () -> host.mode(true));
        button(row, t("Time +", "Tiempo +"), () -> zoom(true, 2));
        button(row, t("Time −", "Tiempo −"), () -> zoom(true, .5));
        button(row, t("Scale +", "Escala +"), () -> zoom(false, 2));
        button(row, t("Scale −", "Escala −"), () -> zoom(false, .5));
        button(row, t("Fit", "Ajustar"), () -> { host.fit(); host.redraw(); });
        transport = button(row, "", () -> { host.transportClick(); refresh(); });
        column.addView(row, new LinearLayout.LayoutParams(-1, -2));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        Button close = new Button(activity);
        close.setText("✕");
        close.setContentDescription(t("Close full screen", "Cerrar pantalla completa"));
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> dismiss());
        root.addView(close, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> restore());
        dialog.show();
        refresh();
        graph.post(host::redraw);
    }

    private void zoom(boolean time, double factor) { host.zoom(time, factor); host.redraw(); }

    private Button button(LinearLayout row, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        row.addView(button, new LinearLayout.LayoutParams(-2, -2));
        return button;
    }

    /** Brings the transport and mode buttons up to date with the host. */
    void refresh() {
        if (dialog == null) return;
        String label = host.transport();
        transport.setText(label);
        transport.setVisibility(label.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        transport.setEnabled(host.transportEnabled());
        wave.setSelected(!host.spectral()); spectrum.setSelected(host.spectral());
        wave.setEnabled(host.spectral()); spectrum.setEnabled(!host.spectral());
    }

    void dismiss() { if (dialog != null) dialog.dismiss(); }

    private void restore() {
        if (dialog == null) return;
        dialog = null;
        ((ViewGroup) graph.getParent()).removeView(graph);
        if (parent != null) parent.addView(graph, Math.min(index, parent.getChildCount()), params);
        activity.setRequestedOrientation(orientation);
        onClose.run();
    }
}
