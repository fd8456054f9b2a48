/*
 * Applies a Do Not Disturb interruption filter through NotificationManager, building a fixed
 * priority policy when the priority filter is requested, and later undoes it. Before the first
 * priority policy change, setFilter has savePolicy store the existing categories, senders and
 * suppressed effects in default shared preferences. clearPolicy has restorePolicy put that saved
 * policy back and then resets the filter to allow all. The "default_priority_category" key marks
 * that a saved policy exists, and restore removes it. Each filter change here is preceded by
 * MuteController.setIgnoreRingerChange and followed by MuteController.scheduleRingerMonitor.
 */
package com.talvivik.buzzoff;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class DoNotDisturbPolicy {

    // Priority category bits cleared from and set on the saved categories
    static int clearBits = NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES
            | NotificationManager.Policy.PRIORITY_CATEGORY_CALLS | NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS;
    /**
     * CALLS is in both masks, so after clearing and setting, messages and repeat callers end up
     * off and calls end up on.
     */
    static int setBits = NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;

    // Set DND filter and configure Policy
    public static void setFilter(Context context, int newFilter) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without policy access nothing is changed, since the calls below need that access; an
        // UNKNOWN filter is ignored because it cannot be set.
        if(!nm.isNotificationPolicyAccessGranted() || newFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            return;
        }

        // Switch the filter directly unless a priority policy has to be configured; a filter
        // already in force is left as it is
        if (newFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY
                && newFilter != nm.getCurrentInterruptionFilter()) {
            // The ringer flag is set before the switch and the monitor is scheduled after it, in
            // the same order as the other filter changes in this class.
            MuteController.setIgnoreRingerChange(context);
            nm.setInterruptionFilter(newFilter);
            MuteController.scheduleRingerMonitor(context);
            Log.d("buzzoff.NotifMgr", "force new filter: " + newFilter);
        } else if (newFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            NotificationManager.Policy policy;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Get current policy
            int filter = nm.getNotificationPolicy().priorityCategories;
            int suppressedVisualEffects = 0;
            // Suppressed visual effects exist only from API 24, so on older devices this stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                suppressedVisualEffects = nm.getNotificationPolicy().suppressedVisualEffects;
            }

            // Use default if available
            filter = prefs.getInt("default_priority_category", filter);
            // Saved defaults win over the live policy, so a repeated call starts from the policy
            // stored before the first change rather than from the one this method forced.
            suppressedVisualEffects = prefs.getInt("default_priority_suppress", suppressedVisualEffects);

            // Example: saved REMINDERS|EVENTS|MESSAGES becomes REMINDERS|EVENTS|CALLS.
            filter = (filter & ~(clearBits)) | setBits;

            // Night mode clears two more categories and overrides the suppressed effects.
            if (prefs.getInt("activeProfile", 0) == 2) {
                Log.d("buzzoff.NotifMgr", " night mode");
                // With the example above, only CALLS is left; other saved bits such as alarms stay
                // untouched.
                filter &= ~(NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS | NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // This replaces the saved effects outright instead of adding to them.
                    suppressedVisualEffects = NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Calls from anyone and messages from contacts are fixed. Only the categories and
                // suppressed effects vary.
                policy = new NotificationManager.Policy(
                        filter,
                        NotificationManager.Policy.PRIORITY_SENDERS_ANY,
                        NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
                        suppressedVisualEffects
                );
            } else {
                // Before API 24 the constructor takes no suppressed effects.
                policy = new NotificationManager.Policy(
                        filter,
                        NotificationManager.Policy.PRIORITY_SENDERS_ANY,
                        NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS
                        );
            }

            // Skips all writes, and the ringer monitor calls, when both the filter and the policy
            // already match.
            if (nm.getCurrentInterruptionFilter() != newFilter ||
                    !nm.getNotificationPolicy().equals(policy)) {
                Log.d("buzzoff.NotifMgr", " current filter: " + nm.getCurrentInterruptionFilter()
                        + ", policy: " + nm.getNotificationPolicy().toString());
                // The save must come before setNotificationPolicy, or the forced policy would be
                // stored as the one to restore.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains("default_priority_category")) {
                    savePolicy(context);
                }
                // The policy is set before the filter, so the priority filter starts with the new
                // policy.
                nm.setNotificationPolicy(policy);
                MuteController.setIgnoreRingerChange(context);
                nm.setInterruptionFilter(newFilter);
                MuteController.scheduleRingerMonitor(context);
                Log.d("buzzoff.NotifMgr", "force new filter: " + newFilter + ", policy: " + policy.toString());
            }
        }
    }

    // Clear DND policy and filter
    public static void clearPolicy(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.isNotificationPolicyAccessGranted()) {
            // The restore runs even when the filter is already ALL, so the saved policy is always
            // written back and its key cleared.
            restorePolicy(context);
            // The filter is only changed, and the ringer calls made, when it is not already ALL.
            if(nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                MuteController.setIgnoreRingerChange(context);
                Log.d("buzzoff.NotifMgr", "clearPolicy new filter: " + nm.getCurrentInterruptionFilter()
                        + ", policy: " + nm.getNotificationPolicy().toString());
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                MuteController.scheduleRingerMonitor(context);
            }
        }
    }

    // Save the current DND policy categories, senders and suppressed effects
    private static void savePolicy(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.isNotificationPolicyAccessGranted()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Only the first save is kept; later calls do nothing until restorePolicy removes the
            // key.
            if (!prefs.contains("default_priority_category")) {
                Log.d("buzzoff.NotifMgr", "save interruptions filter: " + nm.getCurrentInterruptionFilter()
                        + ", policy: " + nm.getNotificationPolicy().toString());
                NotificationManager.Policy policy = nm.getNotificationPolicy();
                int priorityCategories = policy.priorityCategories;
                int priorityCallSenders = policy.priorityCallSenders;
                int priorityMessageSenders = policy.priorityMessageSenders;
                // Call senders go in the low 4 bits and message senders in the next 4; e.g. 1 and
                // 2 pack to 1 | 32 = 33.
                int priorityAll = priorityCallSenders | (priorityMessageSenders << 4);
                int suppressedVisualEffects = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    suppressedVisualEffects = policy.suppressedVisualEffects;
                }
                // apply writes in the background, but the in-memory preferences update at once, so
                // a following contains check sees the key.
                prefs.edit()
                        .putInt("default_priority_category", priorityCategories)
                        .putInt("default_priority_senders", priorityAll)
                        .putInt("default_priority_suppress", suppressedVisualEffects)
                        .apply();
                Log.d("buzzoff.NotifMgr", "save policy category: " + priorityCategories + ", senders: " + priorityAll);
            }
        }
    }

    // Restore the previously saved DND policy
    private static void restorePolicy(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.isNotificationPolicyAccessGranted()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains("default_priority_category")) {
                NotificationManager.Policy policy;
                int suppressedVisualEffects = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    suppressedVisualEffects = nm.getNotificationPolicy().suppressedVisualEffects;
                }
                int priorityCategories = prefs.getInt("default_priority_category", 0);
                int priorityAll = prefs.getInt("default_priority_senders", 0);
                // With no saved effects value, the live effects are kept.
                suppressedVisualEffects = prefs.getInt("default_priority_suppress", suppressedVisualEffects);
                Log.d("buzzoff.NotifMgr", "restore interruptions category: " + priorityCategories + ", senders: " + priorityAll);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Unpacks the senders saved by savePolicy: 33 & 0xf = 1 for calls, (33 >> 4) &
                    // 0xf = 2 for messages.
                    policy = new NotificationManager.Policy(
                            priorityCategories,
                            priorityAll & 0xf,
                            (priorityAll >> 4) & 0xf,
                            suppressedVisualEffects
                    );
                } else {
                    policy = new NotificationManager.Policy(
                            priorityCategories,
                            priorityAll & 0xf,
                            (priorityAll >> 4) & 0xf
                    );
                }
                // The policy is written only when it differs from the current one.
                if (!nm.getNotificationPolicy().equals(policy)) {
                    Log.d("buzzoff.NotifMgr", "restore policy: " + policy.toString());
                    nm.setNotificationPolicy(policy);
                }

                // Removing the category key lets the next priority change save afresh; the senders
                // key stays but is overwritten by that save.
                prefs.edit().remove("default_priority_category").remove("default_priority_suppress").apply();
            }
        }
    }
}
