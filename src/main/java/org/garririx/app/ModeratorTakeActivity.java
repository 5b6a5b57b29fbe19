/*
 * Shows one moderator-side recording of a numbered sentence as a zoomable waveform or spectrum
 * graph, plays it, previews filtered versions, exports either version as a WAV and sends an
 * approve or rerecord decision. onCreate validates the intent extras and the stored moderator
 * token, then load() downloads and decodes the audio on the worker and hands it to screen() on the
 * UI thread, which rebuilds the whole page. Gestures and buttons change the time and frequency
 * viewports and call queueDraw(), which batches them into one redraw(). The field data always
 * points at either originalData or filteredData, and play()/pause() create and release a
 * MediaPlayer over that waveform's playback file.
 */
package org.garririx.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Also serves as the GraphFullscreen host, so the fullscreen view drives mode, zoom, fit and
 * transport through the overrides below.
 */
public class ModeratorTakeActivity extends StudioActivity implements GraphFullscreen.Host {
  /**
   * Request codes for the create-document picker, so onActivityResult knows which file to copy.
   */
  private static final int ORIGINAL = 81;
  private static final int FILTERED = 82;
  /**
   * The waveform currently drawn and played, always one of the two fields below and never closed
   * through this field; onDestroy closes those two.
   */
  private PlaybackWaveform data;
  private PlaybackWaveform originalData;
  private PlaybackWaveform filteredData;
  private final WaveformViewport time = new WaveformViewport();
  private final FrequencyViewport frequency = new FrequencyViewport();
  private final SpectrumRenderer renderer = new SpectrumRenderer();
  private String path, version, reason, review;
  /**
   * position is the playback position in milliseconds, channel is 0 or 1, and only stereo audio
   * can switch it.
   */
  private int number, channel, position;
  private String sentence;
  private File wav;
  private File filtered;
  private ReviewFilter settings;
  private WaveformView graph;
  private TextView clock;
  private AudioManager audio;
  private MediaPlayer player;
  /**
   * prepared turns true only in the player's prepared callback, resumed follows onResume/onPause,
   * and reviewBusy blocks a second decision while one is being sent.
   */
  private boolean drawPending, prepared, resumed, spectral, reviewBusy;
  private boolean filterJobStarted;
  private Button wave, spectrum, transport;
  private GraphFullscreen full;

  /**
   * Returns false here, so the full screen is built; when true, screen() shows only the graph and
   * a filter button, and the spectrum choice comes from the intent extra instead of the saved
   * setting.
   */
  boolean picture() { return false; }
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    path = getIntent().getStringExtra("base"); version = getIntent().getStringExtra("version");
    number = getIntent().getIntExtra("number", 0); sentence = getIntent().getStringExtra("sentence");
    review = getIntent().getStringExtra("review"); reason = getIntent().getStringExtra("reason");
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Without base, version, a positive number and a non-empty token there is nothing to fetch or
    // authorize, so the activity closes at once.
    if (path == null || version == null || number <= 0 || ReviewCloud.prefs(this).getString("moderator_token", "").isEmpty()) {
      finish(); return;
    }
    spectral = picture() ? getIntent().getBooleanExtra("picture_spectrum", false) :
      getSharedPreferences("settings", MODE_PRIVATE).getBoolean("moderator_spectrum", false);
    load();
  }
  /**
   * Downloads the take into the given file with the stored token; it runs on the worker thread
   * from load().
   */
  protected void fetch(File output) throws IOException {
    ModeratorAudioCache.open(ModeratorAudioCache.url(path, number, version),
      ReviewCloud.prefs(this).getString("moderator_token", ""), output);
  }

  private void load() {
    page(t("Sentence ", "Frase ") + number);
    if (!picture()) add(body, text(sentence, 18, true));
    add(body, text(t("Opening recording…", "Abriendo grabación…"), 15, false));
    // The download and decoding run off the UI thread; every view or field change is posted back.
    worker.execute(() -> {
      File file = null; PlaybackWaveform waveform = null;
      try {
        file = File.createTempFile("moderator-take-", ".wav", getCacheDir());
        fetch(file);
        waveform = PlaybackWaveform.read(file);
        waveform.preparePreview(getCacheDir());
        File ready = file; PlaybackWaveform decoded = waveform;
        ui.post(() -> {
          // If the activity is closing, no field will own the decoded waveform or temp file, so
          // they are released here.
          if (isDestroyed() || isFinishing()) { decoded.close(); ready.delete(); return; }
          wav = ready; originalData = decoded; data = decoded;
          time.setFormat(data.format); time.update(data.size(), false); fit();
          frequency.setRate(data.rate()); screen();
          // open_filters is set by the picture-mode filter button, which relaunches this screen to
          // open the filter dialog instead of starting playback.
          if (getIntent().getBooleanExtra("open_filters", false)) editFilters();
          else if (resumed) play();
        });
      } catch (Exception problem) {
        // Releases the partial work before showing the error; Try again calls load() again, which
        // creates a new temp file.
        if (waveform != null) waveform.close(); if (file != null) file.delete();
        post(() -> { page(t("Recording unavailable", "Grabación no disponible")); add(body,
          text(problem.getMessage() == null ? t("Could not open the recording.",
            "No se pudo abrir la grabación.") : problem.getMessage(), 16, false));
          action(body, t("Try again", "Reintentar"), true, this::load); });
      }
    });
  }

  /**
   * Clears and rebuilds the whole page, so it is rerun whenever data switches between original and
   * filtered or a filter job fails.
   */
  private void screen() {
    page(t("Sentence ", "Frase ") + number);
    if (!picture()) {
      add(body, text(sentence, 19, true));
      gap(body, 8);
      if (reason != null && !reason.isEmpty()) add(body, text(reason, 15, false));
      LinearLayout modes = new LinearLayout(this);
      add(body, modes);
      wave = button(t("Waveform", "Onda"), !spectral, () -> mode(false));
      spectrum = button(t("Spectrum", "Espectro"), spectral, () -> mode(true));
      for (Button item : new Button[] { wave, spectrum })
        modes.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }
    graph = new WaveformView(this); graph.setFormat(data.format); graph.setInteractive(true);
    graph.setLabels(t("Sample amplitude", "Amplitud de muestra"), t("seconds", "segundos"));
    graph.setSpectralLabels(t("Frequency (Hz)", "Frecuencia (Hz)"),
      t("Preparing spectrum…", "Preparando espectro…"), t("Spectrum unavailable", "Espectro no disponible"));
    graph.setContentDescription(t("Recording graph", "Gráfico de la grabación"));
    graph.setInteraction(new WaveformView.Interaction() {
      @Override public void seek(double viewportFraction) {
        // Turns a tap at a fraction of the visible width into a sample and then into milliseconds,
        // e.g. start 48000, span 96000, fraction 0.5 gives sample 96000, which at 48000 Hz is 2000
        // ms; the long cast keeps target*1000 from overflowing int on long takes.
        int target = time.start() + (int) (time.span() * viewportFraction);
        position = (int) ((long) target * 1000 / data.rate());
        if (prepared) player.seekTo(position); cursor();
      }
      @Override public void pan(double fraction) { time.pan(time.span() * fraction); queueDraw(); }
      @Override public void panFrequency(double fraction) { frequency.pan(fraction); queueDraw(); }
      @Override public void frequencyAnchor(double fraction) { frequency.anchor = fraction; }
      @Override public void zoom(double time, double value, double anchor) {
        ModeratorTakeActivity.this.time.zoomTime(time, anchor);
        if (spectral) frequency.zoom(value); else ModeratorTakeActivity.this.time.zoomAmplitude(value);
        queueDraw();
      }
      @Override public void reset() { fit(); queueDraw(); }
    });
    body.addView(graph, picture() ? new LinearLayout.LayoutParams(-1, 0, 1f) :
      new LinearLayout.LayoutParams(-1, dp(245f)));
    // Redraws only when the size really changes, because the render width and height come from the
    // view size.
    graph.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) queueDraw();
    });
    if (picture()) {
      action(body, t("Audio filters", "Filtros de audio"), false, () -> {
        // Picture mode reopens this activity with the same extras plus open_filters and closes
        // itself.
        Intent next = new Intent(getIntent()).setClass(this, ModeratorTakeActivity.class);
        next.putExtra("open_filters", true);
        startActivity(next); finish();
      });
      redraw(); return;
    }
    clock = text("", 14, false); add(body, clock);
    transport = button(transport(), true, this::transportClick); add(body, transport);
    action(body, I18n.text(this, "Open landscape full screen"), false, () -> {
      if (full != null) return;
      full = new GraphFullscreen(this, graph, this, () -> { full = null;
        graph.reserveCloseButton(false); queueDraw(); });
      full.show();
    });
    if (data.format.channels == 2) action(body, t("Switch left / right channel", "Cambiar canal izquierdo / derecho"), false,
      () -> { channel = 1 - channel; renderer.cancel(); graph.clearSpectrum(); redraw(); });
    action(body, t("Audio filters", "Filtros de audio"), false, this::editFilters);
    if (filtered != null) {
      // Compared by identity, since data is set to one of the two waveform objects.
      boolean showingFiltered = data == filteredData;
      add(body, text(t(showingFiltered ? "Filtered preview" : "Original recording",
        showingFiltered ? "Audio filtrado" : "Grabación original"), 16, true));
      action(body, t(showingFiltered ? "Listen to original" : "Listen to filtered",
        showingFiltered ? "Escuchar original" : "Escuchar filtrado"), false,
        () -> showAudio(showingFiltered ? originalData : filteredData));
      action(body, t("Save filtered WAV", "Guardar WAV filtrado"), false, () -> saveDocument(FILTERED));
      action(body, t("Save original WAV", "Guardar WAV original"), false, () -> saveDocument(ORIGINAL));
    }
    action(body, t("Request rerecording", "Pedir repetición"), false, this::request);
    if ("pending".equals(review)) action(body, t("Approve replacement", "Aprobar nueva toma"), false,
      () -> decision("approve", ""));
    mode(spectral);
  }

  /**
   * Playback stops first; the current settings seed the dialog and the chosen filter goes to
   * renderFiltered.
   */
  private void editFilters() { pause(); FilterDialog.show(this, data.rate(), settings, this::renderFiltered); }

  /**
   * Both waveforms stay open, so switching back and forth needs no new decode.
   */
  private void showAudio(PlaybackWaveform next) { pause(); renderer.cancel(); data = next; screen(); if (resumed) play(); }

  private void renderFiltered(ReviewFilter next) {
    filterJobStarted = true;
    // Always renders from the original download, so a new filter replaces the old one instead of
    // stacking on top of it.
    File source = wav; page(t("Preparing filtered audio…", "Preparando audio filtrado…"));
    add(body, new android.widget.ProgressBar(this));
    worker.execute(() -> {
      File output = null; PlaybackWaveform rendered = null;
      try {
        output = File.createTempFile("moderator-filter-", ".wav", getCacheDir());
        next.render(source, output);
        rendered = PlaybackWaveform.read(output);
        rendered.preparePreview(getCacheDir());
        File ready = output; PlaybackWaveform waveform = rendered;
        ui.post(() -> { if (isFinishing() || isDestroyed()) { waveform.close(); ready.delete(); return; }
          // The previous filtered file and waveform are released only after the new one has
          // succeeded.
          if (filteredData != null) filteredData.close(); if (filtered != null) filtered.delete();
          filtered = ready; filteredData = waveform; settings = next; showAudio(waveform); });
      } catch (Exception problem) {
        if (rendered != null) rendered.close(); if (output != null) output.delete();
        // data is unchanged on failure, so screen() restores the previous view before the error is
        // shown.
        post(() -> { screen(); failure(problem); });
      }
    });
  }

  private void saveDocument(int request) {
    String suffix = request == FILTERED ? "-filtered.wav" : ".wav";
    // The suggested name is the sentence number plus a suffix, e.g. 12-filtered.wav for the
    // filtered copy of sentence 12.
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType("audio/wav").putExtra(Intent.EXTRA_TITLE, number + suffix), request);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, a cancelled picker and a result with no target URI.
    if ((request != FILTERED && request != ORIGINAL) || result != RESULT_OK
        || data == null || data.getData() == null) return;
    // filtered can still be null here when no filter has been rendered.
    File source = request == FILTERED ? filtered : wav; Uri destination = data.getData();
    if (source == null) { alert(t("Export unavailable", "Exportación no disponible"),
      t("Open the recording and export again.", "Abre la grabación y vuelve a exportar.")); return; }
    worker.execute(() -> {
      try {
        try (InputStream in = new java.io.FileInputStream(source); OutputStream out =
          getContentResolver().openOutputStream(destination, "wt")) {
          // A null stream is turned into an exception so it reaches the same failure path as other
          // I/O errors.
          if (out == null) throw new IOException("WAV");
          byte[] buffer = new byte[32768]; int count;
          while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
        post(() -> android.widget.Toast.makeText(this, t("WAV saved", "WAV guardado"),
          android.widget.Toast.LENGTH_SHORT).show());
      } catch (Exception problem) { post(() -> failure(problem)); }
    });
  }

  private void request() {
    EditText input = new EditText(this); input.setHint(t("Reason (optional)", "Motivo (opcional)"));
    new AlertDialog.Builder(this).setTitle(t("Request rerecording", "Pedir repetición")).setView(input)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(t("Send request", "Enviar solicitud"), (dialog, value) -> {
        String why = input.getText().toString().trim();
        // An empty reason is replaced by a default request text before sending.
        if (why.isEmpty()) why = t("Please rerecord this sentence.", "Vuelve a grabar esta frase.");
        decision("flag", why);
      }).show();
  }

  /**
   * Posts to path + state + "/" + number, e.g. state flag and number 7 give path + "flag/7", with
   * the version and reason as data. On success it finishes with RESULT_OK; the busy flag is reset
   * only on failure.
   */
  private void decision(String state, String reason) {
    if (reviewBusy) return;
    reviewBusy = true;
    worker.execute(() -> {
      try {
        ReviewCloud.post(path + state + "/" + number, ReviewCloud.prefs(this).getString(
          "moderator_token", ""), ReviewCloud.data("v", version, "reason", reason));
        post(() -> { setResult(RESULT_OK); finish(); });
      } catch (Exception problem) {
        post(() -> { reviewBusy = false; failure(problem); });
      }
    });
  }

  /**
   * Gestures can fire many times per frame; this schedules at most one redraw per 16 ms window.
   */
  private void queueDraw() { if (!drawPending) {
    drawPending = true; ui.postDelayed(draw, 16); } }

  @Override public boolean spectral() { return spectral; }

  /**
   * Saves the choice, cancels any spectrum being rendered for the old mode and restyles the two
   * mode buttons before redrawing.
   */
  @Override public void mode(boolean value) {
    spectral = value; getSharedPreferences("settings", MODE_PRIVATE).edit()
      .putBoolean("moderator_spectrum", value).apply(); renderer.cancel();
    for (Button item : new Button[] { wave, spectrum }) { boolean on = item == (value ? spectrum : wave);
      item.setSelected(on); item.setTextColor(on ? colors.onAccent : colors.accent);
      item.setBackground(shape(on ? colors.accent : colors.surface)); }
    redraw();
  }
  @Override public void fit() { time.reset(); frequency.reset(); }
  @Override public void zoom(boolean horizontal, double factor) {
    // Buttons zoom time around the centre of the view; vertical zoom affects frequency in spectrum
    // mode and amplitude otherwise.
    if (horizontal) time.zoomTime(factor, .5);
    else if (spectral) frequency.zoom(factor); else time.zoomAmplitude(factor);
  }

  @Override public void redraw() {
    if (data == null || graph == null) return;
    // The render width is the view width less a 75 dp margin, never below 100 pixels.
    graph.setSpectral(spectral); int width = Math.max(100, graph.getWidth() - dp(75f));
    if (spectral) {
      graph.spectrumViewport(time.start(), time.end(), frequency.low, frequency.high());
      renderer.request(data.channel(channel), true, time.start(), time.end(), frequency,
        width, Math.max(100, graph.getHeight() - dp(60f)), frame -> {
          // The frame arrives later, so it is dropped if the activity was destroyed or the mode
          // changed meanwhile.
          if (data != null && spectral) { graph.showSpectrum(frame); cursor(); }
        });
    } else {
      MicTestAnalysis.Envelope envelope = data.envelope(time.start(), time.end(), width, channel);
      // The envelope peak is recorded in the viewport before drawing, and the graph is then drawn
      // with the viewport's amplitude.
      time.observePeak(envelope.peak); graph.show(envelope, time.amplitude);
    }
    cursor();
  }

  /**
   * Length in milliseconds, e.g. 144000 samples at 48000 Hz give 3000; the long cast avoids
   * overflow.
   */
  private int duration() { return (int) ((long) data.size() * 1000 / data.rate()); }
  private void cursor() {
    if (data == null) return; graph.setPlaybackSample((int) ((long) position * data.rate() / 1000));
    if (clock != null) clock.setText(String.format(Locale.ROOT, "%.2f / %.2f s",
      position / 1000.0, duration() / 1000.0) + (data.format.channels == 2 ? " · " +
      (channel == 0 ? "L" : "R") : ""));
  }
  @Override public String transport() {
    return I18n.text(this, prepared && player != null && player.isPlaying() ? "Pause" : "Play");
  }
  private void buttons() { if (transport != null) transport.setText(transport()); if (full != null) full.refresh(); }
  @Override public void transportClick() { if (prepared && player.isPlaying()) pause(); else play(); }

  private void play() {
    if (data == null || !resumed) return;
    if (audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      alert(t("Audio busy", "Audio ocupado"), t("Try again.", "Inténtalo de nuevo.")); return;
    }
    try {
      // Playback that ended leaves position at the duration, so the next play starts again from
      // zero.
      if (position >= duration()) position = 0;
      if (prepared) { player.seekTo(position); player.start(); ui.removeCallbacks(tick);
        ui.post(tick); buttons(); return; }
      // A player without prepared is still preparing, so no second player is created.
      if (player != null) return; player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      player.setDataSource(data.playbackFile().getPath());
      player.setOnPreparedListener(current -> {
        // pause() may have released this player before the async prepare finished, so stale
        // callbacks are ignored.
        if (player != current || !resumed) return;
        prepared = true; current.seekTo(position); current.start(); ui.post(tick); buttons(); });
      // pause() releases the player, and position is then set to the end so the cursor stays on
      // the last sample.
      player.setOnCompletionListener(current -> { if (player == current) { pause();
        position = duration(); cursor(); } });
      player.setOnErrorListener((current, what, extra) -> { if (player == current) { pause();
        failure(new IOException(t("Audio playback failed", "Error al reproducir el audio"))); }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true; }); player.prepareAsync();
    } catch (Exception problem) { pause(); failure(problem); }
  }
  private void pause() {
    ui.removeCallbacks(tick);
    // The position is read only from a prepared player; the player is released on every pause, and
    // play() builds a new one.
    if (player != null) { if (prepared) try { position = player.getCurrentPosition(); }
      catch (IllegalStateException ignored) { } player.release(); player = null; }
    prepared = false; if (audio != null) audio.abandonAudioFocus(focus); buttons();
  }
  @Override protected void onResume() { super.onResume(); resumed = true; }
  /**
   * Leaving the foreground always stops playback and drops audio focus.
   */
  @Override protected void onPause() { resumed = false; pause(); super.onPause(); }
  @Override protected void onDestroy() {
    if (full != null) full.dismiss();
    ui.removeCallbacks(draw); renderer.close();
    // Clearing data makes late spectrum frames and cursor updates do nothing.
    if (originalData != null) originalData.close(); if (filteredData != null) filteredData.close(); data = null;
    Runnable cleanup = () -> { if (wav != null) wav.delete(); if (filtered != null) filtered.delete(); };
    // A filter job may still be running on the worker, so delete the files after it.
    if (filterJobStarted) worker.execute(cleanup); else cleanup.run();
    super.onDestroy();
  }
  private final AudioManager.OnAudioFocusChangeListener focus = change -> {
    // Negative values are the focus loss kinds; pause is posted so it runs on the UI thread.
    if (change < 0) ui.post(this::pause); };
  /**
   * Moves the cursor every 50 ms while playing and stops rescheduling itself once playback stops.
   */
  private final Runnable tick = new Runnable() { @Override public void run() {
    if (player != null && prepared && player.isPlaying()) { position = player.getCurrentPosition();
      cursor(); ui.postDelayed(this, 50); } } };
  /**
   * The flag is cleared before drawing so a gesture during the redraw can schedule the next one.
   */
  private final Runnable draw = () -> { drawPending = false; redraw(); };
}
