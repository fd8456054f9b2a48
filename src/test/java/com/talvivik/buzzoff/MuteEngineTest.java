/*
 * Checks the mute engine end to end. Schedule rows and quick timers are stored through
 * MuteScheduler, MuteController applies them, and the tests check the resulting ringer mode,
 * volumes, Do Not Disturb policy and saved preferences. Tests either call applyMuteLogic for an
 * immediate result, or call scheduleUpdate and let runUntil fire the alarms the engine sets, so
 * each mute and unmute must come from an alarm. Saved states such as the ring volume are written
 * when muting and removed on restore, so several tests check both that a key holds a value and
 * that it is later gone.
 */
package com.talvivik.buzzoff;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 18 and 19: the mute engine, the alarm clock, time changes. */
@RunWith(RobolectricTestRunner.class)
public class MuteEngineTest {
    /**
     * The sandbox's notification manager; the priority test grants it policy access and reads the
     * interruption filter back from it.
     */
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        start();
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        prefs().edit().putBoolean("dndEnable", true).apply();
    }

    @Test
    public void nightRowMutesEachNightAndRestoresAfter() {
        // 30*60 minutes is 06:00 on the next day. scheduleUpdate with 0 leaves the work to alarms,
        // so nothing changes before 22:00.
        nightRow(22 * 60, 30 * 60);
        MuteController.scheduleUpdate(app(), 0);
        runUntil(time(0, 21, 59));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        runUntil(time(0, 22, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // While muted, the ring volume of 5 is saved and mute_until holds the row's end, 06:00 on
        // the next day.
        assertEquals(5, prefs().getInt("saved_notif_volume_state", 0));
        assertEquals(time(1, 6, 0), prefs().getLong("mute_until", 0));
        assertEquals(2, prefs().getInt("activeProfile", 0));
        assertEquals(AudioMuteService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        runUntil(time(1, 6, 1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // Unmuting restores volume 5 and removes mute_until.
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(prefs().contains("mute_until"));

        // no app interaction between one night and the next
        runUntil(time(1, 22, 1));
        // Nothing else runs between the nights, so the engine itself must have left an alarm for
        // the next night's mute.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }

    @Test
    public void dndOffStopsSchedulesButNotTheQuickTimer() {
        // With dndEnable off, the 11:00–13:00 row is in force at noon yet leaves the ringer
        // normal, while a quick timer still mutes.
        nightRow(11 * 60, 13 * 60);
        prefs().edit().putBoolean("dndEnable", false).apply();
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(4, prefs().getInt("activeProfile", 0));
    }

    @Test
    public void vibrateProfileAndMediaFollowTheRules() {
        // Because disable_media is set, the music volume of 6 is saved while muted. vibrateNow
        // makes the quick timer vibrate instead of going silent. By 12:16 the 15-minute timer has
        // ended and the saved media key is gone.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        prefs().edit().putBoolean("vibrateNow", true).putBoolean("disable_media", true).apply();
        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertEquals(6, prefs().getInt("saved_media_state", 0));

        runUntil(time(0, 12, 16));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertFalse(prefs().contains("saved_media_state"));
    }

    @Test
    public void savedVibrateComesBackAsVibrateOnlyWithStrictRestore() {
        // Vibrate with a ring volume of 0 is saved as -1. With restore_vibrate on, the end of the
        // timer brings back vibrate rather than normal.
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio().setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        prefs().edit().putBoolean("restore_vibrate", true).apply();
        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(-1, prefs().getInt("saved_notif_volume_state", 0));

        runUntil(time(0, 12, 16));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertFalse(prefs().contains("saved_notif_volume_state"));
    }

    @Test
    public void priorityModeSetsTheDndPolicyAndPutsTheUsersBack() {
        // The user's policy has categories 31, call senders 2 and message senders 1. The senders
        // are saved packed as 2 | (1 << 4) = 18, and all three values are back once the timer ends
        // at 12:15.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setNotificationPolicy(new NotificationManager.Policy(31, 2, 1, 0));
        prefs().edit().putBoolean("priority_intr", true).apply();
        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        // (31 & ~28) | 8 = 11
        assertEquals(11, notifications.getNotificationPolicy().priorityCategories);
        assertEquals(2 | (1 << 4), prefs().getInt("default_priority_senders", 0));

        runUntil(time(0, 12, 16));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        NotificationManager.Policy restored = notifications.getNotificationPolicy();
        assertEquals(31, restored.priorityCategories);
        assertEquals(2, restored.priorityCallSenders);
        assertEquals(1, restored.priorityMessageSenders);

        // with no exceptions the filter is NONE; applying it again leaves the user's policy alone
        prefs().edit().putBoolean("allowExceptions", false).apply();
        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertEquals(31, notifications.getNotificationPolicy().priorityCategories);
    }

    @Test
    public void manualAllDayMuteHoldsWithoutAnEvent() {
        // dayMuteEnable mutes at once with mute_until 0, since there is no end time, and
        // event_info holds the all-day label.
        prefs().edit().putBoolean("dayMuteEnable", true).apply();
        MuteController.applyMuteLogic(app(), 20);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(0, prefs().getLong("mute_until", -1));
        assertEquals(app().getString(R.string.mute_time_allday), prefs().getString("event_info", ""));
    }

    @Test
    public void alarmClockEndsTheNightWhenAsked() {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(app(), 0, new Intent(app(), MainActivity.class), 0);
        // The alarm clock at 06:30 falls inside the 22:00–07:00 night (31*60 is 07:00 on the next
        // day). With nightEndWithAlarm set, the night ends at 06:30 and does not come back by
        // 06:45.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time(1, 6, 30), show), show);
        prefs().edit().putBoolean(PrefKeys.nightEndWithAlarm, true).apply();
        nightRow(22 * 60, 31 * 60);
        MuteController.scheduleUpdate(app(), 0);
        runUntil(time(0, 22, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        // the unmute for the alarm clock was set when muting
        runUntil(time(1, 6, 31));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        runUntil(time(1, 6, 45));
        assertEquals("the night stays ended", AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void timeChangeReschedulesAtMostEveryQuarterHour() {
        // The 12:30–13:00 row starts after noon, so the time-change broadcast must leave an alarm
        // for 12:30.
        nightRow(12 * 60 + 30, 13 * 60);
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(app().getPackageName()));
        idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
        runUntil(time(0, 12, 1));
        assertEquals(time(0, 12, 30), alarms().peekNextScheduledAlarm().triggerAtTime);

        // The rows are deleted and a second time change arrives a minute later. It is ignored, so
        // the 12:30 alarm stays.
        new MuteScheduler(app()).open().deleteDays(0x7f, MuteScheduler.MuteMode.NIGHT);
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(app().getPackageName()));
        runUntil(time(0, 12, 2));
        assertEquals("ignored within 15 minutes", time(0, 12, 30), alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
