/*
 * Mirrors system Do Not Disturb changes into the app's own muting, on API 23 and up only. A
 * broadcast goes on only when the ignore flag is off, the action is the filter-changed one and
 * ringer monitoring is on. It then records vibrate mode into the active profile's vibrate
 * preference and broadcasts START or CANCEL to ActionHandler. Filter ALL cancels unless the ringer
 * vibrates; ALARMS, NONE and PRIORITY all start, with allowExceptions set only for PRIORITY.
 */
package com.talvivik.buzzoff;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class InterruptionFilterChangedReceiver extends BroadcastReceiver {
    String logTag = "InterruptionChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive " + intent.getAction());
        if (Build.VERSION.SDK_INT < 23) {
            // interruption filter API needs API 23
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The ignore flag is checked before the action test, so every broadcast arriving here is
        // dropped while it is set.
        if (prefs.getBoolean(PrefKeys.ignoreRingerChangeKey, false)) {
            Log.d(logTag, PrefKeys.ignoreRingerChangeKey);
            return;
        }
        // Any action other than the interruption-filter change returns here without touching
        // prefs.
        if (!intent.getAction().equals(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
            return;
        }
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int filter = mNM.getCurrentInterruptionFilter();
        Log.i(logTag,"new interruption filter " + filter);

        // only act if ringer monitoring is enabled
        if (!prefs.getBoolean("monitor_ringer_state", false))
            return;

        // vibs is only ever set to true, so a ringer in normal or silent mode leaves the stored
        // vibrate preference as it was.
        boolean vibs = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // see if phone vibrate mode is on right now, then turn vibrate on too
        if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibs = true;
        }
        // update our profile with new vibrate setting
        if (vibs) {
            // Profile numbers pick the key: 4 writes vibrateNow, 2 writes vibrateNight, and any
            // other value, including the default 0, writes vibrateEnable.
            int profile = prefs.getInt("activeProfile", 0);
            if (profile == 4) { // now
                prefs.edit().putBoolean("vibrateNow", vibs).apply();
            } else if (profile == 2) // night
                prefs.edit().putBoolean("vibrateNight", vibs).apply();
            else
                prefs.edit().putBoolean("vibrateEnable", vibs).apply();
        }

        // start or cancel Dnd as interruption flag changes
        switch (filter) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                // With every interruption allowed, a vibrating ringer still counts as muted and
                // sends START; otherwise CANCEL.
                if (vibs)
                    context.sendBroadcast(new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.START"));
                else
                    context.sendBroadcast(new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.CANCEL"));
                break;
            // ALARMS and NONE have no break, so all three restrictive filters run the shared
            // branch below.
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                // turn on if not already
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                // turn on if not already
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                // Example: PRIORITY stores allowExceptions=true, while ALARMS or NONE store false;
                // the value is written before START is broadcast.
                boolean exceptions = false;
                if (filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                    exceptions = true;
                prefs.edit().putBoolean("allowExceptions", exceptions).apply();
                context.sendBroadcast(new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.START"));
                break;
        }
    }
}
