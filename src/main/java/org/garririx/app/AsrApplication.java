/*
 * Builds one shared AutomaticWordChecks on first use and keeps it told whether any activity is
 * visible, using a count of started minus stopped activities. When the count reaches zero, the
 * background switch is delayed by 500 ms, and a start within that time cancels it.
 */
package org.garririx.app;

import android.os.Bundle;

public class AsrApplication extends android.app.Application {
    private int visible;private AutomaticWordChecks checker;
    private final android.os.Handler ui=new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable background=()->{if(visible==0&&checker!=null)checker.foreground(false);};
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    /**
     * Protected so a subclass can supply another checker. The factory makes sure the bundled
     * speech models are present before building an "es" OfflineSpeech.
     */
    protected AutomaticWordChecks createChecks(){return new AutomaticWordChecks(this,cancel->{
        SpeechModels.ensureBundled(this,cancel);return new OfflineSpeech(this,"es");});}

    synchronized AutomaticWordChecks checks(){
        // Synchronized so concurrent callers get a single instance, which starts with the
        // foreground state taken from the current visible count.
        if(checker==null){checker=createChecks();checker.foreground(visible>0);}return checker;}

    @Override public void onCreate(){super.onCreate();ProjectProfile.removeLegacyControls(this);settingsListener=(p,k)->{
        // Only the "warnings" and "warn_words" keys are forwarded. The listener is kept in a field
        // because SharedPreferences holds registered listeners only weakly.
        if(("warnings".equals(k)||"warn_words".equals(k))&&checker!=null)checker.settingsChanged();
    };
        getSharedPreferences("settings",MODE_PRIVATE).registerOnSharedPreferenceChangeListener(settingsListener);
        registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks(){
        public void onActivityCreated(android.app.Activity a,Bundle b){}
        public void onActivityStarted(android.app.Activity a){visible++;ui.removeCallbacks(background);
            if(checker!=null)checker.foreground(true);}
        public void onActivityResumed(android.app.Activity a){}
        public void onActivityPaused(android.app.Activity a){}
        // Clamped at zero so an unmatched stop cannot make the count negative.
        public void onActivityStopped(android.app.Activity a){visible=Math.max(0,visible-1);if(visible==0)ui.postDelayed(background,500L);}
        public void onActivitySaveInstanceState(android.app.Activity a,Bundle b){}
        public void onActivityDestroyed(android.app.Activity a){}});}

    @Override public void onTerminate(){if(checker!=null)checker.close();super.onTerminate();}
}
