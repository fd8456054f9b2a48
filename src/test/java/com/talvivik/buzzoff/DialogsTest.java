/*
 * Drives the quick-timer dialog and the cancel dialog through their buttons under Robolectric.
 * Each test then checks the stored quick-timer end, the preferences and the ringer mode that
 * follow. Every test starts from the fixture's noon with schedules on and a 24-hour clock, so
 * labels read like "12:15" and end times can be compared with Fixture.time. The ringer is read
 * only after runUntil has moved the clock and fired due alarms and handlers.
 */
package com.talvivik.buzzoff;

import android.media.AudioManager;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;

/** Jobs 11 and 12: the timer dialog and the cancel dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void setUp() throws Exception {
        start();
        // is24h keeps the dialog's label in the "12:15" form, and dndEnable lets the schedule rows
        // used below take effect.
        prefs().edit().putBoolean("dndEnable", true).putBoolean("is24h", true).apply();
    }

    /**
     * Opens a fresh scheduler and reads the end of the quick-timer entry (MuteMode.NOW), which is
     * the value OK writes.
     */
    private long nowEnd() {
        return new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime();
    }

    @Test
    public void timerDialogAddsQuartersAndOkMutesUntilThen() {
        // From noon, More, More, Less gives 12:15, then 12:30, then back to 12:15. The volume bar
        // shows the ring volume of 5 that the fixture set.
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.findViewById(R.id.buttonMore).performClick();
        timer.findViewById(R.id.buttonMore).performClick();
        timer.findViewById(R.id.buttonLess).performClick();
        assertEquals("12:15", ((TextView) timer.findViewById(R.id.quickTimePickerBtn)).getText().toString());
        assertEquals(5, ((SeekBar) timer.findViewById(R.id.volBar1)).getProgress());

        // OK closes the dialog and stores 12:15 as the quick timer's end, and by 12:01 the ringer
        // is silent.
        timer.findViewById(R.id.quick_ok).performClick();
        assertTrue(timer.isFinishing());
        assertEquals(time(0, 12, 15), nowEnd());
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }

    @Test
    public void timerDialogMovesTheEndOfTheEventInForce() {
        // A night row from 11:00 to 13:00 is in force at noon, so the dialog opens on that night's
        // end rather than on now.
        nightRow(11 * 60, 13 * 60);
        MuteController.applyMuteLogic(app(), 20);
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals("13:00", ((TextView) timer.findViewById(R.id.quickTimePickerBtn)).getText().toString());
        // One more quarter moves the end to 13:15, so the phone is still silent at 13:10 and back
        // to normal at 13:16.
        timer.findViewById(R.id.buttonMore).performClick();
        timer.findViewById(R.id.quick_ok).performClick();
        runUntil(time(0, 13, 10));
        assertEquals("the night now ends at 13:15", AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        runUntil(time(0, 13, 16));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void quartersSnapToTheClock() {
        // Steps snap to the nearest quarter. From 12:07, one quarter gives 12:22, which is nearer
        // 12:15 than 12:30, so it rounds down. One more quarter gives 12:30. Two quarters back
        // reach 12:00, which is before now, so muteEnd becomes 0.
        SystemClock.setCurrentTimeMillis(time(0, 12, 7));
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.extendMute(1);
        assertEquals("12:22 rounds down", time(0, 12, 15), timer.muteEnd);
        timer.extendMute(1);
        assertEquals(time(0, 12, 30), timer.muteEnd);
        timer.shortenMute(2);
        assertEquals("two quarters back past now clear it", 0, timer.muteEnd);

        SystemClock.setCurrentTimeMillis(time(0, 12, 11));
        // Setting muteEnd to -1 before each step makes the step start from the new clock. At 12:11
        // plus a quarter the end is 12:26, which rounds up to 12:30. At 12:11 plus four quarters
        // the end is 13:11, which rounds up to 13:15.
        timer.muteEnd = -1;
        timer.extendMute(1);
        assertEquals("12:26 rounds up", time(0, 12, 30), timer.muteEnd);
        timer.muteEnd = -1;
        timer.extendMute(4);
        assertEquals("an hour held from 12:11 rounds up one quarter", time(0, 13, 15), timer.muteEnd);
    }

    @Test
    public void timerDialogOkWithoutATimeMutesAllDayAndKeepsTheExceptionsChoice() {
        // With no time chosen, OK turns on the all-day mute and must leave allowExceptions at the
        // false set here.
        prefs().edit().putBoolean("allowExceptions", false).apply();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.findViewById(R.id.quick_ok).performClick();
        assertTrue(prefs().getBoolean("dayMuteEnable", false));
        assertFalse(prefs().getBoolean("allowExceptions", true));
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }

    @Test
    public void timerDialogClearEndsTheMute() {
        // A 30-minute quick timer is applied first so that Clear has a mute to end. Afterwards the
        // NOW entry must equal MuteState.NONE.
        quickTimer(30);
        MuteController.applyMuteLogic(app(), 20);
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        timer.findViewById(R.id.quick_clear).performClick();
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(MuteState.NONE.equals(new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW)));
    }

    @Test
    public void cancelDialogNamesTheMuteAndItsButtonsAct() {
        // A night row from 11:00 to 14:00 is in force at noon, so the dialog text opens with its
        // span followed by the night label.
        nightRow(11 * 60, 14 * 60);
        MuteController.applyMuteLogic(app(), 20);
        CancelActivity dialog = Robolectric.buildActivity(CancelActivity.class).setup().get();
        String text = ((TextView) dialog.findViewById(R.id.cancelMute_text)).getText().toString();
        assertTrue(text, text.startsWith("11:00-14:00: " + app().getString(R.string.mute_time_night)));

        // No keeps the mute. Maybe lifts it by 12:02 and it is back by 12:17, a 15-minute pause.
        // Yes ends it, and it stays off at 13:00 although the row runs to 14:00. Each button is
        // pressed on a newly built dialog.
        dialog.findViewById(R.id.cancelMute_btnNo).performClick();
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        Robolectric.buildActivity(CancelActivity.class).setup().get().findViewById(R.id.cancelMute_btnMaybe).performClick();
        runUntil(time(0, 12, 2));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        runUntil(time(0, 12, 17));
        assertEquals("maybe pauses 15 minutes", AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        Robolectric.buildActivity(CancelActivity.class).setup().get().findViewById(R.id.cancelMute_btnYes).performClick();
        runUntil(time(0, 13, 0));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }
}
