/*
 * Robolectric tests cover the recording studio, from pure helpers (WAV files, FFT, frequency
 * viewport, daily workbook) up to whole screens driven by their visible labels. Screen tests build
 * an activity, find views by exact text with views and indexOf, click them, then settle, which
 * drains the screen's worker and idles the main looper three times over. A fake microphone
 * installed by microphone() plays a 440 Hz tone whose amplitude sits in the shared volatile field
 * voice, so speak() can shape a take while run() moves the looper clock in 20 ms steps.
 * Preferences in "settings" must be written before a screen is built, because screens read them at
 * setup.
 */
package org.garririx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes view.draw paint real pixels into a Bitmap, which colours() needs in
 * order to tell a drawn graph from a blank one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Its cache directory holds the files the tests write, and its shared preferences carry
     * language, guide and login state between helpers and screens.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void wavRoundTripKeepsFormatFramesAndSamples() throws Exception {
        // Stereo 24-bit samples take 3 bytes each, so one frame is 6 bytes and block() * 3 holds
        // three frames.
        CaptureFormat format = new CaptureFormat(48000, 24, 2, false);
        File file = new File(app.getCacheDir(), "take.wav");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The header goes in first with a frame count of 0 and is written again once the three
            // frames are in place.
            Wav.header(out, 0, format);
            byte[] block = new byte[format.block() * 3];
            // Sample i starts at byte i * 3 and holds i * 1000 - 2500, giving -2500, -1500, -500,
            // 500, 1500, 2500 interleaved as left, right per frame.
            for (int i = 0; i < 6; i++) format.encode(block, i * 3, i * 1000 - 2500);
            out.write(block);
            Wav.header(out, 3, format);
        }
        assertTrue(Wav.valid(file));
        try (Wav.Reader reader = new Wav.Reader(file)) {
            assertEquals(format, reader.info.format);
            assertEquals(3, reader.info.frames);
            // Eight slots would fit four stereo frames, but only three exist, so read returns 3;
            // the next read, at the end of the data, returns 0.
            double[] samples = new double[8];
            assertEquals(3, reader.read(samples));
            // Index 0 is the first frame's left sample and index 5 the third frame's right sample.
            assertEquals(-2500, samples[0], .01);
            assertEquals(2500, samples[5], .01);
            assertEquals(0, reader.read(samples));
        }
        // Cut to 20 bytes, shorter than a standard 44-byte WAV header, the file must no longer
        // pass valid.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(20); }
        assertFalse(Wav.valid(file));
    }

    @Test public void fftFindsTheToneBin() {
        // A 64-point transform needs n / 2 twiddle factors, the cosines and sines of -2πi/n.
        int n = 64; double[] real = new double[n], imag = new double[n], cos = new double[n / 2], sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) { cos[i] = Math.cos(-2 * Math.PI * i / n); sin[i] = Math.sin(-2 * Math.PI * i / n); }
        // The input is stored in bit-reversed order: reversing all 32 bits of i and shifting right
        // by 26 keeps the reversal of its low 6 bits, since 64 = 2^6, so transform works in place
        // and leaves bins in natural order.
        for (int i = 0; i < n; i++) real[Integer.reverse(i) >>> (32 - 6)] = Math.cos(2 * Math.PI * 5 * i / n);
        Spectrogram.transform(real, imag, cos, sin);
        // Five whole cycles over 64 samples put half the cosine's energy in bin 5, magnitude 64 /
        // 2 = 32, and nothing leaks into bin 6.
        assertEquals(n / 2.0, Math.hypot(real[5], imag[5]), 1e-9);
        assertEquals(0, Math.hypot(real[6], imag[6]), 1e-9);
    }

    @Test public void frequencyZoomKeepsTheAnchoredFrequencyAndStaysInRange() {
        FrequencyViewport viewport = new FrequencyViewport();
        viewport.setRate(16000);
        // The anchor is a fraction across the visible span; at .25 of the full 0–8000 Hz band it
        // sits on 2000 Hz.
        viewport.anchor = .25;
        viewport.zoom(4);
        // After zooming by 4 the frequency a quarter across the new span must still be 2000 Hz.
        assertEquals(2000, viewport.low + viewport.span * .25, 1e-9);
        // A pan far past the edge stops with the top of the view at 8000 Hz, half the 16000 rate.
        viewport.pan(-10);
        assertEquals(8000, viewport.high(), 1e-9);
        // Zooming out well beyond the full band leaves exactly the whole band, 0 to 8000 Hz, with
        // no tolerance.
        viewport.zoom(.01);
        assertEquals(0, viewport.low, 0);
        assertEquals(8000, viewport.high(), 0);
    }

    @Test public void dailyWorkbookCountsTodayAndReadsBack() throws Exception {
        // UTC fixes where each day starts, so the verdicts below do not depend on the machine's
        // time zone.
        TimeZone zone = TimeZone.getTimeZone("UTC");
        // A fixed instant keeps the test independent of the real clock.
        long now = 1_767_000_000_000L;
        SessionStore.Session today = new SessionStore.Session(), yesterday = new SessionStore.Session(), open = new SessionStore.Session();
        // The angle brackets and ampersand in the name check that the cell text survives the XML
        // inside the workbook.
        today.completedAt = now - 1000; today.name = "Ana <A&B>"; today.id = "s1"; today.age = 5;
        // Exactly 24 hours earlier falls on the previous UTC day.
        yesterday.completedAt = now - 86_400_000L; yesterday.age = 70;
        assertTrue(DailyWorkbook.completedToday(today, now, zone));
        assertFalse(DailyWorkbook.completedToday(yesterday, now, zone));
        // A session with no completion time never counts as completed today.
        assertFalse(DailyWorkbook.completedToday(open, now, zone));
        assertEquals(DailyWorkbook.PASTELS[0], DailyWorkbook.nextPastel(""));
        // After the last pastel the cycle wraps back to the first.
        assertEquals(DailyWorkbook.PASTELS[0], DailyWorkbook.nextPastel(DailyWorkbook.PASTELS[DailyWorkbook.PASTELS.length - 1]));
        File file = new File(app.getCacheDir(), "day.xlsx");
        // Both sessions passed get a row under the header, so write keeps the one from yesterday
        // too.
        DailyWorkbook.write(file, Arrays.asList(today, yesterday), now, zone, "D6E6FF");
        ExcelPreview.Sheet sheet = ExcelPreview.Sheet.read(file);
        assertEquals(3, sheet.rows.size());
        assertEquals("Ana <A&B>", sheet.rows.get(1)[1]);
        // The ages 5 and 70 lie inside the first and the last group.
        assertEquals("5–14", sheet.rows.get(1)[12]);
        assertEquals("65–70", sheet.rows.get(2)[12]);
        // The six hex digits passed to write come back as the header colour with full alpha.
        assertEquals(0xFFD6E6FF, sheet.headerColor);
    }

    @Test public void bundledScriptIsFoundWithoutWarnings() throws Exception {
        // find looks the text ID up among the scripts that ship with the app.
        ScriptParser.Script script = BundledScripts.find(app, "A1");
        assertNotNull(script);
        assertEquals(300, script.sentences.size());
        assertEquals("ES", script.country);
    }

    @Test public void missingSpeechModelIsNotReady() throws Exception {
        // ensureBundled runs with a callback that always answers false; afterwards the Spanish
        // model must still not be ready.
        SpeechModels.ensureBundled(app, () -> false);
        assertFalse(SpeechModels.ready(app, "es"));
    }

    @Test public void studioScreensOpenTheirFirstPage() {
        // title() resets the language to English before each screen is built, so every title is
        // compared in English.
        assertEquals("Recording guide", title(RecordingGuideActivity.class, new Intent()));
        assertEquals("Daily Excel report", title(DailyExportActivity.class, new Intent()));
        assertEquals("Moderator sign-in", title(ModeratorActivity.class, new Intent()));
        // With a stored moderator token, the moderator entry screen shown is the guidelines page
        // instead of sign-in.
        ReviewCloud.prefs(app).edit().putString("moderator_token", "token").commit();
        assertEquals("Moderator guidelines", title(ModeratorGuidelinesActivity.class, new Intent()));
        app.getSharedPreferences("settings", 0).edit().putString("language", "fr").commit();
        // Built without title()'s reset, while French is stored, the guide must still show this
        // English title.
        assertEquals("Recording guide", Robolectric.buildActivity(RecordingGuideActivity.class).setup().get().getTitle().toString());
    }

    @Test public void mainScreenCreatesASessionAndOpensItsRecordingPage() throws Exception {
        participantInEnglish().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.List<android.view.View> views = views(main.body);
        ((android.widget.EditText) views.get(indexOf(views, "Name") + 1)).setText("Ana");
        ((android.widget.EditText) views.get(indexOf(views, "Age") + 1)).setText("30");
        ((android.widget.EditText) views.get(indexOf(views, "Text ID") + 1)).setText("A1");
        click(main, "Start session");
        // The title joins the participant's name and the text ID with a middle dot.
        assertEquals("Ana · A1", main.getTitle().toString());
        assertTrue(texts(main).contains(BundledScripts.find(app, "A1").sentences.get(0)));
        // Next moves from sentence 1 to sentence 2 of 300, so the take recorded below belongs to
        // index 1.
        click(main, "Next");
        assertTrue(texts(main).contains("2 / 300"));
        // The fake microphone goes in after the session starts and before Record is pressed.
        microphone();
        click(main, "Record");
        // 1.5 s of recording at voice's default amplitude, then 2.5 s for the take to be saved.
        run(1500);
        click(main, "Stop");
        run(2500);
        assertTrue(texts(main).contains("Saved"));
        SessionStore.Session session = new SessionStore(app).list().get(0);
        Wav.Info info = Wav.info(session.audio(1));
        // The saved file must use the format chosen in settings, and its length must exceed one
        // second.
        assertEquals(CaptureFormat.selected(app), info.format);
        assertTrue(info.seconds() > 1);
        assertTrue(texts(main).contains(ReviewFlags.requiredMessage(app, session, 1)));
    }

    @Test public void wordCheckWithoutAModelEndsInItsErrorStateOnTheSentenceAndSharingScreens() throws Exception {
        // warn_words turns the automatic word check on; with no speech model the check ends in its
        // error state.
        participantInEnglish().putBoolean("warn_words", true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        startSession(main);
        microphone();
        click(main, "Record");
        run(1500);
        click(main, "Stop");
        assertEquals("error", AutomaticWordChecks.state(app, checkedTake(new SessionStore(app).list().get(0).id)));
        click(main, "All sentences");
        // The All sentences screen is built from the intent main just started, so it opens on this
        // session.
        StudioActivity sentences = Robolectric.buildActivity(AllSentencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(sentences);
        assertTrue(texts(sentences).contains("1 · Check couldn't finish"));
        // The count of a warning group takes its share of the grid's width.
        java.util.List<android.view.View> tally = views(sentences.getWindow().getDecorView());
        // A laid-out count cell gets a non-zero width only if the grid gave it a share.
        assertTrue(tally.get(indexOf(tally, "1 · " + SentenceSummary.label(app, "check_error"))).getWidth() > 0);
        click(main, "Share");
        StudioActivity sharing = Robolectric.buildActivity(SharingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(sharing);
        assertTrue(texts(sharing).contains("• Check couldn't finish: 1"));
        // Leaving the screen lets it shut down the recorder before the test ends.
        controller.pause().stop();
        settle(main);
    }

    @Test public void dailyExportWritesTodaysSessionsPreviewsAndSharesThem() throws Exception {
        participantInEnglish().commit();
        SessionStore store = new SessionStore(app);
        ScriptParser.Script script = BundledScripts.find(app, "A1");
        String[] names = {"Ana", "Bea", "Cruz"};
        for (int i = 0; i < names.length; i++) {
            // The second session's age, 71, lies outside every age group; the others are 30.
            SessionStore.Session session = store.create(script, names[i], i == 1 ? 71 : 30, "female", script.country, script.textId);
            // Sessions are listed newest first; distinct creation times keep Ana's row above Bea's.
            session.created = "2026-01-0" + (3 - i) + "T12:00:00Z";
            // The third session was completed three days ago, so only two count as today's.
            session.completedAt = System.currentTimeMillis() - (i == 2 ? 3 * 86_400_000L : 0);
            store.save(session);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Daily Excel report");
        DailyExportActivity export = Robolectric.buildActivity(DailyExportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(export);
        assertTrue(texts(export).contains("Selected: 2"));
        click(export, "Create Excel file");
        // The positive button confirms the file creation dialog.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(export);
        assertTrue(texts(export).contains("2 sessions included"));
        ExcelPreview preview = first(views(export.body), ExcelPreview.class);
        run(100);
        // run(100) lets the preview draw; it must show the colour saved in last_excel_color,
        // parsed as hex with full alpha added.
        assertTrue(colours(preview).contains(0xFF000000 | Integer.parseInt(app.getSharedPreferences("settings", 0).getString("last_excel_color", ""), 16)));
        click(export, "Share Excel");
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does; its
        // EXTRA_STREAM is read back through the content resolver.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(app.getCacheDir(), "shared.xlsx");
        java.nio.file.Files.write(shared.toPath(), SessionStore.read(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))));
        ExcelPreview.Sheet sheet = ExcelPreview.Sheet.read(shared);
        assertEquals(3, sheet.rows.size());
        assertEquals("Ana", sheet.rows.get(1)[1]);
        assertEquals("Bea", sheet.rows.get(2)[1]);
        // The sessions use the real clock here, so the expected submission date is today in the
        // same day.month.year form.
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.ROOT).format(new java.util.Date());
        assertEquals(Arrays.asList("Submission date", "Result", "Age group"), Arrays.asList(sheet.rows.get(0)).subList(10, 13));
        // Age 30 falls in 25–34; age 71 lies past the 65–70 group seen in the workbook test, so it
        // reads Outside groups.
        assertEquals(Arrays.asList(today, "Checking", "25–34"), Arrays.asList(sheet.rows.get(1)).subList(10, 13));
        assertEquals(Arrays.asList(today, "Checking", "Outside groups"), Arrays.asList(sheet.rows.get(2)).subList(10, 13));
    }

    @Test public void recordingPageKeepsItsSentenceAndExplainsARepeatedSession() throws Exception {
        participantInEnglish().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startSession(main);
        click(main, "Next");
        // Saving to the output folder must leave the page on sentence 2.
        click(main, "Save to the output folder");
        assertTrue(texts(main).contains("2 / 300"));
        microphone();
        // A loud take of amplitude 8000 lands on sentence index 1, which is saved while index 0
        // stays empty.
        speak(main, 8000);
        SessionStore.Session session = new SessionStore(app).list().get(0);
        assertTrue(session.saved(1));
        assertFalse(session.saved(0));
        click(main, "Back to sessions");
        java.util.List<android.view.View> views = views(main.body);
        // Element 0 of the relative compound drawables is the start icon of the Delete button.
        assertNotNull(((android.widget.Button) views.get(indexOf(views, "Delete"))).getCompoundDrawablesRelative()[0]);
        // Record from the sessions list reopens the session on the sentence it was left at.
        click(main, "Record");
        assertTrue(texts(main).contains("2 / 300"));
        click(main, "Back to sessions");
        click(main, "All sentences");
        org.robolectric.shadows.ShadowActivity.IntentForResult sentences = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(sentences.intent, android.app.Activity.RESULT_OK,
            new Intent().putExtra("session_id", session.id).putExtra("sentence", 4));
        settle(main);
        assertTrue(texts(main).contains("5 / 300"));
        click(main, "Back to sessions");
        // Starting the same participant with the same text again triggers a confirm dialog, then
        // this explanation.
        startSession(main);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals("This participant already has a session with this text.",
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void recordingPageRetriesAFailedCheckAndKeepsASuggestedTake() throws Exception {
        participantInEnglish().putBoolean("warn_words", true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        startSession(main);
        microphone();
        // A take of amplitude 4500, checked with no speech model, fails and offers Retry; the loop
        // waits up to 500 × 20 ms = 10 s of clock.
        speak(main, 4500);
        for (int i = 0; i < 500 && !texts(main).contains("Retry"); i++) run(20);
        java.util.List<Integer> checked = new java.util.ArrayList<>();
        // Listeners get the session id and a sentence index; the test waits for two reports that
        // both name index 0.
        AutomaticWordChecks.Listener listener = (id, index) -> checked.add(index);
        AutomaticWordChecks.get(app).add(listener);
        click(main, "Retry");
        for (int i = 0; i < 500 && checked.size() < 2; i++) run(20);
        assertEquals(Arrays.asList(0, 0), checked);
        // Every played source reports a 1000 ms duration, so playback ends within the following
        // run(1500).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        click(main, "Listen");
        run(1500);
        click(main, "Keep this take");
        assertTrue(texts(main).contains("Take kept"));
        SessionStore.Session session = new SessionStore(app).list().get(0);
        // Once the take is kept, its record must carry no review issues.
        assertTrue(ReviewFlags.issues(app, session.records.getJSONObject("1"), false).isEmpty());
        controller.pause().stop();
        settle(main);
    }

    @Test public void settingsSwitchLanguageAppearanceWordChecksAndTheWavFormat() throws Exception {
        // Marking the guide as seen keeps it from opening before the main screen.
        app.getSharedPreferences("settings", 0).edit().putBoolean(RecordingGuideActivity.SEEN, true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first call finds the Spanish label, so the screen starts in Spanish; each call names
        // the label in the current language and the choice to pick.
        MainActivity main = recreated(controller, "Ajustes", "English");
        main = recreated(controller, "Settings", "Español");
        main = recreated(controller, "Ajustes", "Français");
        assertEquals("fr", I18n.language(main));
        main = recreated(controller, "Settings", "English");
        main = recreated(controller, "Settings", "Dark");
        assertTrue(main.colors.dark);
        main = recreated(controller, "Settings", "Light");
        assertFalse(main.colors.dark);
        click(main, "Settings");
        // Clicking the Off label turns word checks on, which is why this take's check later ends
        // in error.
        click(main, "Word checks: Off");
        click(main, "48000 Hz");
        click(main, "Stereo");
        click(main, "Back");
        startSession(main);
        microphone();
        speak(main, 8000);
        SessionStore.Session session = new SessionStore(app).list().get(0);
        // 48000 Hz and Stereo change rate and channels while the sample size stays 16-bit.
        assertEquals(new CaptureFormat(48000, 16, 2, false), Wav.info(session.audio(0)).format);
        assertEquals("error", AutomaticWordChecks.state(app, checkedTake(session.id)));
        controller.pause().stop();
        settle(main);
    }

    /** Opens this page's button, then the settings' choice, and returns the screen it re-creates. */
    private static MainActivity recreated(org.robolectric.android.controller.ActivityController<MainActivity> controller, String settings, String choice) throws Exception {
        MainActivity main = controller.get();
        click(main, settings);
        java.util.List<android.view.View> views = views(main.body);
        views.get(indexOf(views, choice)).performClick();
        // Idling the main looper lets the posted re-creation run before the old screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isDestroyed());
        // The controller is read again, and callers use the returned screen, not the destroyed
        // one.
        return controller.get();
    }

    /** The record of the session's first take once its word check has ended in an error, or after ten seconds. */
    private org.json.JSONObject checkedTake(String id) throws Exception {
        SessionStore.Session session = new SessionStore(app).load(id);
        // Each pass reloads the session from the store, because the check writes its result on
        // another thread; 500 passes of 20 ms give ten seconds of clock.
        for (int i = 0; i < 500 && (!session.records.has("1") || !session.records.getJSONObject("1").has("word_check_error")); i++) {
            run(20);
            session = new SessionStore(app).load(id);
        }
        // If the record is still missing after the wait, getJSONObject throws and the test fails
        // here.
        return session.records.getJSONObject("1");
    }

    /** Starts a session of the bundled text A1 for Ana. */
    private static void startSession(MainActivity main) throws Exception {
        // Unlike the main screen test, no age is entered here.
        java.util.List<android.view.View> views = views(main.body);
        ((android.widget.EditText) views.get(indexOf(views, "Name") + 1)).setText("Ana");
        ((android.widget.EditText) views.get(indexOf(views, "Text ID") + 1)).setText("A1");
        click(main, "Start session");
    }

    /** The tall screen shows the detail page's sentence tiles below its header. */
    @Test @org.robolectric.annotation.Config(qualifiers = "h1600dp")
    public void reviewedSessionReachesTheModeratorAndItsRequestsComeBack() throws Exception {
        // A local stub of the review service takes its port from the review.port system property,
        // with a single moderator account.
        Process service = new ProcessBuilder("python3", "stubs/review_service.py", "--port", System.getProperty("review.port"),
            "--account", "sample_moderator:secret").redirectErrorStream(true).start();
        try {
            // Reading one line waits until the service prints its first output, a sign it is up;
            // stderr is merged so either stream counts.
            new java.io.BufferedReader(new java.io.InputStreamReader(service.getInputStream())).readLine();
            participantInEnglish().commit();
            org.robolectric.android.controller.ActivityController<MainActivity> participant = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = participant.get();
            java.util.List<android.view.View> views = views(main.body);
            ((android.widget.EditText) views.get(indexOf(views, "Name") + 1)).setText("Ana");
            File script = new File(app.getCacheDir(), "imported.txt");
            // The imported script holds a single numbered sentence, written as UTF-8.
            java.nio.file.Files.write(script.toPath(), "1. Hola mundo.\n".getBytes("UTF-8"));
            click(main, "Import a script");
            // The file's Uri comes back as the picker's result, and main builds the session from
            // that script.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(script)));
            settle(main);
            SessionStore.Session session = new SessionStore(app).list().get(0);
            microphone();
            speak(main, 8000);
            click(main, "Submit for review");
            assertTrue(texts(main).contains("Submitted for review"));

            ModeratorActivity moderator = Robolectric.buildActivity(ModeratorActivity.class).setup().get();
            views = views(moderator.body);
            ((android.widget.EditText) views.get(indexOf(views, "Password") + 1)).setText("secret");
            click(moderator, "Sign in");
            views = views(moderator.body);
            ((android.widget.EditText) views.get(indexOf(views, "Text ID") + 1)).setText(session.textId);
            click(moderator, "Check sessions");
            click(moderator, "Enable this imported assignment");
            // The session's row is found by the prefix of its label.
            click(moderator, texts(moderator).stream().filter(t -> t.startsWith("Ana · 1/1")).findFirst().get());
            // The sentence tile's label is its number over a play mark, on two lines.
            click(moderator, "1\n▶");
            Intent take = shadowOf(moderator).getNextStartedActivity();
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
            // The take screen in Spanish: its texts passed to I18n.text read from the Spanish table too.
            app.getSharedPreferences("settings", 0).edit().putString("language", "es").commit();
            ModeratorTakeActivity inspector = Robolectric.buildActivity(ModeratorTakeActivity.class, take).setup().get();
            settle(inspector);
            // Pausing turns the button's label into the Spanish word for play.
            click(inspector, "Pausa");
            assertTrue(texts(inspector).contains("Reproducir"));
            click(inspector, "Abrir a pantalla completa horizontal");
            assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, inspector.getRequestedOrientation());
            java.util.List<android.view.View> full = views(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
            WaveformView graph = first(full, WaveformView.class);
            // The callback settles the inspector, whose worker prepares the spectrum.
            assertGraphsDrawn(graph, full, "Espectro", () -> { settle(inspector); return null; });
            full.get(indexOf(full, "✕")).performClick();
            click(inspector, "Pedir repetición");
            // Confirming the repeat request sends it and closes the take screen.
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(inspector);
            assertTrue(inspector.isFinishing());
            // The moderator screen's labels are looked up in English again.
            participantInEnglish().commit();
            click(moderator, "Adjust gain");
            android.app.AlertDialog gain = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            first(views(gain.getWindow().getDecorView()), android.widget.EditText.class).setText("6");
            gain.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(moderator);
            // The pending gain is shown with the same label RecordingGain gives 6.
            assertTrue(texts(moderator).contains("Pending gain: " + RecordingGain.label(6)));
            // Other sessions, tapped while the quiet poll of this page still waits on the worker.
            java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
            // The worker stays busy until the latch opens, so anything the page queues waits
            // behind it.
            moderator.worker.execute(() -> { try { held.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } });
            // Fifteen seconds of clock let the page's periodic poll come due while the worker is
            // held.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
            java.util.List<android.view.View> detail = views(moderator.getWindow().getDecorView());
            detail.get(indexOf(detail, "Other sessions")).performClick();
            // Opening the latch lets the held poll and the tap's work run in order.
            held.countDown();
            settle(moderator);
            assertTrue(texts(moderator).contains("Sessions"));

            click(main, "Moderator review");
            // Opening the moderator review fetches the gain and the repeat request, written in
            // Spanish while that language was set.
            assertEquals(6, ReviewSync.gain(app, session.id));
            assertTrue(texts(main).contains("Moderator: Vuelve a grabar esta frase."));
            // Leaving the page closes the microphone, whose reading thread would outlive the test.
            participant.pause().stop();
            settle(main);
        } finally {
            // Destroying the service in finally stops the process even when an assertion fails.
            service.destroy();
        }
    }

    @Test public void quickMicCheckStartsOnceTheMicrophoneIsAllowedAndPassesAQuietRoom() throws Exception {
        participantInEnglish().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Quick microphone check");
        org.robolectric.android.controller.ActivityController<QuickMicCheckActivity> controller =
            Robolectric.buildActivity(QuickMicCheckActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        QuickMicCheckActivity check = controller.get();
        // The screen asks for the microphone permission first and starts nothing before the
        // answer.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        // The system's permission dialog pauses the screen, and its answer arrives before the screen resumes.
        controller.pause();
        microphone();
        check.onRequestPermissionsResult(shadowOf(check).getLastRequestedPermission().requestCode,
            new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // The check runs at voice's default amplitude of 200, a quiet room, and the loop waits up
        // to 400 × 20 ms = 8 s of clock.
        for (int i = 0; i < 400 && !texts(check).contains("Next: check your voice"); i++) run(20);
        assertTrue(texts(check).contains("Next: check your voice"));
        // Taking the screen through destroy ends its recording before the next test.
        controller.pause().stop().destroy();
    }

    @Test public void sixteenBitBlocksReachEveryChannelOfAStereoFormat() {
        CaptureFormat stereo = new CaptureFormat(16000, 16, 2, false);
        AudioQuality quality = new AudioQuality(stereo);
        // 16384 sits only in the second channel of each frame, so the 0.5 peak, 16384 / 32768,
        // shows that channel is read.
        quality.accept(new short[]{0, 16384, 0, 16384}, 2, false);
        assertEquals(0.5, quality.peak, 1e-9);
        MicTestAnalysis analysis = new MicTestAnalysis(stereo);
        // Two parallel arrays of two samples each, with a count of 2, give two readings and a raw
        // input peak of 200.
        analysis.onSamples(new short[]{100, 200}, new short[]{100, 200}, 2);
        assertEquals(2, analysis.size());
        assertEquals(200, analysis.reading().inputPeak);
    }

    @Test public void micTestDrawsItsGraphsAndOpensTheFullScreenGraph() throws Exception {
        participantInEnglish().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Microphone test");
        microphone();
        org.robolectric.android.controller.ActivityController<MicTestActivity> controller =
            Robolectric.buildActivity(MicTestActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        java.util.List<android.view.View> views = views(controller.get().getWindow().getDecorView());
        // Each button label carries its symbol, so the search text must match it exactly.
        views.get(indexOf(views, "●  Start test")).performClick();
        run(5000);
        views.get(indexOf(views, "■  Stop test")).performClick();
        run(2000);
        // indexOf throws if the label is missing, so reaching the comparison already proves the
        // message is shown.
        assertTrue(indexOf(views, "Test finished · Inspect your waveform") > 0);
        views.get(indexOf(views, "⛶")).performClick();
        // The full-screen button asks for sensor landscape and opens a dialog holding the graph.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        java.util.List<android.view.View> full = views(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The mic test renders its spectrum without a worker, so the settle callback does nothing.
        assertGraphsDrawn(first(full, WaveformView.class), full, "Spectrum", () -> null);
        controller.pause().stop().destroy();
    }

    /**
     * The full-screen graph shows the waveform's trace, then in spectrum mode a rendered spectrum
     * that brings well over a hundred shades the preparing text did not have.
     */
    private static void assertGraphsDrawn(WaveformView graph, java.util.List<android.view.View> full, String spectrum, java.util.concurrent.Callable<?> settle) throws Exception {
        // run(200) gives the graph time to draw; the trace colour must be among its pixels.
        run(200);
        assertTrue(colours(graph).contains(0xff40e6a3));
        full.get(indexOf(full, spectrum)).performClick();
        // Pixels drawn while the spectrum is still being prepared are recorded, so the count below
        // only sees new colours.
        java.util.Set<Integer> preparing = colours(graph);
        settle.call();
        run(1000);
        java.util.Set<Integer> shown = colours(graph);
        shown.removeAll(preparing);
        assertTrue(shown.size() > 100);
    }

    /** Draws the view at its laid-out size and returns the colours of its pixels. */
    private static java.util.Set<Integer> colours(android.view.View view) {
        // The view must be laid out, since createBitmap rejects a zero width or height.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(image));
        java.util.Set<Integer> out = new java.util.HashSet<>();
        // Colours are kept as ARGB ints, so shades that differ only in alpha count apart.
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) out.add(image.getPixel(x, y));
        return out;
    }

    /** The 16-bit amplitude of the tone that the microphone hears. */
    private volatile double voice = 200;

    /** A built-in microphone that hears a 440 Hz tone of the amplitude in voice. */
    private void microphone() throws Exception {
        // AudioRecord asks the platform's audio service for its recording configuration; this one has none.
        Class<?> service = Class.forName("android.media.IAudioService");
        // The proxy answers every call that returns a List with an empty list and every other call
        // with null.
        org.robolectric.util.ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
            java.lang.reflect.Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getReturnType() == java.util.List.class ? new java.util.ArrayList<>() : null));
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.media.AudioDeviceInfo mic = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().build();
        // The builder makes output ports only; 0x80000004 is the platform's built-in microphone input.
        Object port = org.robolectric.util.ReflectionHelpers.getField(mic, "mPort");
        org.robolectric.util.ReflectionHelpers.setField(port, "mType", 0x80000004);
        org.robolectric.util.ReflectionHelpers.setField(android.media.AudioPort.class, port, "mRole", android.media.AudioPort.ROLE_SOURCE);
        // The patched port must now read as the built-in microphone, or the app would not pick it.
        assertEquals(android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC, mic.getType());
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.media.AudioManager.class)).setInputDevices(java.util.List.of(mic));
        // The format is read once at install, so settings must be chosen before microphone() is
        // called.
        CaptureFormat format = CaptureFormat.selected(app);
        // The frame counter lives in an array so the source can advance it, and it carries over
        // between reads to keep the sine continuous.
        long[] frame = {0};
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(java.nio.ByteBuffer buffer, int size, boolean blocking) {
                // Non-blocking reads get no data; only blocking reads are fed.
                if (!blocking) return 0;
                // The size is cut to whole frames: with 4-byte stereo 16-bit frames, a request of
                // 1030 bytes gets 1028.
                byte[] block = new byte[size - size % format.block()];
                for (int i = 0; i < block.length / format.block(); i++, frame[0]++)
                    for (int c = 0; c < format.channels; c++)
                        format.encode(block, (i * format.channels + c) * format.bits / 8, voice * Math.sin(frame[0] * 2 * Math.PI * 440 / format.rate));
                buffer.put(block);
                // A short sleep keeps the reading thread from spinning and lets the test thread
                // run.
                try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return block.length;
            }
        });
    }

    /** Records a take of a second at this amplitude between quiet ends, as the page's words ask, until it is saved. */
    private void speak(MainActivity main, double amplitude) throws Exception {
        // The take opens quiet until the page shows Start, waiting at most 200 × 20 ms = 4 s.
        voice = 0;
        click(main, "Record");
        for (int i = 0; i < 200 && !texts(main).contains("Start"); i++) run(20);
        voice = amplitude;
        run(1000);
        voice = 0;
        run(1000);
        click(main, "Stop");
        // After Stop it waits up to 250 × 20 ms = 5 s of clock for Saved.
        for (int i = 0; i < 250 && !texts(main).contains("Saved"); i++) run(20);
    }

    /** Lets the recording worker run while the clock moves on by this many milliseconds. */
    private static void run(int milliseconds) throws Exception {
        // The clock moves in whole 20 ms steps, so run(1500) takes 75 steps and run(10) does
        // nothing.
        for (int i = 0; i < milliseconds / 20; i++) {
            // A few real milliseconds per step let worker threads progress while the paused looper
            // clock jumps ahead.
            Thread.sleep(4);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Settings of a participant who reads English and has seen the recording guide. */
    private android.content.SharedPreferences.Editor participantInEnglish() {
        // The editor is returned uncommitted so callers can add more settings; they must commit it
        // themselves.
        return app.getSharedPreferences("settings", 0).edit().putString("language", "en").putBoolean(RecordingGuideActivity.SEEN, true);
    }

    /** The first of these views that is of this type. */
    private static <T> T first(java.util.List<android.view.View> views, Class<T> type) {
        // findFirst().get() throws if no view has the type.
        return type.cast(views.stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * Collects the tree depth first with each parent before its children, the order that indexOf
     * plus one relies on.
     */
    private static java.util.List<android.view.View> views(android.view.View root) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((android.view.ViewGroup) root).getChildAt(i)));
        return out;
    }

    /**
     * Matches the whole text exactly, buttons included since they are TextViews, and returns the
     * first match in tree order.
     */
    private static int indexOf(java.util.List<android.view.View> views, String text) {
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof android.widget.TextView && text.equals(((android.widget.TextView) views.get(i)).getText().toString())) return i;
        // The error names the missing label, so a failing test shows which text it looked for.
        throw new AssertionError("No view " + text);
    }

    /**
     * Gathers the text of every TextView in the window, hidden or not.
     */
    private static java.util.List<String> texts(StudioActivity screen) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (android.view.View v : views(screen.getWindow().getDecorView()))
            if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        return out;
    }

    /** Clicks the button with this label, then lets the worker and the main looper finish. */
    private static void click(StudioActivity screen, String label) throws Exception {
        java.util.List<android.view.View> views = views(screen.getWindow().getDecorView());
        views.get(indexOf(views, label)).performClick();
        settle(screen);
    }

    /** Lets the screen's worker and the main looper finish. */
    private static void settle(StudioActivity screen) throws Exception {
        for (int i = 0; i < 3; i++) {
            // Waiting on an empty task lets earlier work on the worker run first; three passes
            // give work that the worker and the looper hand each other a chance to finish.
            screen.worker.submit(() -> { }).get();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private String title(Class<? extends StudioActivity> screen, Intent intent) {
        // English is stored before each screen is built, so titles never depend on an earlier
        // test's language.
        app.getSharedPreferences("settings", 0).edit().putString("language", "en").commit();
        // setClass points the intent at the screen being built.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get().getTitle().toString();
    }
}
