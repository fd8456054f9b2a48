package com.talvivik.buzzoff;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * AlarmScheduler queries the next alarm clock time and schedules or cancels an unmute broadcast for it.
 */
public class AlarmScheduler {

    /**
     * Shared by schedule and cancel. Both must build the same intent with this code for cancel to
     * match the pending alarm.
     */
    int requestCode = 100;

    // Returns the trigger time of the next alarm clock, or 0 if there is none in the future.
    @TargetApi(21)
    public long getNextAlarmTime(Context context) {

        long alarmSystemTime = 0;
        // getNextAlarmClock exists from API 21; older systems report no alarm.
        if (Build.VERSION.SDK_INT < 21)
            return 0;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo nextAlarm = alarmManager.getNextAlarmClock();
            if (nextAlarm != null) {
                alarmSystemTime = nextAlarm.getTriggerTime();
                // A trigger time already past counts as none.
                if (System.currentTimeMillis() > alarmSystemTime) {
                    alarmSystemTime = 0;
                }
            }

        } catch (RuntimeException ex) {
            Log.e("buzzoff", "getNextAlarmClockTime error: " + Log.getStackTraceString(ex));
            return 0;
        }

        return alarmSystemTime;
    }


    @TargetApi(19)
    public void scheduleUnmute(Context context, long atMs) {
        Log.d("buzzoff", "scheduleUmuteForAlarmClock at " + MuteController.formatTimestamp(atMs));

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent unmuteIntent = new Intent(context, AlarmClockHandler.class);
        // With the fixed request code, FLAG_UPDATE_CURRENT means a new call replaces any earlier
        // unmute alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, unmuteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP: wall-clock time that wakes the device. setExact needs API 19.
        alarm.setExact(AlarmManager.RTC_WAKEUP, atMs, pi);
    }

    public void cancelUnmute(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent unmuteIntent = new Intent(context, AlarmClockHandler.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, unmuteIntent, 0);
        alarm.cancel(pi);
    }





}
