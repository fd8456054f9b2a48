/*
 * Robolectric tests that drive the app's action broadcasts and its foreground mute notification.
 * They check the result through the ringer mode, shared preferences and the NOW entry that
 * MuteScheduler reads back. Each test starts from the Fixture state that start() sets up, with
 * dndEnable and 24-hour time switched on. Broadcasts go out through send(), which lets queued and
 * delayed work run before any assertion.
 */
package com.talvivik.buzzoff;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: the ActionHandler broadcasts and the mute notification. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Before
    public void setUp() throws Exception {
        start();
        // is24h fixes the time format, so the notification test can compare against the text
        // 12:15.
        prefs().edit().putBoolean("dndEnable", true).putBoolean("is24h", true).apply();
    }

    private void send(String action, String extra, int value) {
        // The action string is the package prefix plus the short name, and setPackage keeps the
        // broadcast inside this app.
        Intent intent = new Intent("com.talvivik.buzzoff.intent.action." + action).setPackage(app().getPackageName());
        if (extra != null) intent.putExtra(extra, value);
        app().sendBroadcast(intent);
        // idle() delivers the broadcast, and moving the clock three seconds on lets any work
        // scheduled in that span run before the caller asserts.
        idle();
        runUntil(now() + 3000);
    }

    /**
     * Only the silent ringer mode counts as muted, so vibrate would read as not muted here.
     */
    private boolean muted() {
        return audio().getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    @Test
    public void startWithoutExtraMutesAllDayAndToggleEndsIt() {
        // START with no extra is the all-day mute: it silences the ringer and sets dayMuteEnable.
        // Each TOGGLE then flips both of these back and forth.
        send("START", null, 0);
        assertTrue(muted());
        assertTrue(prefs().getBoolean("dayMuteEnable", false));

        send("TOGGLE", null, 0);
        assertFalse(muted());
        assertFalse(prefs().getBoolean("dayMuteEnable", true));
        send("TOGGLE", null, 0);
        assertTrue(muted());
    }

    @Test
    public void shortcutMutesForItsDuration() {
        // Shortcut 2 is the one whose toast reads +15 min, and it writes a NOW entry instead of
        // setting dayMuteEnable.
        send("START", "timer_shortcut", 2);
        assertTrue(muted());
        assertEquals("Silence +15 min", ShadowToast.getTextOfLatestToast());
        long end = new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime();
        // The end of the NOW entry must equal time(0, 12, 15) within one second, which matches the
        // +15 min in the toast.
        assertEquals(time(0, 12, 15), end, 1000);
        assertFalse(prefs().getBoolean("dayMuteEnable", false));

        // One minute past that end, the timer has run out and the ringer is back on.
        runUntil(time(0, 12, 16));
        assertFalse(muted());
    }

    @Test
    public void cancelEndsAQuickTimerAtOnce() {
        // A quick timer is set before START with timer 1, which both mutes and opens
        // TimerActivity.
        quickTimer(60);
        send("START", "timer", 1);
        assertTrue(muted());
        assertEquals("the timer dialog opens", TimerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // CANCEL unmutes and also removes the NOW entry, so findByType finds no row and returns
        // MuteState.NONE.
        send("CANCEL", null, 0);
        assertFalse(muted());
        assertTrue(MuteState.NONE.equals(new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW)));
    }

    @Test
    public void pauseUnmutesForFifteenMinutesWhileTheScheduleRuns() {
        // A night row from minute 660 to minute 840 (11:00 to 14:00) covers the test's clock, so
        // applying the mute logic silences the ringer.
        nightRow(11 * 60, 14 * 60);
        MuteController.applyMuteLogic(app(), 20);
        assertTrue(muted());

        // PAUSE lifts the mute for fifteen minutes only: the ringer is still on at 12:14 and
        // silent again at 12:16, while the row still runs.
        send("PAUSE", null, 0);
        assertFalse(muted());
        runUntil(time(0, 12, 14));
        assertFalse(muted());
        runUntil(time(0, 12, 16));
        assertTrue("muted again after the pause", muted());

        // Unlike PAUSE, CANCEL holds for the rest of this night: the ringer is on at 13:00, and
        // the next day's 11:00 start mutes it again by 11:01.
        send("CANCEL", null, 0);
        runUntil(time(0, 13, 0));
        assertFalse("a cancel holds until the night's end", muted());
        runUntil(time(1, 11, 1));
        assertTrue(muted());
    }

    @Test
    public void notificationShowsTheEndWithCancelAndPause() {
        quickTimer(15);
        MuteController.applyMuteLogic(app(), 20);
        // Starting the service builds the foreground notification, which the test reads back from
        // the service's shadow.
        AudioMuteService service = Robolectric.buildService(AudioMuteService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // With is24h set, the text is statusbar_text1 followed by the end time, 12:15.
        assertEquals(app().getString(R.string.statusbar_text1) + " 12:15", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Quick timer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The two actions come in a fixed order, CANCEL and then PAUSE, and a tap on the
        // notification opens TimerActivity.
        assertEquals(2, n.actions.length);
        assertEquals("com.talvivik.buzzoff.intent.action.CANCEL", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.talvivik.buzzoff.intent.action.PAUSE", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals(TimerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // after the trial the tap opens the cancel dialog, with no actions
        prefs().edit().putLong("installDate", time(-22, 12, 0)).apply();
        // A second start command rebuilds the notifications using the new installDate. Id 1 is the
        // mute notification and id 2 is the one that opens Promo.
        service.onStartCommand(null, 0, 2);
        Notification late = shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNull(late.actions);
        assertEquals(CancelActivity.class.getName(), shadowOf(late.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification promo = shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(Promo.class.getName(), shadowOf(promo.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
