/*
 * Robolectric tests of the calendar mute. Meetings are inserted into the calendar provider, picked
 * up by MyCalendar, and stored as a CALENDAR entry in MuteScheduler, whose times and label the
 * tests then read back. Other tests drive CalendarRules, MeetingEarlyConfig and CalendarList and
 * check the preferences these screens write. The rest cover the parsing of duration strings and
 * what an expired trial resets.
 */
package com.talvivik.buzzoff;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the calendar rules and muting during meetings. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Before
    public void setUp() throws Exception {
        start();
        // calendarIds holds the followed calendar ids as a string, so at first only Work, with id
        // 1, is followed and meetings on calendar 2 are ignored.
        prefs().edit().putBoolean("dndEnable", true).putBoolean("calendarEnable", true)
                .putString("calendarIds", "1").apply();
        calendar(1, "Work");
        calendar(2, "Family");
    }

    /**
     * Each row gets an explicit _id, so meetings and the chosen calendar list can refer to it.
     */
    private void calendar(int id, String name) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("calendar_displayName", name);
        app().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), v);
    }

    /**
     * from and to are minutes after day 0's midnight, so 13 * 60 is 13:00. Per the cases below,
     * availability 1 means free and selfStatus 2 means declined.
     */
    private void meeting(int calendar, String title, int from, int to, int availability, int selfStatus) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendar);
        v.put("title", title);
        v.put("begin", time(0, 0, from));
        v.put("end", time(0, 0, to));
        v.put("availability", availability);
        v.put("selfAttendeeStatus", selfStatus);
        app().getContentResolver().insert(Uri.parse("content://com.android.calendar/instances"), v);
    }

    /**
     * The PROVIDER_CHANGED broadcast is addressed to MyCalendar by class, and idle() delivers it
     * before the test goes on.
     */
    private void calendarChanged() {
        app().sendBroadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar"))
                .setClass(app(), MyCalendar.class));
        idle();
    }

    private boolean muted() {
        return audio().getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    @Test
    public void busyMeetingMutesWhileItRunsShiftedByTheOffsets() {
        // Worked example: a meeting from 13:00 to 13:40, with 5 minutes early and 10 minutes late,
        // gives a CALENDAR entry from 12:55 to 13:50. The test checks a minute on each side of
        // both edges.
        prefs().edit().putInt("calendar_start_early", 5).putInt("calendar_end_late", 10).apply();
        meeting(1, "Budget review", 13 * 60, 13 * 60 + 40, 0, 0);
        calendarChanged();
        runUntil(time(0, 12, 54));
        assertFalse(muted());
        MuteState entry = new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.CALENDAR);
        assertEquals(time(0, 12, 55), entry.getStartTime());
        assertEquals(time(0, 13, 50), entry.getEndTime());

        runUntil(time(0, 12, 56));
        assertTrue(muted());
        // While the mute runs, the profile number and the meeting title are kept in preferences.
        assertEquals(3, prefs().getInt("activeProfile", 0));
        assertEquals("Budget review", prefs().getString("event_info", ""));
        runUntil(time(0, 13, 49));
        assertTrue(muted());
        runUntil(time(0, 13, 51));
        assertFalse(muted());
    }

    @Test
    public void meetingSelectionFollowsBusyKeywordsDeclinedAndCalendars() {
        // Each of these four meetings is left out for its own reason. refreshCalendar is called
        // directly, so the result is there at once, and NONE from findByType means no CALENDAR
        // entry was written.
        meeting(2, "Dentist", 12 * 60, 13 * 60, 0, 0);              // a calendar not followed
        meeting(1, "Team birthday", 12 * 60, 13 * 60, 0, 0);        // an ignore keyword
        meeting(1, "Offsite", 12 * 60, 13 * 60, 0, 2);              // declined
        meeting(1, "Lunch", 12 * 60, 13 * 60, 1, 0);                // free, no keyword
        new MyCalendar().refreshCalendar(app());
        assertTrue(MuteState.NONE.equals(new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.CALENDAR)));

        // 6 is the type code of CALENDAR, so labelFor returns the title of the first labelled
        // calendar entry, which shows which meeting was chosen.
        meeting(1, "Project meeting", 12 * 60, 13 * 60, 1, 0);      // free, but a keyword
        new MyCalendar().refreshCalendar(app());
        assertEquals("Project meeting", new MuteScheduler(app()).open().labelFor(6));

        // Once calendarIgnoreBusy is set, the busy meeting here still counts because its title
        // contains the custom keyword.
        prefs().edit().putBoolean("calendarIgnoreBusy", true).putString("calendar_keywords", "standup").apply();
        meeting(1, "Weekly standup", 12 * 60, 13 * 60, 0, 0);
        new MyCalendar().refreshCalendar(app());
        assertEquals("Weekly standup", new MuteScheduler(app()).open().labelFor(6));
    }

    @Test
    public void calendarOffDropsTheMeetingMute() {
        // The meeting runs from 11:00 to 14:00, which spans the test's clock, so the first pass of
        // the mute logic silences the ringer.
        meeting(1, "Budget review", 11 * 60, 14 * 60, 0, 0);
        new MyCalendar().refreshCalendar(app());
        MuteController.applyMuteLogic(app(), 20);
        assertTrue(muted());

        // After applySettings with true, a second pass of the same logic leaves the ringer on.
        new MyCalendar().applySettings(app(), true);
        MuteController.applyMuteLogic(app(), 20);
        assertFalse(muted());
    }

    @Test
    public void durationsParseToMilliseconds() throws Exception {
        // parseDuration is private, so the test reaches it through reflection.
        Method parse = MyCalendar.class.getDeclaredMethod("parseDuration", String.class);
        parse.setAccessible(true);
        MyCalendar c = new MyCalendar();
        // 1 week, 4 days, 12 h, 30 min and 5 s add up to 604800 + 345600 + 43200 + 1800 + 5 =
        // 995405 s, that is 995405000 ms. A leading minus makes the result negative, while a
        // number with no unit and a year part both give 0.
        assertEquals(995405000L, parse.invoke(c, "P1W4DT12H30M5S"));
        assertEquals(-900000L, parse.invoke(c, "-PT15M"));
        assertEquals(0L, parse.invoke(c, "PT15"));
        assertEquals(0L, parse.invoke(c, "P1Y"));
    }

    @Test
    public void rulesScreenStoresOffsetsBusyAndKeywords() {
        CalendarRules rules = Robolectric.buildActivity(CalendarRules.class).setup().get();
        // Clicking the early switch turns on a 5 minute offset, and the help text shows that
        // value.
        rules.findViewById(R.id.calendarTimeEarlyOffsetSwitch).performClick();
        assertEquals(5, prefs().getInt("calendar_start_early", 0));
        assertTrue(((TextView) rules.findViewById(R.id.calendarTimeAdjustEarlyHelp)).getText().toString().contains("5"));
        rules.findViewById(R.id.cal_busy_option_layout).performClick();
        assertTrue(prefs().getBoolean("calendarIgnoreBusy", false));
        // The late row opens MeetingEarlyConfig. Its intent is kept and used below to build that
        // screen with the same extras.
        rules.findViewById(R.id.calendarTimeLate_layout).performClick();
        Intent late = shadowOf(rules).getNextStartedActivity();
        assertEquals(MeetingEarlyConfig.class.getName(), late.getComponent().getClassName());

        rules.findViewById(R.id.cal_keywords_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("a, team; standup");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("team standup", prefs().getString("calendar_keywords", ""));

        MeetingEarlyConfig config = Robolectric.buildActivity(MeetingEarlyConfig.class, late).setup().get();
        ((NumberPicker) config.findViewById(R.id.meetingEarly_delayPicker)).setValue(4);
        config.findViewById(R.id.meetingEarly_btnOk).performClick();
        assertEquals(10, prefs().getInt("calendar_end_late", 0));
    }

    @Test
    public void calendarListSavesTheChosenCalendars() {
        CalendarList list = Robolectric.buildActivity(CalendarList.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.calendarListView);
        assertEquals(2, view.getCount());
        // The list order is not assumed: the Family row is found by its text before it is clicked.
        int family = view.getItemAtPosition(0).equals("Family") ? 0 : 1;
        shadowOf(view).performItemClick(family);
        list.findViewById(R.id.cal_btnOk).performClick();
        // Calendar 1 was already chosen in setUp, so ticking Family gives two ids, one of them 2.
        assertEquals(2, MyCalendar.getSelectedCalendarIds(app()).size());
        assertTrue(MyCalendar.getSelectedCalendarIds(app()).contains(2));
    }

    @Test
    public void expiredTrialResetsThePremiumCalendarRules() {
        // An installDate 22 days back puts the app past its trial, with premium calendar settings
        // in place for sanityCheck to reset.
        prefs().edit().putLong("installDate", time(-22, 12, 0)).putString("calendar_ignore_keywords", "gym")
                .putString("calendar_keywords", "standup").putInt("calendar_start_early", 5).apply();
        MuteController.sanityCheck(app());
        // The ignore list becomes an empty string, the keyword list is removed, and the early
        // offset is set to 0.
        assertEquals("", prefs().getString("calendar_ignore_keywords", null));
        assertFalse(prefs().contains("calendar_keywords"));
        assertEquals(0, prefs().getInt("calendar_start_early", -1));

        CalendarRules rules = Robolectric.buildActivity(CalendarRules.class).setup().get();
        // Once the trial is over, the ignore keywords row opens Promo.
        rules.findViewById(R.id.cal_keywords_ignore_layout).performClick();
        assertEquals(Promo.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
    }
}
