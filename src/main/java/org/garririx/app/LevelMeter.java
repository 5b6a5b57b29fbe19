/*
 * Custom view that draws a microphone level meter in one of two modes. The plain mode is a bar
 * showing the level and the peak, given in dBFS, against either a dBFS scale or a linear
 * sample-amplitude scale. The guided mode is a track in sample amplitudes with a highlighted
 * target range. In that mode, room tone uses 0–350 and voice uses 2000–25000. setLevel converts
 * the dB readings into amplitudes and feeds them to showReading, so both modes stay current from
 * one call. The guided dot eases toward the live value across frames and schedules redraws until
 * it arrives.
 */
package org.garririx.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

public final class LevelMeter extends View {
  private static final int[] DB_TICKS = {-60, -36, -18, -6, 0};
  private static final int[] SAMPLE_TICKS = {0, 8_192, 16_384, 24_576, 32_768};
  static final String TECHNICAL = "technical_meter";
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final AppAppearance colors;
  private boolean samples;
  private boolean guided;
  private boolean room;
  private boolean calibration;
  /**
   * -96 dB is the floor that sampleAmplitude maps to 0, so the bar starts empty.
   */
  private double level = -96;
  private double peak = -96;
  /**
   * liveValue, displayedValue and heldPeak are sample amplitudes used only by the guided drawing.
   * A lastDraw of 0 means there is no previous frame to ease from.
   */
  private double liveValue;
  private double displayedValue;
  private double heldPeak;
  private long lastDraw;
  private CaptureFormat format = CaptureFormat.STANDARD;

  public LevelMeter(Context context) {
    super(context);
    colors = new AppAppearance(context);
    setSamples(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getBoolean("meter_samples", true));
  }

  void setCalibration(boolean calibration) {
    this.calibration = calibration;
  }

  static boolean technical(Context context) {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getBoolean(TECHNICAL, false);
  }

  void guide(boolean enabled, boolean roomTone) {
    // The smoothing state is cleared only when the mode or the room/voice choice changes.
    // Otherwise the dot would glide over from a value on the other scale.
    if (enabled != guided || room != roomTone) {
      heldPeak = 0;
      displayedValue = 0;
      liveValue = 0;
      lastDraw = 0;
    }
    guided = enabled;
    room = roomTone;
    if (guided) {
      setContentDescription(room ? I18n.t(getContext(), "Room level", "Nivel de silencio")
          : I18n.t(getContext(), "Voice level", "Nivel de voz"));
    }
    invalidate();
  }

  void showReading(double value, double held) {
    liveValue = value;
    heldPeak = held;
    invalidate();
  }

  void setFormat(CaptureFormat captureFormat) {
    format = captureFormat;
    invalidate();
  }

  public void setSamples(boolean value) {
    samples = value;
    setContentDescription(I18n.text(getContext(), samples
        ? "Microphone level in sample amplitudes" : "Microphone level in dBFS"));
    invalidate();
  }

  public boolean usesSamples() {
    return samples;
  }

  /**
   * Converts dBFS to an amplitude on a 32768 full scale, clamped to 0–32768. For example, -6 dB
   * gives 32768 × 0.5012 ≈ 16423, and NaN or anything at or below -96 gives 0.
   */
  public static int sampleAmplitude(double db) {
    if (Double.isNaN(db) || db <= -96) {
      return 0;
    }
    return (int) Math.max(0, Math.min(32_768, Math.round(32_768 * Math.pow(10, db / 20))));
  }

  public void setLevel(double value, double max) {
    level = value;
    peak = max;
    showReading(sampleAmplitude(value), sampleAmplitude(max));
  }

  private float x(double db, float width) {
    // In sample mode the ratio is the linear amplitude, so -6 dB lands at about half the width. In
    // dB mode -60..0 maps linearly, so -18 dB lands at 0.7 of the width. The ratio is clamped to
    // 0..1 either way.
    double ratio = samples ? Math.min(1, Math.pow(10, db / 20)) : Math.min(1, (db + 60) / 60);
    return (float) Math.max(0, ratio) * width;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (guided) {
      drawGuide(canvas);
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    float width = getWidth();
    float height = 10 * density;
    paint.setColor(colors.line);
    canvas.drawRoundRect(0, 0, width, height, 5 * density, 5 * density, paint);
    canvas.save();
    // The clip hides the colored zones beyond the current level. The green, amber and red bands
    // (changing at -18 and -6 dB) are thus revealed only up to the reading.
    canvas.clipRect(0, 0, x(level, width), height);
    paint.setColor(0xff22ae83);
    canvas.drawRect(0, 0, x(-18, width), height, paint);
    paint.setColor(0xffe2ad3c);
    canvas.drawRect(x(-18, width), 0, x(-6, width), height, paint);
    paint.setColor(0xffed6860);
    canvas.drawRect(x(-6, width), 0, width, height, paint);
    canvas.restore();
    paint.setColor(colors.ink);
    paint.setStrokeWidth(2 * density);
    canvas.drawLine(x(peak, width), 0, x(peak, width), height, paint);
    paint.setColor(colors.muted);
    paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    int[] ticks = samples ? SAMPLE_TICKS : DB_TICKS;
    for (int tick : ticks) {
      // In sample mode the tick label depends on the capture format. A floating-point format shows
      // a fraction, so 16384 reads "0.50". A 16-bit format shows the grouped integer "16,384". Any
      // other format scales the tick by format.units().
      String text = samples ? format.floating ? String.format(Locale.ROOT, "%.2f", tick / 32_768.0)
          : format.bits == 16 ? String.format(Locale.ROOT, "%,d", tick)
          : String.format(Locale.ROOT, "%.2g", tick * format.units())
          : Integer.toString(tick);
      float position = samples ? (float) tick / 32_768 * width : x(tick, width);
      // Each label is centered on its tick, then clamped so it stays fully between 0 and the right
      // edge.
      position = Math.min(width - paint.measureText(text),
          Math.max(0, position - paint.measureText(text) / 2));
      canvas.drawText(text, position, 27 * density, paint);
    }
  }

  private float position(double value, float left, float right) {
    double minimum = room ? 0 : 2_000;
    double maximum = room ? 350 : 25_000;
    // The value maps onto the mode's range and is clamped at both ends. In voice mode, 13500 is
    // (13500 − 2000) / 23000 = 0.5 of the track.
    double ratio = Math.max(0, Math.min(1, (value - minimum) / (maximum - minimum)));
    return left + (float) ratio * (right - left);
  }

  private void drawGuide(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    float left = 7 * density;
    float right = getWidth() - left;
    float top = 25 * density;
    // Target ranges: room tone 15–300, or 25–225 in calibration; voice 5000–20000, or 7000–17000
    // in calibration.
    int low = room ? (calibration ? QuickMicAnalysis.ROOM_MIN : 15)
        : (calibration ? QuickMicAnalysis.VOICE_MIN : 5_000);
    int high = room ? (calibration ? QuickMicAnalysis.ROOM_MAX : 300)
        : (calibration ? QuickMicAnalysis.VOICE_MAX : 20_000);
    float lowPosition = position(low, left, right);
    float highPosition = position(high, left, right);
    paint.setColor(colors.line);
    canvas.drawRoundRect(left, top - 4 * density, right, top + 4 * density, 4 * density,
        4 * density, paint);
    paint.setColor(colors.accent);
    canvas.drawRect(lowPosition, top - 4 * density, highPosition, top + 4 * density, paint);
    paint.setColor(colors.danger);
    canvas.drawRect(lowPosition - density, top - 7 * density, lowPosition + density,
        top + 7 * density, paint);
    canvas.drawRect(highPosition - density, top - 7 * density, highPosition + density,
        top + 7 * density, paint);
    paint.setColor(colors.ink);
    paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    String lowText = markLabel(low);
    String highText = markLabel(high);
    canvas.drawText(lowText, lowPosition, top - 10 * density, paint);
    canvas.drawText(highText, highPosition - paint.measureText(highText), top - 10 * density,
        paint);
    paint.setColor(colors.muted);
    paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    canvas.drawText(room ? "0" : "2 000", left, top + 20 * density, paint);
    String maximum = room ? "350" : "25 000";
    canvas.drawText(maximum, right - paint.measureText(maximum), top + 20 * density, paint);
    paint.setColor(colors.ink);
    // The held-peak marker appears only for voice, and only once a peak above zero has been
    // reported.
    if (!room && heldPeak > 0) {
      float peakPosition = position(heldPeak, left, right);
      canvas.drawRect(peakPosition - density, top - 8 * density, peakPosition + density,
          top + 8 * density, paint);
    }
    long now = SystemClock.uptimeMillis();
    // The dot covers a share of the gap proportional to the time since the last frame, with a full
    // move taking 65 ms or more. After a 16 ms frame it moves about a quarter of the way. On the
    // first frame it jumps straight to the value.
    double step = lastDraw == 0 ? 1 : Math.min(1, (now - lastDraw) / 65.0);
    displayedValue += (liveValue - displayedValue) * step;
    lastDraw = now;
    float valuePosition = position(displayedValue, left, right);
    paint.setColor(colors.surface);
    canvas.drawCircle(valuePosition, top, 7 * density, paint);
    paint.setColor(colors.ink);
    canvas.drawCircle(valuePosition, top, 5 * density, paint);
    float target = position(liveValue, left, right);
    // A redraw is requested again while the dot is more than half a pixel from the live value, so
    // the easing continues without new readings.
    if (Math.abs(target - valuePosition) > 0.5f) {
      postInvalidateOnAnimation();
    }
  }

  private static String markLabel(int value) {
    // Values of 1000 and above are written as whole thousands followed by " 000", so 17000 becomes
    // "17 000".
    return value >= 1_000 ? (value / 1_000) + " 000" : Integer.toString(value);
  }
}
