/*
 * Silences the phone while a recording screen is open and puts things back afterwards. enter
 * quiets notifications through Do Not Disturb and turns off haptic feedback and touch sounds. It
 * saves each original value in a private preferences file before changing it. restore removes each
 * saved value or marker only once it has dealt with it, so a restore that fails or runs without
 * permission can be repeated later. The static owner makes one activity at a time the holder of
 * quiet mode, and each enter must be paired with leave from that same activity.
 */
package org.garririx.app;

import android.app.Activity;
import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.Condition;
import android.service.notification.ZenPolicy;

final class QuietRecording {
    static final String ENABLED = "quiet_sessions_enabled", OFFERED = "quiet_sessions_offered";
    private static final String RULE = "quiet_rule_id", PREVIOUS_FILTER = "quiet_previous_filter", RULE_ACTIVE = "quiet_rule_active";
    private static final String[] TOUCH = {Settings.System.HAPTIC_FEEDBACK_ENABLED, Settings.System.SOUND_EFFECTS_ENABLED};
    /**
     * The activity that currently holds quiet mode, or null. complete caches whether its enter
     * call fully succeeded, so repeat calls from that activity return it without touching settings
     * again.
     */
    private static Activity owner;
    private static boolean complete;

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("quiet_recording", Context.MODE_PRIVATE); }
    static boolean enabled(Context c) { return prefs(c).getBoolean(ENABLED, false); }
    static boolean dndAccess(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); return m != null && m.isNotificationPolicyAccessGranted(); }
    static boolean writeAccess(Context c) { return Settings.System.canWrite(c); }

    /**
     * Returns true only when notifications and every touch setting ended up quiet. A different
     * previous owner is released first, so its changes are restored before new ones are saved. A
     * setting already at 0 counts as quiet and is not recorded, so restore leaves it alone.
     */
    static boolean enter(Activity activity) {
        if (owner == activity) return complete;
        if (owner != null) leave(owner);
        if (!enabled(activity)) return false;
        owner = activity;
        complete = false;
        boolean dnd = false, touch = true;
        try {
            if (dndAccess(activity)) dnd = quietNotifications(activity);
        } catch (RuntimeException ex) {
            dnd = false;
        }
        for (String name : TOUCH) try {
            int current = Settings.System.getInt(activity.getContentResolver(), name, -1);
            if (current == 0) continue;
            if (current < 0 || !writeAccess(activity)) { touch = false; continue; }
            SharedPreferences p = prefs(activity);
            // The original is saved only when no earlier value is stored, so a later session after
            // an unfinished restore keeps the user's real setting rather than 0.
            if (!p.contains(name) && !p.edit().putInt(name, current).commit()) { touch = false; continue; }
            // The value is read back instead of trusting putInt alone.
            if (!Settings.System.putInt(activity.getContentResolver(), name, 0) || Settings.System.getInt(activity.getContentResolver(), name, -1) != 0) touch = false;
        } catch (RuntimeException ex) { touch = false; }
        complete = dnd && touch;
        return complete;
    }

    /**
     * On API 29 and above, uses an app-owned automatic rule that blocks all sounds and visual
     * effects but lets media play, created once and kept by id. Older versions switch the global
     * interruption filter to none.
     */
    private static boolean quietNotifications(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        SharedPreferences p = prefs(c);
        if (Build.VERSION.SDK_INT >= 29) {
            Uri condition = new Uri.Builder().scheme("condition").authority(c.getPackageName()).appendPath("participant-recording").build();
            String id = p.getString(RULE, null);
            if (id == null) {
                ZenPolicy.Builder policy = new ZenPolicy.Builder().disallowAllSounds().hideAllVisualEffects().allowMedia(true);
                if (Build.VERSION.SDK_INT >= 35) policy.allowPriorityChannels(false);
                AutomaticZenRule rule = new AutomaticZenRule(I18n.t(c, "Quiet recording mode", "Modo de grabación silenciosa"), null, new ComponentName(c, QuietSetupActivity.class), condition, policy.build(), NotificationManager.INTERRUPTION_FILTER_PRIORITY, true);
                id = m.addAutomaticZenRule(rule);
                if (id == null) return false;
                if (!p.edit().putString(RULE, id).commit()) { m.removeAutomaticZenRule(id); return false; }
            }
            AutomaticZenRule rule = m.getAutomaticZenRule(id);
            if (rule == null || !rule.isEnabled()) return false;
            // The active marker is written before the rule is switched on, so restore still turns
            // it off if the app stops in between.
            if (!p.edit().putBoolean(RULE_ACTIVE, true).commit()) return false;
            m.setAutomaticZenRuleState(id, new Condition(condition, "ASR", Condition.STATE_TRUE));
            return true;
        }
        int current = m.getCurrentInterruptionFilter();
        // The phone is already silent, so nothing is saved and restore will not change a filter
        // the user chose.
        if (current == NotificationManager.INTERRUPTION_FILTER_NONE) return true;
        if (current == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return false;
        if (!p.contains(PREVIOUS_FILTER) && !p.edit().putInt(PREVIOUS_FILTER, current).commit()) return false;
        m.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        return true;
    }

    static void leave(Activity activity) { if (owner == activity) { owner = null; complete = false; restore(activity); } }

    /**
     * Acts only on saved keys, so it can run when nothing was changed. A touch setting that is no
     * longer 0 was changed by the user, so its saved copy is simply dropped. A setting still at 0
     * is rewritten only with write access, and its key stays for a later try if that fails.
     */
    static void restore(Context c) {
        SharedPreferences p = prefs(c);
        for (String name : TOUCH) if (p.contains(name)) try {
            int current = Settings.System.getInt(c.getContentResolver(), name, -1);
            if (current >= 0 && (current != 0 || (writeAccess(c) && Settings.System.putInt(c.getContentResolver(), name, p.getInt(name, 1))))) p.edit().remove(name).commit();
        } catch (RuntimeException ex) { }
        if (!p.contains(PREVIOUS_FILTER) && !p.contains(RULE_ACTIVE)) return;
        try {
            NotificationManager m = c.getSystemService(NotificationManager.class);
            if (!dndAccess(c)) return;
            if (Build.VERSION.SDK_INT >= 29 && p.contains(RULE_ACTIVE)) {
                String id = p.getString(RULE, null);
                AutomaticZenRule rule = id == null ? null : m.getAutomaticZenRule(id);
                if (rule != null) m.setAutomaticZenRuleState(id, new Condition(rule.getConditionId(), "ASR", Condition.STATE_FALSE));
                p.edit().remove(RULE_ACTIVE).commit();
            }
            if (p.contains(PREVIOUS_FILTER)) {
                // The saved filter is put back only if the phone is still fully silent, so a mode
                // picked meanwhile is kept.
                if (m.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE) m.setInterruptionFilter(p.getInt(PREVIOUS_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL));
                p.edit().remove(PREVIOUS_FILTER).commit();
            }
        } catch (RuntimeException ex) { }
    }

    /**
     * Forgets the stored rule id once that rule no longer exists in the system, so the next enter
     * creates a new rule instead of failing on the missing one.
     */
    static void retryDeletedRule(Context c) {
        if (Build.VERSION.SDK_INT < 29 || !dndAccess(c)) return;
        String id = prefs(c).getString(RULE, null);
        if (id != null) try {
            if (c.getSystemService(NotificationManager.class).getAutomaticZenRule(id) == null) prefs(c).edit().remove(RULE).apply();
        } catch (RuntimeException ex) { }
    }
}
