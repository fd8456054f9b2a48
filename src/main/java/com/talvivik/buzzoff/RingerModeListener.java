/*
 * Mirrors ringer-mode and do-not-disturb changes into the app's preferences and mute actions on
 * API 23 and later, unless ignoreRingerChangeKey is set. A ringer mode other than normal records
 * whether it is vibrate, under the preference for the active profile. The current interruption
 * filter then decides whether ActionHandler gets a START or a CANCEL broadcast, and the alarms,
 * priority and none filters also record whether exceptions are allowed.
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

public class RingerModeListener extends BroadcastReceiver {
    final String logTag = "ringerModeChanged";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceive " + intent.getAction());

        // Only handled on Marshmallow and later
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // check if disabled
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(PrefKeys.ignoreRingerChangeKey, false)) {
            Log.d(logTag, PrefKeys.ignoreRingerChangeKey);
            return;
        }

        // Read the current ringer mode
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int ringerModeInt = audioManager.getRingerMode();

        switch (ringerModeInt) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i(logTag,"ringer_mode_changed: Silent");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i(logTag,"ringer_mode_changed: Normal");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i(logTag,"ringer_mode_changed: Vibrate");
                break;
        }


        try{
            // Pauses the receiver for 200 ms after the ringer mode has been read and before the
            // interruption filter is read; an interrupted sleep is swallowed.
            Thread.sleep(200);
        } catch(Exception e) {
            e.getLocalizedMessage();
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean vibrate = (ringerModeInt == AudioManager.RINGER_MODE_VIBRATE);

        // A normal ringer leaves all the vibrate preferences unchanged.
        if (ringerModeInt != AudioManager.RINGER_MODE_NORMAL) {
            // Profile 4 writes the quick timer's vibrateNow, which QuickFrag reads, and profile 2
            // writes vibrateNight; any other value, including the default 0, writes vibrateEnable.
            int activeProfile = preferences.getInt("activeProfile", 0);

            switch (activeProfile) {
                case 4:		// Quick timer
                    preferences.edit().putBoolean("vibrateNow", vibrate).apply();
                    break;

                case 2:     // Night time
                    preferences.edit().putBoolean("vibrateNight", vibrate).apply();
                    break;

                default:
                    preferences.edit().putBoolean("vibrateEnable", vibrate).apply();
                    break;
            }
        }

        // Find the settings of the current zen mode
        int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();

        Intent i = null;

        // Filter values outside these four send nothing.
        switch (currentInterruptionFilter) {

            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
            case NotificationManager.INTERRUPTION_FILTER_NONE:

                // Record if we should be getting exceptions
                boolean allowExc = (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY);

                // Only the priority filter lets exceptions through, so alarms-only and none both
                // store false; QuickFrag shows this through its no-exceptions checkbox.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("allowExceptions", allowExc).apply();

                i = new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.START");
                context.sendBroadcast(i);
                break;

            case NotificationManager.INTERRUPTION_FILTER_ALL:

                // Vibrate mode keeps muting on, otherwise cancel it
                if (vibrate) {
                    i = new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.START");
                    context.sendBroadcast(i);
                    break;
                }
                // Under the ALL filter, a normal or silent ringer sends CANCEL.
                i = new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff.intent.action.CANCEL");
                context.sendBroadcast(i);
                break;

        }
    }
}
