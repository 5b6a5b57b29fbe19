/*
 * Draws either an amplitude envelope, as vertical low/high bars joined through their midpoints, or
 * a spectrogram bitmap mapped onto a sample and frequency viewport, each with grid lines, axis
 * labels and a playback cursor. Callers push data, scale, viewport, labels and cursor position
 * through setters that request a redraw. Touches are turned into fractions of the plot size and
 * sent to an Interaction: one-finger drags pan, two-finger movement zooms and pans, a confirmed
 * single tap seeks and a double tap resets. Touches are handled only after setInteractive(true)
 * and a non-null setInteraction.
 */
package org.garririx.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

/** Waveform or spectrogram canvas with pan, zoom, seek and reset gestures. */
final class WaveformView extends View {
    /** Shared gesture handler consuming both time and frequency movement. */
    interface Interaction {
        /**
         * Fractions are relative to plot width; a finger moving right produces a negative value,
         * so a positive fraction shifts the window toward later samples.
         */
        void pan(double fraction);
        void reset();
        /**
         * time and frequency are ratios of the new finger span to the previous one, and anchor is
         * the pinch midpoint as a fraction across the plot width.
         */
        void zoom(double time, double frequency, double anchor);
        /**
         * These three default to doing nothing, so a waveform-only handler needs to implement only
         * pan, reset and zoom.
         */
        default void seek(double fraction) {}
        default void frequencyAnchor(double fraction) {}
        default void panFrequency(double fraction) {}
    }

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector tapping;
    private MicTestAnalysis.Envelope data;
    /**
     * Half-range of the amplitude axis: +scale maps to the plot top and -scale to the bottom.
     */
    private double scale = 128.0;
    private CaptureFormat format = CaptureFormat.STANDARD;
    private boolean interactive;
    /**
     * Set once a second finger lands, and cleared only on the next first-finger down; while set,
     * single-finger drags and the click are suppressed.
     */
    private boolean multiple;
    /**
     * Set once movement passes the touch slop; from then on every move pans.
     */
    private boolean dragging;
    /**
     * True once a pinch baseline has been recorded, so the next two-finger move can compute
     * factors against it.
     */
    private boolean pinching;
    private float downX;
    private float downY;
    /**
     * Id of the pointer followed by single-finger drags, -1 between gestures.
     */
    private int pointer = -1;
    private float lastX;
    private float lastY;
    private Interaction interaction;
    /**
     * The cursor is drawn only when this sample lies within the visible range.
     */
    private int playbackSample = -1;
    private SpectrumRenderer.Frame spectrum;
    private boolean spectrumFailed;
    private boolean spectral;
    private boolean closeButton;
    private String frequency = "Frequency (Hz)";
    private String preparing = "Preparing spectrum…";
    private String failed = "Spectrum unavailable";
    private String amplitude = "Sample amplitude";
    private String seconds = "seconds";
    /**
     * Once spectrumViewport has been called, its range replaces the frame's own range in every
     * later spectrum draw.
     */
    private boolean hasViewport;
    private int visibleStart;
    private int visibleEnd;
    private double visibleLow;
    private double visibleHigh;
    /**
     * Midpoint and spans of the previous pinch sample, the baseline for the next one.
     */
    private float focusX;
    private float focusY;
    private float spanX;
    private float spanY;

    WaveformView(Context context) {
        super(context);
        setBackgroundColor(0xff101b18);
        setContentDescription("Audio waveform");
        setFocusable(true);
        tapping = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap position is converted to a fraction of the plot width and clamped to
                // 0..1; with density 2 and a 570 px view, the plot starts at 20 px and is 420 px
                // wide, so a tap at 230 px seeks to 0.5.
                if (interaction != null) interaction.seek(Math.max(0,
                        Math.min(1, (e.getX() - plotLeft()) / Math.max(1, plotWidth()))));
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                if (interaction != null) interaction.reset();
                return true;
            }
        });
    }

    void setFormat(CaptureFormat value) { format = value; }

    void reserveCloseButton() { reserveCloseButton(true); }

    /**
     * Moves the plot top down from 28 dp to 52 dp, leaving room above the plot, and shrinks the
     * plot height to match.
     */
    void reserveCloseButton(boolean value) {
        closeButton = value;
        invalidate();
    }

    /**
     * start and end are sample indices and low and high are frequency bounds.
     */
    void spectrumViewport(int start, int end, double low, double high) {
        visibleStart = start;
        visibleEnd = end;
        visibleLow = low;
        visibleHigh = high;
        hasViewport = true;
        invalidate();
    }

    void setPlaybackSample(int value) {
        playbackSample = value;
        postInvalidateOnAnimation();
    }

    void setSpectral(boolean value) { spectral = value; invalidate(); }

    void setSpectralLabels(String frequency, String preparing, String failed) {
        this.frequency = frequency;
        this.preparing = preparing;
        this.failed = failed;
    }

    void clearSpectrum() {
        spectrum = null;
        spectrumFailed = false;
        invalidate();
    }

    void showSpectrum(SpectrumRenderer.Frame value) {
        spectrum = value;
        // A null frame marks rendering as failed, so the failure text replaces the preparing text.
        spectrumFailed = value == null;
        postInvalidateOnAnimation();
    }

    /**
     * Uses pointer indices 0 and 1 only; with start true, or on the first move after pinching was
     * cleared, it records a baseline and sends nothing.
     */
    private void pinch(MotionEvent event, boolean start) {
        float x0 = event.getX(0), x1 = event.getX(1), y0 = event.getY(0), y1 = event.getY(1);
        float x = (x0 + x1) / 2f;
        float y = (y0 + y1) / 2f;
        float spanHorizontal = Math.abs(x1 - x0);
        float spanVertical = Math.abs(y1 - y0);
        if (!start && pinching) {
            // Spans are floored at 18 dp so fingers close together cannot give a near-zero or huge
            // factor; with density 2 a span going from 100 px to 200 px gives a factor of 2.
            float minimumSpan = 18 * getResources().getDisplayMetrics().density;
            double factorX = Math.max(spanHorizontal, minimumSpan) / Math.max(spanX, minimumSpan);
            double factorY = Math.max(spanVertical, minimumSpan) / Math.max(spanY, minimumSpan);
            double width = Math.max(1, plotWidth());
            double height = Math.max(1, plotHeight());
            double fraction = (focusX - plotLeft()) / width;
            // Measured up from the plot bottom, so 0 is the bottom edge and 1 the top edge.
            double frequencyFraction = (getHeight() - 32 * getResources().getDisplayMetrics().density - focusY) / height;
            // Sent before zoom so the receiver already has the vertical anchor when applying the
            // frequency factor.
            interaction.frequencyAnchor(Math.max(0, Math.min(1, frequencyFraction)));
            if (factorX != 1 || factorY != 1) interaction.zoom(factorX, factorY, fraction);
            // A midpoint moving right gives a negative fraction, matching the sign used for
            // one-finger drags.
            if (x != focusX) interaction.pan((focusX - x) / width);
            if (spectral && y != focusY) interaction.panFrequency((y - focusY) / height);
        }
        // The baseline is replaced on every call, so each move reports a factor relative to the
        // previous event, not to the start of the pinch.
        spanX = spanHorizontal;
        spanY = spanVertical;
        focusX = x;
        focusY = y;
        pinching = true;
    }

    /**
     * These mirror the plot rectangle used when drawing: the width is the view width minus the 10
     * dp left and 65 dp right margins, and the height is the view height minus the top margin and
     * the 32 dp bottom margin.
     */
    private float plotLeft() { return 10 * getResources().getDisplayMetrics().density; }
    private float plotWidth() { return getWidth() - 75 * getResources().getDisplayMetrics().density; }
    private float plotHeight() { return getHeight() - (closeButton ? 84 : 60) * getResources().getDisplayMetrics().density; }

    void setInteraction(Interaction value) { interaction = value; }

    void setInteractive(boolean value) { interactive = value; }

    void setLabels(String amplitude, String seconds) {
        this.amplitude = amplitude;
        this.seconds = seconds;
    }

    void show(MicTestAnalysis.Envelope value, double requestedScale) {
        data = value;
        // A requested scale of zero selects an automatic scale derived from the envelope's peak.
        scale = requestedScale == 0 ? MicTestAnalysis.autoScale(value.peak) : requestedScale;
        postInvalidateOnAnimation();
    }

    /**
     * With scale 128, top 56 and height 400, a value of 64 maps to 56 + 400 × (0.5 − 0.25) = 156,
     * and 0 maps to the vertical middle.
     */
    private float y(double value, float top, float height) {
        return (float) (top + height * (0.5 - value / (scale * 2.0)));
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent handle the touches instead.
        if (!interactive || interaction == null) return false;
        // The detector sees every event, including those handled below, so taps and double taps
        // are recognised alongside drags.
        tapping.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                pointer = event.getPointerId(0);
                lastX = event.getX(); lastY = event.getY();
                downX = lastX;
                downY = lastY;
                multiple = false;
                dragging = false;
                // The parent is asked not to intercept until a vertical scroll is recognised
                // below.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiple = true;
                // Records the pinch baseline; multiple stays set for the rest of the gesture.
                pinch(event, true);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with two or more pointers are handled entirely as a pinch.
                if (event.getPointerCount() >= 2) { pinch(event, false); break; }
                int index = event.findPointerIndex(pointer);
                if (index < 0) break;
                float x = event.getX(index), y = event.getY(index);
                if (!multiple) {
                    float movedX = x - downX;
                    float movedY = y - downY;
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // In waveform mode, a mostly vertical move past the slop before any drag
                    // starts hands the gesture back to the parent; for example, a move of 5 px
                    // across and 30 px down with a slop of 16 releases it, and lastX is not
                    // updated.
                    if (!spectral && !dragging && Math.abs(movedY) > slop && Math.abs(movedY) > Math.abs(movedX)) {
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                    // In spectral mode vertical movement alone can also start a drag, because it
                    // pans the frequency axis.
                    if (Math.abs(movedX) > slop || (spectral && Math.abs(movedY) > slop)) dragging = true;
                    if (dragging) {
                        // Only the change since the previous move is sent, scaled from pixels to a
                        // fraction of the plot width.
                        interaction.pan(-(x - lastX) / Math.max(1, plotWidth()));
                        if (spectral) interaction.panFrequency((y - lastY) / Math.max(1, plotHeight()));
                    }
                }
                // Updated even before the slop is passed, so the first pan covers only the
                // movement since the previous event, not the movement since the down event.
                lastX = x; lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Cleared so the next two-finger move records a fresh baseline instead of
                // comparing with the old finger pair.
                pinching = false;
                if (event.getPointerId(event.getActionIndex()) == pointer) {
                    // If the tracked pointer lifts, tracking moves to index 1 or 0, whichever was
                    // not lifted.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    pointer = event.getPointerId(remaining);
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A click is reported only when the gesture neither dragged nor used a second
                // finger.
                if (!dragging && !multiple) performClick();
                // falls through to release the pointer
            case MotionEvent.ACTION_CANCEL:
                pointer = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    /**
     * Places the frame bitmap by mapping the frame's own sample and frequency range into the
     * visible range, then clipping it to the plot; a frame covering samples 250..750 in a 0..1000
     * view with a 400 px plot spans 100 px to 300 px from the left edge.
     */
    private void drawSpectrum(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = 10 * density;
        float right = getWidth() - 65 * density;
        float top = (closeButton ? 52 : 28) * density;
        float bottom = getHeight() - 32 * density;
        float plotWidth = right - left;
        float plotHeight = bottom - top;
        if (plotWidth <= 0 || plotHeight <= 0) return;
        canvas.drawColor(0xff08070d);
        pen.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        pen.setColor(0xffd2bdd8);
        canvas.drawText(frequency, left, 17 * density, pen);
        if (spectrum == null) {
            canvas.drawText(spectrumFailed ? failed : preparing, left, top + plotHeight / 2, pen);
            return;
        }
        int start = hasViewport ? visibleStart : spectrum.start;
        int end = hasViewport ? visibleEnd : spectrum.end;
        double rangeBottom = hasViewport ? visibleLow : spectrum.low;
        double rangeTop = hasViewport ? visibleHigh : spectrum.high;
        // With an empty or inverted range only the title is drawn.
        if (end <= start || rangeTop <= rangeBottom) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        pen.setFilterBitmap(true);
        RectF destination = new RectF(left + (spectrum.start - start) * plotWidth / (end - start),
                top + (float) (plotHeight * (rangeTop - spectrum.high) / (rangeTop - rangeBottom)),
                left + (spectrum.end - start) * plotWidth / (end - start),
                top + (float) (plotHeight * (rangeTop - spectrum.low) / (rangeTop - rangeBottom)));
        canvas.drawBitmap(spectrum.image, null, destination, pen);
        canvas.restore();
        // Five evenly spaced frequency grid lines, each labelled; time labels go only on ticks 0,
        // 2 and 4, shifted so the text stays within the plot width.
        for (int tick = 0; tick <= 4; tick++) {
            double value = rangeTop - (rangeTop - rangeBottom) * tick / 4;
            float y = top + tick * plotHeight / 4;
            pen.setColor(0x20ffffff);
            pen.setStrokeWidth(density / 2);
            canvas.drawLine(left, y, right, y, pen);
            pen.setColor(0xffd2bdd8);
            canvas.drawText(String.format(Locale.ROOT, "%.0f", value), right + 5 * density, y + 3 * density, pen);
            float x = left + tick * plotWidth / 4;
            double time = start + (end - start) * tick / 4.0;
            if (tick % 2 == 0) {
                // Four decimals are used when the visible span is shorter than 0.1 s, otherwise
                // two.
                String text = String.format(Locale.ROOT, (end - start) / (double) spectrum.rate < 0.1
                        ? "%.4f" : "%.2f", time / spectrum.rate);
                canvas.drawText(text, Math.max(left, Math.min(right - pen.measureText(text), x - pen.measureText(text) / 2)), bottom + 14 * density, pen);
            }
        }
        canvas.drawText(seconds, right + 5 * density, bottom + 14 * density, pen);
        // A 60-pixel colour legend; i × 255 / 59 samples palette entries 0 through 255.
        for (int i = 0; i < 60; i++) {
            pen.setColor(Spectrogram.PALETTE[i * 255 / 59]);
            canvas.drawLine(left + i * density, top - 9 * density, left + i * density, top - 4 * density, pen);
        }
        pen.setColor(0xffd2bdd8);
        pen.setTextSize(8 * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText("−100 … 0 dBFS", left + 65 * density, top - 3 * density, pen);
        if (playbackSample >= start && playbackSample <= end) {
            // The cursor x is the playback sample's position between start and end, scaled to the
            // plot width.
            float x = left + (playbackSample - start) * plotWidth / (end - start);
            pen.setColor(0xffa2f1ed);
            pen.setStrokeWidth(1.5f * density);
            canvas.drawLine(x, top, x, bottom, pen);
        }
    }

    /**
     * Waveform mode uses the same margins as the spectrum; amplitude and time axes are drawn even
     * when there is no data.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spectral) { drawSpectrum(canvas); return; }
        float density = getResources().getDisplayMetrics().density;
        float left = 10 * density;
        float right = getWidth() - 65 * density;
        float top = (closeButton ? 52 : 28) * density;
        float bottom = getHeight() - 32 * density;
        float plotWidth = right - left;
        float plotHeight = bottom - top;
        if (plotWidth <= 0 || plotHeight <= 0) return;
        pen.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        pen.setStrokeWidth(density);
        pen.setColor(0xffb6cbc3);
        canvas.drawText(amplitude, left, 17 * density, pen);

        for (int tick = 0; tick <= 4; tick++) {
            // Tick values run scale, scale/2, 0, −scale/2, −scale from top to bottom, and the zero
            // line gets a brighter colour.
            double value = scale - tick * scale / 2;
            float y = top + tick * plotHeight / 4;
            pen.setColor(value == 0 ? 0xff6e8d7b : 0xff274338);
            canvas.drawLine(left, y, right, y, pen);
            pen.setColor(0xffb6cbc3);
            double displayedValue = value * format.units();
            // Integer formats print whole numbers unless the magnitude reaches one million, when
            // they switch to three significant digits; floating formats always use three
            // significant digits.
            String label = !format.floating && Math.abs(displayedValue) >= 1_000_000
                    ? String.format(Locale.ROOT, "%.3g", displayedValue)
                    : format.floating ? String.format(Locale.ROOT, "%.3g", displayedValue)
                    : String.format(Locale.ROOT, "%.0f", displayedValue);
            canvas.drawText((value > 0 ? "+" : "") + label, right + 5 * density, y + 3 * density, pen);
        }
        double visibleStart = data == null ? 0 : (double) data.start / format.rate;
        // Sample positions are converted to seconds; with no data, or an end of 0, the axis
        // defaults to 0 to 8 seconds.
        double visibleEnd = data == null || data.end == 0 ? 8 : (double) data.end / format.rate;
        for (int tick = 0; tick <= 4; tick++) {
            float x = left + tick * plotWidth / 4;
            pen.setColor(0xff274338);
            canvas.drawLine(x, top, x, bottom, pen);
            if (tick % 2 == 0) {
                double time = visibleStart + (visibleEnd - visibleStart) * tick / 4;
                // Precision grows as the span shrinks: five decimals below 0.01 s, four below 0.1
                // s, otherwise two.
                String label = String.format(Locale.ROOT, visibleEnd - visibleStart < .01 ? "%.5f"
                        : visibleEnd - visibleStart < .1 ? "%.4f" : "%.2f", time);
                pen.setColor(0xffb6cbc3);
                canvas.drawText(label, Math.max(left, Math.min(right - pen.measureText(label), x - pen.measureText(label) / 2)), bottom + 14 * density, pen);
            }
        }
        pen.setColor(0xffb6cbc3);
        canvas.drawText(seconds, right + 5 * density, bottom + 14 * density, pen);
        if (data == null || data.low.length == 0) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        pen.setStrokeWidth(density);
        pen.setColor(0xff40e6a3);
        // The exact arrays are used in place of low and high whenever they are present.
        float previousX = left, previousY = y(data.exactLow == null ? data.low[0] : data.exactLow[0], top, plotHeight);
        for (int i = 0; i < data.low.length; i++) {
            // Each bucket is centred in its slice; with 100 buckets and a 400 px plot, bucket 0 is
            // drawn 2 px from the left edge.
            float x = left + (i + .5f) * plotWidth / data.low.length;
            float lower = y(data.exactLow == null ? data.low[i] : data.exactLow[i], top, plotHeight);
            float upper = y(data.exactHigh == null ? data.high[i] : data.exactHigh[i], top, plotHeight);
            canvas.drawLine(x, lower, x, upper, pen);
            float middle = (lower + upper) / 2;
            // Consecutive bar midpoints are joined, tracing a centre line through the envelope.
            if (i > 0) canvas.drawLine(previousX, previousY, x, middle, pen);
            previousX = x;
            previousY = middle;
        }
        // A non-empty range is required because the cursor position divides by end − start.
        if (playbackSample >= data.start && playbackSample <= data.end && data.end > data.start) {
            float x = left + (playbackSample - data.start) * plotWidth / (data.end - data.start);
            pen.setColor(0xffffdc92);
            pen.setStrokeWidth(1.5f * density);
            canvas.drawLine(x, top, x, bottom, pen);
        }
        canvas.restore();
        // The arrow signals that the peak exceeds the axis range, so part of the envelope is
        // clipped.
        if (data.peak > scale) {
            pen.setColor(0xffffce78);
            canvas.drawText("↕", right - 14 * density, top + 14 * density, pen);
        }
    }
}
