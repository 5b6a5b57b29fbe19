package org.garririx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void wavRoundTripKeepsFormatFramesAndSamples() throws Exception {
        CaptureFormat format = new CaptureFormat(48000, 24, 2, false);
        File file = new File(app.getCacheDir(), "take.wav");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            Wav.header(out, 0, format);
            byte[] block = new byte[format.block() * 3];
            for (int i = 0; i < 6; i++) format.encode(block, i * 3, i * 1000 - 2500);
            out.write(block);
            Wav.header(out, 3, format);
        }
        assertTrue(Wav.valid(file));
        try (Wav.Reader reader = new Wav.Reader(file)) {
            assertEquals(format, reader.info.format);
            assertEquals(3, reader.info.frames);
            double[] samples = new double[8];
            assertEquals(3, reader.read(samples));
            assertEquals(-2500, samples[0], .01);
            assertEquals(2500, samples[5], .01);
            assertEquals(0, reader.read(samples));
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(20); }
        assertFalse(Wav.valid(file));
    }

    @Test public void fftFindsTheToneBin() {
        int n = 64; double[] real = new double[n], imag = new double[n], cos = new double[n / 2], sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) { cos[i] = Math.cos(-2 * Math.PI * i / n); sin[i] = Math.sin(-2 * Math.PI * i / n); }
        for (int i = 0; i < n; i++) real[Integer.reverse(i) >>> (32 - 6)] = Math.cos(2 * Math.PI * 5 * i / n);
        Spectrogram.transform(real, imag, cos, sin);
        assertEquals(n / 2.0, Math.hypot(real[5], imag[5]), 1e-9);
        assertEquals(0, Math.hypot(real[6], imag[6]), 1e-9);
    }

    @Test public void frequencyZoomKeepsTheAnchoredFrequencyAndStaysInRange() {
        FrequencyViewport viewport = new FrequencyViewport();
        viewport.setRate(16000);
        viewport.anchor = .25;
        viewport.zoom(4);
        assertEquals(2000, viewport.low + viewport.span * .25, 1e-9);
        viewport.pan(-10);
        assertEquals(8000, viewport.high(), 1e-9);
        viewport.zoom(.01);
        assertEquals(0, viewport.low, 0);
        assertEquals(8000, viewport.high(), 0);
    }

    @Test public void dailyWorkbookCountsTodayAndReadsBack() throws Exception {
        TimeZone zone = TimeZone.getTimeZone("UTC");
        long now = 1_767_000_000_000L;
        SessionStore.Session today = new SessionStore.Session(), yesterday = new SessionStore.Session(), open = new SessionStore.Session();
        today.completedAt = now - 1000; today.name = "Ana <A&B>"; today.id = "s1";
        yesterday.completedAt = now - 86_400_000L;
        assertTrue(DailyWorkbook.completedToday(today, now, zone));
        assertFalse(DailyWorkbook.completedToday(yesterday, now, zone));
        assertFalse(DailyWorkbook.completedToday(open, now, zone));
        assertEquals(DailyWorkbook.PASTELS[0], DailyWorkbook.nextPastel(""));
        assertEquals(DailyWorkbook.PASTELS[0], DailyWorkbook.nextPastel(DailyWorkbook.PASTELS[DailyWorkbook.PASTELS.length - 1]));
        File file = new File(app.getCacheDir(), "day.xlsx");
        DailyWorkbook.write(file, Arrays.asList(today, yesterday), now, zone, "D6E6FF");
        ExcelPreview.Sheet sheet = ExcelPreview.Sheet.read(file);
        assertEquals(3, sheet.rows.size());
        assertEquals("Ana <A&B>", sheet.rows.get(1)[1]);
        assertEquals(0xFFD6E6FF, sheet.headerColor);
    }

    @Test public void bundledScriptIsFoundWithoutWarnings() throws Exception {
        ScriptParser.Script script = BundledScripts.find(app, "A1");
        assertNotNull(script);
        assertEquals(300, script.sentences.size());
        assertEquals("ES", script.country);
    }

    @Test public void missingSpeechModelIsNotReady() throws Exception {
        SpeechModels.ensureBundled(app, () -> false);
        assertFalse(SpeechModels.ready(app, "es"));
    }

    @Test public void studioScreensOpenTheirFirstPage() {
        assertEquals("Recording guide", title(RecordingGuideActivity.class, new Intent()));
        assertEquals("Daily Excel report", title(DailyExportActivity.class, new Intent()));
        assertEquals("Moderator sign-in", title(ModeratorActivity.class, new Intent()));
        ReviewCloud.prefs(app).edit().putString("moderator_token", "token").commit();
        assertEquals("Moderator guidelines", title(ModeratorGuidelinesActivity.class, new Intent()));
    }

    private String title(Class<? extends StudioActivity> screen, Intent intent) {
        app.getSharedPreferences("settings", 0).edit().putString("language", "en").commit();
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get().getTitle().toString();
    }
}
