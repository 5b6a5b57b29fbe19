/*
 * Resolves the app's launcher activity through the package manager, runs it to the resumed state,
 * then walks its window's view tree depth-first before drawing that tree into a bitmap; main lets
 * the test run as a plain program.
 */
package org.garririx.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The host's part: starts the manifest's launcher activity, prints its texts and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Takes the first match; get(0) throws IndexOutOfBoundsException when the package declares
        // no launcher activity.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Runs tasks posted to the main looper during setup, so views reflect them before being
        // read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap rejects zero sizes, so an unlaid-out 0x0 window still yields a 1x1 bitmap.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Relative to the working directory; FileOutputStream throws if the target folder is
        // absent.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, so text inside hidden or gone containers is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
