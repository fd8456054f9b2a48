package com.talvivik.buzzoff;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.talvivik.buzzoff.stubs.CalendarProviderStub;
import com.talvivik.buzzoff.stubs.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: a fixed clock (Wednesday 16 Dec 2026, 12:00), the host's stand-in providers. */
final class Fixture {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric's clock, which the app's code reads; the test classes' own clock is the real one. */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Local time dayOffset days from the test's Wednesday, at hour:minute. */
    static long time(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 16 + dayOffset, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Sets the clock to Wednesday noon, a trial in force, ring volume 5 with muting by ringer mode, the
     * providers and a fresh mute state.
     */
    static void start() throws Exception {
        SystemClock.setCurrentTimeMillis(time(0, 12, 0));
        prefs().edit().putLong("installDate", time(0, 12, 0)).putBoolean("priority_intr", false).apply();
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        android.provider.Settings.System.putString(app().getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        // the app's static state outlives a test in this sandbox
        setStatic(MuteController.class, "muteStateKnown", false);
        setStatic(MainActivity.class, "isPremium", false);
        setStatic(MainActivity.class, "debugMode", false);
        for (String tab : new String[]{"dndFragment", "quickFragment", "rulesFragment"})
            setStatic(MainActivity.class, tab, null);
        setStatic(OnTimeChangedListener.class, "lastChangeTime", 0L);
        setStatic(MyCalendar.class, "lastReceiveTime", 0L);
        setStatic(AlarmReceiver.class, "lastCalendarCheck", 0L);
        setStatic(PhoneStateListener.class, "callState", 0);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A mute of the quick timer from now until the minutes have passed, as its buttons write it. */
    static void quickTimer(int minutes) {
        MuteScheduler db = new MuteScheduler(app()).open();
        db.addEntry(MuteScheduler.MuteMode.NOW, now(), now() + minutes * 60000L, 0, "Quick timer");
        db.close();
    }

    static void nightRow(int start, int end) {
        MuteScheduler db = new MuteScheduler(app()).open();
        db.saveSchedule(0x7f, start, end, MuteScheduler.MuteMode.NIGHT);
        db.close();
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock forward, running due handlers, each alarm a moment after its time. */
    static void runUntil(long ms) {
        idle();
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
            boolean fire = next != null && next.triggerAtTime <= ms;
            long to = fire ? next.triggerAtTime + 500 : ms;
            if (to > now()) SystemClock.setCurrentTimeMillis(to);
            idle();
            if (!fire) return;
            if (alarms().getScheduledAlarms().contains(next)) {
                alarms().fireAlarm(next);
                idle();
            }
        }
    }

    private Fixture() {
    }
}
