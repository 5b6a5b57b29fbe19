/*
 * Shows the moderator take screen in picture mode as a floating dialog rather than a full page.
 * page() builds a padded, shaped body with a centred heading and dims the screen behind it. The
 * window is sized to 89% of the display in each direction.
 */
package org.garririx.app;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dialog-styled moderator take screen in picture mode. */
public class ModeratorPictureActivity extends ModeratorTakeActivity {
    @Override boolean picture() { return true; }

    @Override int activityTheme() {
        return android.R.style.Theme_Material_Dialog_NoActionBar;
    }

    @Override void page(String title) {
        // colors and body are created here because this method builds the whole layout that later
        // steps fill.
        colors = new AppAppearance(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(8), dp(8), dp(8), dp(8));
        body.setBackground(shape(colors.surface));
        TextView heading = text(title, 18, true);
        heading.setGravity(Gravity.CENTER);
        add(body, heading);
        gap(body, 6);
        setContentView(body);
        // Touching outside the dialog closes the screen.
        setFinishOnTouchOutside(true);
        Window window = getWindow();
        // A transparent window background leaves only the shaped body visible over the dimmed
        // screen.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.52f);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 1080 × 2400 display gives a window of 961 × 2136 pixels (1080 × 0.89 = 961.2, rounded
        // to 961).
        window.setLayout(Math.round(metrics.widthPixels * 0.89f),
                Math.round(metrics.heightPixels * 0.89f));
    }
}
