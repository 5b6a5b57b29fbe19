/*
 * Runs a two-step microphone check: the user first stays quiet so the room noise can be measured,
 * then reads a fixed sentence so the voice level can be measured at the session's recording gain.
 * startMeasurement opens a capture into a temporary WAV file and feeds its samples to a
 * QuickMicAnalysis. The capture's listener calls tick for live meter updates and finishMeasurement
 * when it ends; finishMeasurement then runs evaluate and render. evaluate updates the shared
 * fields (step, quietPassed, passed, advice, report values) and may store a new gain through
 * ReviewSync, and render builds the screen from those fields. Pausing, destroying the activity or
 * losing audio focus cancels the capture and marks it interrupted.
 */
package org.garririx.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class QuickMicCheckActivity extends StudioActivity {
	/**
	 * Request code for the RECORD_AUDIO request, matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION = 51;

	LevelMeter lane;
	TextView number;
	TextView liveHint;
	Button primary;
	private LinearLayout reportCard;
	/**
	 * running lasts from startMeasurement until finishMeasurement. ending is set once a stop or
	 * cancel has been requested, which blocks a second stop and makes tick show "Finishing".
	 * interrupted makes finishMeasurement discard the result.
	 */
	boolean running;
	boolean foreground;
	boolean ending;
	boolean interrupted;
	/**
	 * Set from the capture's AudioQuality on completion; when true, the voice step cannot pass and
	 * no automatic gain change is made.
	 */
	private boolean inputAtRail;
	boolean quietPassed;
	boolean passed;
	/**
	 * Allows only one automatic gain change in the voice step until reset clears it.
	 */
	boolean confirmingGain;
	int step = 1;
	CaptureFormat format;
	MicrophoneCapture capture;
	AudioManager audio;
	QuickMicAnalysis measurement;

	/**
	 * Gain the current measurement was captured at; render shows a stored reading only while the
	 * session gain still equals it.
	 */
	int usedGain;
	/**
	 * Raw peak from the last passed room check, handed to the voice step's analysis; roomAt
	 * timestamps it for the ten-minute freshness rule in startMeasurement.
	 */
	double roomPeak;
	long roomAt;
	String advice = "";
	/**
	 * Report values are filled by evaluate in the voice step and drawn by render only while idle.
	 */
	private boolean hasReport;
	private long reportNoise;
	private long reportVoice;
	private int reportGain;
	private boolean reportPassed;
	static final String SENTENCE =
			"Esta mañana voy a caminar por el parque y después llamaré a mi familia.";

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		format = CaptureFormat.selected(this);
		render();
	}
	@Override protected void onStart() { super.onStart(); foreground = true; }
	/**
	 * Leaving the foreground cancels any running capture, so a check never continues in the
	 * background.
	 */
	@Override protected void onPause() { foreground = false; interrupt(); super.onPause(); }
	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		if (getIntent().getBooleanExtra("start_check", false)) {
			// The extra is removed so that later resumes do not start another check.
			getIntent().removeExtra("start_check");
			startMeasurement();
		}
	}
	@Override protected void onDestroy() { interrupt(); super.onDestroy(); }

	String sessionId() { return getIntent().getStringExtra("session_id"); }
	/**
	 * Per-session gain from ReviewSync, clamped by RecordingGain.
	 */
	int gain() { return RecordingGain.clampDb(ReviewSync.gain(this, sessionId())); }

	/**
	 * Returns to the room step and clears all results, but the stored gain and usedGain are kept.
	 */
	void reset() {
		confirmingGain = false;
		hasReport = false; step = 1; passed = false; quietPassed = false;
		roomPeak = 0; roomAt = 0; advice = ""; measurement = null; render();
	}

	void render() {
		page(t("Microphone check", "Comprobación del micrófono")
				+ SessionMicrophone.eqSuffix(true));
		boolean expert = LevelMeter.technical(this);

		LinearLayout card = card();
		String title = passed ? t("You're ready", "Todo listo")
				: step == 1 ? t("1 of 2 · Room noise", "1 de 2 · Ruido ambiente")
				: t("2 of 2 · Your voice", "2 de 2 · Tu voz");
		add(card, text(title, 23, true)); gap(card, 12);
		String guide = passed
				? t("Noise and voice levels passed. Keep the same position and room.",
				"El ruido y la voz cumplen los niveles. Mantén la misma posición y habitación.")
				: step == 1
				? t("Leave the phone on the table and stay quiet. The dot should stay between the marks.",
				"Deja el teléfono en la mesa y guarda silencio. El punto debe quedar entre las dos marcas.")
				: t("Read naturally. Let your strongest words reach the green band.",
				"Lee con tu voz normal. Intenta que tus palabras más fuertes lleguen a la franja verde.");
		add(card, text(guide, 16, false));
		if (step == 2 && !passed) {
			gap(card, 16);
			TextView sentence = text(SENTENCE, 22, true);
			add(card, sentence);
		}

		gap(card, 16);
		lane = new LevelMeter(this);
		lane.setCalibration(true);
		lane.guide(!expert, step == 1);
		lane.setFormat(format);
		card.addView(lane, new LinearLayout.LayoutParams(-1, dp(expert ? 36 : 54)));
		number = text("—", 17, false);
		if (expert) add(card, number);
		// A stored reading is redrawn only if it belongs to the step shown and the gain is
		// unchanged; after applyGain stores a new gain, the stale reading is left out.
		if (measurement != null && measurement.quiet == (step == 1)
				&& usedGain == gain()) {
			updateMeter(measurement.peak());
		}

		liveHint = text(advice, 21, true);
		liveHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		if (!advice.isEmpty()) {
			// && binds tighter than ||, so the pale background is used when passed, or when the
			// room passed on step 1; otherwise the warning background is used.
			liveHint.setBackground(shape(passed || quietPassed && step == 1 ? colors.pale : colors.warningBg));
			liveHint.setPadding(dp(12), dp(10), dp(12), dp(10));
		}
		gap(card, 8); add(card, liveHint);

		String buttonText;
		if (passed) buttonText = t("Continue to recording", "Continuar a grabar");
		else if (quietPassed && step == 1) buttonText = t("Next: check your voice", "Siguiente: comprueba tu voz");
		else if (step == 1) buttonText = t("Check room noise", "Comprobar ruido ambiente");
		else buttonText = t("Start voice check", "Iniciar prueba de voz");
		// The primary button has four roles: leave after a pass, finish reading, move on to the
		// voice step, or start a check.
		primary = button(buttonText, true, () -> {
			if (passed) {
				// The quiet-setup screen is offered only when a session id exists and the
				// preference flag is not yet set; the flag is stored first.
				if (sessionId() != null && !sessionId().isEmpty()
						&& !QuietRecording.prefs(this).getBoolean(QuietRecording.OFFERED, false)) {
					QuietRecording.prefs(this).edit()
							.putBoolean(QuietRecording.OFFERED, true).apply();
					startActivity(new Intent(this, QuietSetupActivity.class));
				}
				finish();
			}
			else if (running) {
				// While the voice check runs, taps are ignored before three seconds. The room step
				// stops on its own in tick.
				if (step == 2 && measurement.seconds() >= 3) stopMeasurement();
			}
			else if (quietPassed && step == 1) {
				step = 2; advice = ""; render();
			}
			else startMeasurement();
		});
		gap(card, 12);
		LinearLayout actions = new LinearLayout(this);
		add(card, actions);
		// Check again appears only after the room passes on step 1 while idle; with weights 1 and
		// 2 it takes a third of the row and primary takes two thirds.
		if (quietPassed && step == 1 && !running) {
			Button retry = button(t("Check again", "Repetir"), false, () -> {
				reset(); startMeasurement();
			});
			LinearLayout.LayoutParams third = new LinearLayout.LayoutParams(0, -2, 1);
			third.setMarginEnd(dp(8));
			actions.addView(retry, third);
		}
		actions.addView(primary, new LinearLayout.LayoutParams(0, -2, 2));

		// Cleared on every render so shareReport does nothing unless a report card is shown.
		reportCard = null;
		if (!running && hasReport) {
			reportCard = card();
			add(reportCard, text(t("ASR Recordings · Microphone check", "ASR Recordings · Prueba de micrófono")
					+ SessionMicrophone.eqSuffix(true), 19, true));
			gap(reportCard, 10);
			add(reportCard, text(t("Room noise peak: ", "Pico de ruido ambiente: ") + reportNoise
					+ (expert ? t(" samples", " muestras") : ""), 18, true));
			add(reportCard, text(t("Voice peak: ", "Pico de voz: ") + reportVoice
					+ (expert ? t(" samples", " muestras") : ""), 18, true));
			gap(reportCard, 8);
			if (expert) {
				add(reportCard, text(t("Tested gain: ", "Volumen utilizado: ")
						+ RecordingGain.label(reportGain) + " · "
						+ (reportPassed ? t("Ready to record", "Listo para grabar")
						: t("Retest recommended", "Se recomienda repetir la prueba")), 14, false));
			}
			// The share button goes into body, not reportCard, so it is not part of the captured
			// image.
			action(body, t("Screenshot and Share", "Capturar y compartir"), true,
					this::shareReport);
		}

		// Manual gain controls are shown only in technical mode, while idle and before a pass.
		if (expert && !running && !passed) {
			LinearLayout calibration = card();
			add(calibration, text(t("Recording volume", "Volumen de grabación")
					+ " · " + RecordingGain.label(gain()), 16, true));
			LinearLayout gainActions = new LinearLayout(this);
			Button lower = button(t("− Lower", "− Bajar"), false, () -> manualGain(-1));
			Button raise = button(t("+ Raise", "+ Subir"), false, () -> manualGain(1));
			gainActions.addView(lower, new LinearLayout.LayoutParams(0, -2, 1));
			gainActions.addView(raise, new LinearLayout.LayoutParams(0, -2, 1));
			add(calibration, gainActions);
			add(calibration, text(t("Raises your voice and background noise together.",
					"Aumenta la voz y el ruido de fondo a la vez."), 12, false));
		}
	}

	/**
	 * The card is drawn into a bitmap on the UI thread, over the background colour. The PNG is
	 * written on the worker thread. A card with zero width or height has not been laid out yet, so
	 * nothing is shared.
	 */
	private void shareReport() {
		if (reportCard == null || reportCard.getWidth() == 0 || reportCard.getHeight() == 0) return;
		final Bitmap bitmap = Bitmap.createBitmap(
				reportCard.getWidth(), reportCard.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(colors.bg);
		reportCard.draw(canvas);
		worker.execute(() -> {
			File image = new File(new File(getCacheDir(), "shares"),
					"mic-check-" + UUID.randomUUID() + ".png");
			try {
				File directory = image.getParentFile();
				// isDirectory is checked again after mkdirs, so a folder created at the same
				// moment is not treated as a failure.
				if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
					throw new IOException("Storage unavailable");
				}
				// Drop shared screenshots older than a week.
				File[] old = directory.listFiles((folder, name) ->
						name.startsWith("mic-check-") && name.endsWith(".png"));
				if (old != null) {
					for (File file : old) {
						// 7 × 24 × 60 × 60 × 1000 is 604,800,000 ms. Older mic-check PNGs are
						// deleted before the new one is written.
						if (file.lastModified() < System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L) {
							file.delete();
						}
					}
				}
				try (FileOutputStream writer = new FileOutputStream(image)) {
					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, writer)) {
						throw new IOException("Image unavailable");
					}
				}
				// Sharing goes back to the UI thread and is skipped if the activity has stopped in
				// the meantime.
				post(() -> {
					if (!stopped) {
						try {
							share(image, "image/png");
						} catch (ActivityNotFoundException missing) {
							failure(missing);
						}
					}
				});
			} catch (IOException reason) {
				// The partial image is removed. In every path, the finally block recycles the
				// bitmap only after compress has finished with it.
				image.delete();
				post(() -> failure(reason));
			} finally {
				bitmap.recycle();
			}
		});
	}

	/**
	 * For example, a gain of 3 with delta +1 stores 4, after clamping. reset discards the old
	 * reading, so the next check runs at the new gain.
	 */
	private void manualGain(int delta) {
		int next = RecordingGain.clampDb(gain() + delta);
		ReviewSync.setGain(this, sessionId(), next);
		reset();
	}
	/**
	 * Builds the capture used by startMeasurement; subclasses can override it to supply another
	 * MicrophoneCapture.
	 */
	protected MicrophoneCapture openCapture(File output, int gain,
			Recorder.SampleObserver observer, Recorder.Listener listener) {
		return new Recorder(this, output, gain, 20,
				observer, listener);
	}

	void startMeasurement() {
		// Needs an idle activity in the foreground. A permission request returns here, and
		// onRequestPermissionsResult starts the check again if access is granted, on the next
		// resume when the result arrives while paused.
		if (running || !foreground) return;
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
			return;
		}
		CaptureFormat current = CaptureFormat.selected(this);
		// The voice step needs a room pass from the last 600,000 ms (ten minutes) that used the
		// same capture format; otherwise the user is sent back to the room step.
		if (step == 2 && (!quietPassed
				|| System.currentTimeMillis() - roomAt > 10L * 60 * 1000 || !current.equals(format))) {
			reset();
			advice = t("Please check room noise again.",
					"Vuelve a comprobar el ruido ambiente.");
			render();
			return;
		}
		// Requires the normal audio mode (for example, not a call) and exclusive transient focus,
		// so other audio does not mix into the measurement.
		if (audio.getMode() != AudioManager.MODE_NORMAL
				|| audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			alert(t("Microphone unavailable", "Micrófono no disponible"),
					t("Close other audio apps and try again.",
							"Cierra otras apps de audio e inténtalo de nuevo."));
			return;
		}
		// usedGain is fixed here, so later gain changes do not alter how this run is evaluated.
		inputAtRail = false; hasReport = false; format = current; usedGain = gain();
		measurement = new QuickMicAnalysis(step == 1, format, roomPeak);
		running = true; ending = false; interrupted = false; advice = "";
		File temp = new File(getCacheDir(), "check-" + UUID.randomUUID() + ".wav");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Primary stays disabled until tick enables it in the voice step, after three seconds.
		render(); primary.setEnabled(false);
		// Any earlier pass flag for this session is cleared while it is retested.
		if (sessionId() != null && !sessionId().isEmpty()) {
			getSharedPreferences("settings", MODE_PRIVATE).edit()
					.remove("sound_check_v2_passed_" + sessionId()).apply();
		}
		// The callbacks hold this run's analysis even if measurement is later replaced.
		QuickMicAnalysis analysis = measurement;
		try { capture = openCapture(temp, usedGain, analysis, new Recorder.Listener() {
			@Override public void onState(String state) { if (state.equals("tail")) analysis.freeze(); }
			@Override public void onLevel(double level, double peak, double seconds) {
				if (running && !isDestroyed()) tick();
			}
			@Override public void onComplete(File file, AudioQuality quality, String source) {
				// Only the analysis matters, so the recorded file is deleted.
				file.delete();
				inputAtRail = quality != null && quality.inputNearRailDuringReading;
				finishMeasurement();
			}
			@Override public void onError(String error) {
				temp.delete(); interrupted = true; finishMeasurement();
			}
		}); }
		catch (RuntimeException failed) { temp.delete(); interrupted = true; finishMeasurement(); }
	}

	/**
	 * Both the recent and the overall peak are scaled with boosted for usedGain. In technical mode
	 * they are shown in dBFS relative to 32768, or as sample amplitude.
	 */
	private void updateMeter(double rawPeak) {
		double peak = QuickMicAnalysis.boosted(rawPeak, usedGain);
		double overall = QuickMicAnalysis.boosted(measurement.peak(), usedGain);
		if (LevelMeter.technical(this)) {
			lane.setLevel(AudioQuality.db(peak / 32768), AudioQuality.db(overall / 32768));
			number.setText(lane.usesSamples()
					? format.amplitude(overall) + t(" samples", " muestras")
					: String.format(Locale.ROOT, "%.1f dBFS", AudioQuality.db(overall / 32768)));
		} else lane.showReading(peak, overall);
	}

	private void tick() {
		double seconds = measurement.seconds();
		updateMeter(measurement.takeRecentPeak());
		if (ending) { liveHint.setText(t("Finishing…", "Terminando…")); return; }
		if (seconds < 1.0) liveHint.setText(t("Stay quiet · Getting ready", "Guarda silencio · Preparando"));
		else if (step == 1) {
			liveHint.setText(t("Stay quiet", "Guarda silencio") + " · " + Math.max(0,
					(int) Math.ceil(4.0 - seconds)));
			// The room step stops itself as soon as the analysis reports it is complete.
			if (measurement.complete()) stopMeasurement();
		}
		else {
			liveHint.setText(t("Read the sentence, then tap Done", "Lee la frase y pulsa Listo"));
			primary.setText(t("Done reading", "Ya terminé de leer"));
			primary.setEnabled(seconds >= 3);
		}
	}

	private void stopMeasurement() {
		if (!running || ending || capture == null) return;
		// The analysis is frozen before capture.stop, so samples arriving during shutdown do not
		// change the result.
		ending = true; measurement.freeze(); primary.setEnabled(false); capture.stop();
	}

	private void interrupt() { if (capture != null) { interrupted = true; ending = true; capture.cancel(); } }
	private final AudioManager.OnAudioFocusChangeListener focus = change -> {
		// Negative focus changes are losses; the cancel is posted to the UI thread.
		if (change < 0) ui.post(this::interrupt);
	};

	private void finishMeasurement() {
		// Focus and the keep-screen-on flag are released before the destroyed check, so they are
		// freed even when the activity is ending.
		capture = null; running = false; ending = false; audio.abandonAudioFocus(focus);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (isDestroyed() || isFinishing()) return;
		if (interrupted) {
			quietPassed = false; passed = false; step = 1;
			advice = t("Check interrupted. Please try again.",
					"Comprobación interrumpida. Inténtalo de nuevo.");
			render();
		} else {
			evaluate();
			render();
		}
	}

	void evaluate() {
		double raw = measurement.peak();
		double peak = QuickMicAnalysis.boosted(raw, usedGain);
		// An incomplete voice run with a raw peak under 10 is reported as an inaudible voice
		// rather than a generic failure.
		if (!measurement.complete() && step == 2 && raw < 10) {
			advice = t("We can barely hear your voice. Check the microphone and try again.",
					"Casi no se oye tu voz. Comprueba el micrófono y repite la prueba.");
		}
		else if (!measurement.complete()) {
			advice = t("No clear measurement. Check the microphone and try again.",
					"No hay una medición clara. Revisa el micrófono y repite.");
		}
		else if (step == 1) {
			// A boosted room peak under 25 counts as too little signal. quietGain may suggest a
			// higher gain; NO_GAIN means no suggestion.
			if (peak < QuickMicAnalysis.ROOM_MIN) {
				quietPassed = false;
				int suggested = QuickMicAnalysis.quietGain(raw, usedGain);
				if (suggested != QuickMicAnalysis.NO_GAIN && suggested != usedGain) {
					applyGain(suggested);
				} else {
					advice = t("The phone picked up too little sound. Check the audio input and try again.",
							"El teléfono captó muy poco sonido. Comprueba la entrada de audio y repite.");
				}
			}
			else if (QuickMicAnalysis.roomInRange(peak)) {
				roomPeak = raw; roomAt = System.currentTimeMillis(); quietPassed = true;
				advice = t("✓ Your room is quiet enough", "✓ El nivel de silencio está bien");
			} else if (measurement.briefNoise(usedGain)) {
				advice = t("A brief sound. Keep still and try again.",
						"Se oyó un ruido breve. Quédate en silencio y repite.");
			} else {
				int suggested = QuickMicAnalysis.quietGain(raw, usedGain);
				if (suggested != QuickMicAnalysis.NO_GAIN && suggested != usedGain) {
					applyGain(suggested);
				} else {
					advice = t("Too much background noise. Try a quieter place.",
							"Hay mucho ruido de fondo. Busca un lugar más silencioso.");
				}
			}
		} else {
			double room = QuickMicAnalysis.boosted(roomPeak, usedGain);
			reportNoise = Math.round(room);
			reportVoice = Math.round(peak); reportGain = usedGain; hasReport = quietPassed;
			// To pass, the boosted voice peak must be between 7000 and 17000, the raw peak below
			// 32700, the input not at the rail, and the room peak still in range at the current
			// gain.
			reportPassed = quietPassed && QuickMicAnalysis.roomInRange(room)
					&& peak >= QuickMicAnalysis.VOICE_MIN
					&& peak <= QuickMicAnalysis.VOICE_MAX
					&& raw < 32700.0 && !inputAtRail;
			int suggested = QuickMicAnalysis.voiceGain(roomPeak, raw, usedGain);
			// One automatic gain change is allowed. It returns before saving, with step still 2,
			// so the next voice check runs at the new gain.
			if (!inputAtRail && !reportPassed && !confirmingGain
					&& suggested != QuickMicAnalysis.NO_GAIN && suggested != usedGain) {
				confirmingGain = true;
				ReviewSync.setGain(this, sessionId(), suggested);
				hasReport = false;
				advice = t("Room check passed. Volume adjusted. Read once more in your normal voice.",
						"El silencio está bien. Ajustamos el volumen. Lee otra vez con tu voz normal.");
				return;
			}
			// The report is saved only when the room pass backs it, even if the voice failed.
			if (hasReport) ReviewSync.saveMic(this, sessionId(), reportNoise,
					reportVoice, reportGain, reportPassed);
			if (reportPassed) {
				passed = true;
				if (sessionId() != null && !sessionId().isEmpty()) {
					getSharedPreferences("settings", MODE_PRIVATE).edit()
							.putBoolean("sound_check_v2_passed_" + sessionId(), true).apply();
				}
				advice = t("Ready to record", "Listo para grabar");
			}
			else advice = !inputAtRail && peak < QuickMicAnalysis.VOICE_MIN
					? t("Move a little closer and read again in your normal voice.",
							"Acércate un poco y vuelve a leer con tu voz normal.")
					: t("Move slightly farther away and try again.",
							"Aléjate un poco y repite.");
		}
	}

	/**
	 * Stores the gain and goes back to the room step. For example, 6 is shown as "+6 dB" in
	 * technical mode.
	 */
	private void applyGain(int next) {
		ReviewSync.setGain(this, sessionId(), next);
		quietPassed = false; passed = false; step = 1;
		advice = !LevelMeter.technical(this)
				? t("Volume adjusted. Try the room check again.",
						"Volumen ajustado. Repite la prueba de silencio.")
				: t("Volume adjusted to ", "Volumen ajustado a ") + (next > 0 ? "+" : "") + next
				+ t(" dB. Check noise and voice again to confirm.",
						" dB. Repite ambas pruebas para confirmar.");
	}

	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// The check restarts only if this request's first result is granted; a denial shows
		// guidance instead.
		if (requestCode == PERMISSION && results.length > 0
				&& results[0] == PackageManager.PERMISSION_GRANTED) {
			if (foreground) startMeasurement(); else getIntent().putExtra("start_check", true);
		}
		else if (requestCode == PERMISSION) alert(
				t("Microphone permission", "Permiso del micrófono"),
				t("Allow microphone access in Android settings to run this check.",
						"Permite el micrófono en los ajustes de Android para realizar esta comprobación."));
	}
}
