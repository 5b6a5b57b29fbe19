package org.garririx.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.io.File;
import java.io.IOException;

/** A small picture of a take for the moderator gallery: its waveform or its spectrum. */
final class TakeThumbnail {
    static final int WIDTH = 320, HEIGHT = 160;

    private TakeThumbnail() {}

    static Bitmap render(File wav, boolean spectrum) throws IOException, InterruptedException {
        PlaybackWaveform waveform = PlaybackWaveform.read(wav);
        int size = waveform.size();
        if (spectrum) {
            Spectrogram spectrogram = new Spectrogram();
            spectrogram.update(waveform.channel(0), true);
            int[] pixels = spectrogram.pixels(0, size, 0, waveform.rate() / 2.0, WIDTH, HEIGHT);
            return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF101B18);
        MicTestAnalysis.Envelope envelope = waveform.envelope(0, size, WIDTH);
        double scale = MicTestAnalysis.autoScale(envelope.peak);
        Paint pen = new Paint();
        pen.setColor(0xFF73DCBB);
        Canvas canvas = new Canvas(bitmap);
        float middle = HEIGHT / 2f;
        for (int x = 0; x < envelope.low.length; x++)
            canvas.drawLine(x, (float) (middle - envelope.high[x] / scale * middle), x,
                (float) (middle - envelope.low[x] / scale * middle) + 1, pen);
        return bitmap;
    }
}
