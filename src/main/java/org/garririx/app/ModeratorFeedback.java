/*
 * Turns moderator review state into per-sentence messages for the recorder, and draws the pulsing
 * rounded highlight used behind them. Glow redraws itself on a timer while system animations are
 * enabled.
 */
package org.garririx.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModeratorFeedback {
    /**
     * Maps sentence number to message. Local repair flags are added first, and a redo verdict for
     * the same number replaces that text because SparseArray.put overwrites.
     */
    static SparseArray<String> requests(Context context, SessionStore.Session session,
                                        JSONObject state) {
        SparseArray<String> result = new SparseArray<>();
        JSONArray takes = state.optJSONArray("takes");
        for (int n = 1; n <= session.size(); n++) {
            JSONObject local = session.records.optJSONObject(String.valueOf(n));
            if (local != null && local.optBoolean("repair_requested"))
                result.put(n, I18n.t(context, "Organizer requested a replacement",
                        "El organizador pidió repetir esta frase"));
        }
        if (takes == null) return result;
        for (int i = 0; i < takes.length(); i++) {
            JSONObject take = takes.optJSONObject(i);
            if (take == null || !"redo".equals(take.optString("review"))) continue;
            int number = take.optInt("n");
            JSONObject local = session.records.optJSONObject(String.valueOf(number));
            // A verdict applies only if its fingerprint v still equals the id of the locally
            // stored take, so verdicts on takes already re-recorded are skipped. Sentence n is at
            // index n - 1.
            if (local == null ||
                    !ReviewSync.takeId(local, session, number - 1).equals(
                            take.optString("v"))) continue;
            // A blank reason falls back to the generic request.
            String reason = take.optString("reason").trim();
            result.put(number, reason.isEmpty()
                    ? I18n.t(context, "Please rerecord this sentence.",
                    "Vuelve a grabar esta frase.") : reason);
        }
        return result;
    }

    static final class Glow extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Runnable next = this::invalidateSelf;
        private final boolean dark;
        private final float dp;
        private final boolean animate;

        Glow(Context context, boolean dark) {
            this.dark = dark;
            dp = context.getResources().getDisplayMetrics().density;
            // An animator duration scale of 0 disables the pulse and fixes it at 0.65.
            animate = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        }

        static int ink(boolean dark) { return dark ? 0xFFF5EAFF : 0xFF47206A; }

        @Override public void draw(Canvas canvas) {
            long time = SystemClock.uptimeMillis();
            // Runs from 0 to 1 and back every 2200 ms: 0 at time 0 and 1 at 1100 ms.
            float pulse = animate ? (float) (.5 - .5 * Math.cos(2 * time * Math.PI / 2200)) : .65f;
            box.set(getBounds());
            box.inset(dp, dp);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dark ? 0xFF392249 : 0xFFF4EAFF);
            canvas.drawRoundRect(box, 11 * dp, 11 * dp, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Four rings nest inside the fill: each is inset one dp further and has a corner
            // radius one dp smaller.
            for (int i = 0; i < 4; i++) {
                paint.setStrokeWidth((i == 0 ? 1.8f : 1.2f) * dp);
                paint.setColor(dark ? 0xFFD497FF : 0xFF8B40C9);
                // Base alpha is 145 for the outer ring and 36, 18 and 12 for the inner ones,
                // scaled by 0.62 to 1.0. At pulse 0 the outer ring gets 89.
                paint.setAlpha((int) ((i == 0 ? 145 : 36 / i) * (.62 + .38 * pulse)));
                canvas.drawRoundRect(box, (11 - i) * dp, (11 - i) * dp, paint);
                box.inset(dp, dp);
            }
            // Rescheduling stops once the drawable is hidden or detached.
            if (animate && isVisible() && getCallback() != null)
                scheduleSelf(next, time + 50);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
