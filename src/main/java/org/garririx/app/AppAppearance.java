/*
 * Picks the light or dark palette from the "theme" setting, where "system" follows the device
 * night mode. apply sets the matching activity theme and bar colours, then returns the palette
 * that views are coloured from.
 */
package org.garririx.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

final class AppAppearance {
    final boolean dark; final int bg, surface, ink, muted, accent, onAccent, line, pale, danger, warningBg, warningInk;
    AppAppearance(Context c){String m=c.getSharedPreferences("settings",Context.MODE_PRIVATE).getString("theme","system");
        // Because && binds tighter than ||, the result is dark for "dark", or for "system" while
        // night mode is on. Any other value, such as "light", gives the light palette.
        dark="dark".equals(m)||"system".equals(m)&&(c.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
        bg=dark?0xff111a18:0xfff4f7f5;surface=dark?0xff1c2824:Color.WHITE;ink=dark?0xffe7f2ec:0xff183a33;
        muted=dark?0xffabbeb4:0xff60746b;accent=dark?0xff73dcbb:0xff087f72;onAccent=dark?0xff08392c:Color.WHITE;
        line=dark?0xff34483e:0xffd8e4dc;pale=dark?0xff23463a:0xffe4f3eb;danger=dark?0xffc95049:0xffb13d36;
        warningBg=dark?0xff3c3020:0xfffff1d8;warningInk=dark?0xffffd293:0xff805619;}
    /**
     * setTheme only affects views inflated afterwards, so callers run this before building their
     * layout.
     */
    static AppAppearance apply(Activity a){AppAppearance p=new AppAppearance(a);a.setTheme(p.dark?R.style.AppThemeDark:R.style.AppTheme);
        a.getWindow().setStatusBarColor(p.bg);a.getWindow().setNavigationBarColor(p.bg);
        // The light flags ask for dark bar icons on the light palette. The navigation-bar flag is
        // added only on API 26 or later.
        a.getWindow().getDecorView().setSystemUiVisibility((p.dark?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)|
            (!p.dark&&Build.VERSION.SDK_INT>=26?View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:0));return p;}
}
