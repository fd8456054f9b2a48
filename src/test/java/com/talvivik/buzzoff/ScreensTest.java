/*
 * Exercises the main screen and the schedule row editor through their views: tabs and menu, the
 * schedule table and switch, quick-timer buttons, rule rows, the contact-group and area-code
 * dialogs, and premium gating after the trial. Each test acts on views and then checks
 * preferences, rows read back through MuteScheduler, the next started activity, or the ringer
 * after runUntil. setUp removes installDate so the first MainActivity launch records it. main()
 * empties the queue of started activities so later checks see only what the test's clicks start.
 */
package com.talvivik.buzzoff;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.talvivik.buzzoff.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 5: the main screen, its three tabs and the schedule row editor. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        start();
        // Without installDate the launch counts as a first launch, and is24h keeps times in the
        // "21:30" form.
        prefs().edit().remove("installDate").putBoolean("is24h", true).apply();
    }

    /**
     * Builds and resumes MainActivity, lets queued handlers run, then pops every activity the
     * launch started, so startedActivity reads the one a later click starts.
     */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    /**
     * Class name of the next started activity. If none was started, the call on null fails the
     * test.
     */
    private String startedActivity(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchStoresVersionShowsTabsAndRemembersTheTab() {
        // The first launch writes version 1 and the install time, and opens three tabs with the
        // middle one, index 1, selected.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(1, prefs().getInt("version", 0));
        assertEquals(time(0, 12, 0), prefs().getLong("installDate", 0));
        assertTrue("the upgrade ran", prefs().contains("priority_intr"));
        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(1, bar.getSelectedNavigationIndex());

        // Selecting tab 2 and tearing the activity down stores tab_pos 2, and a new launch opens
        // on that tab.
        bar.setSelectedNavigationItem(2);
        controller.pause().stop().destroy();
        assertEquals(2, prefs().getInt("tab_pos", 0));
        assertEquals(2, main().getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void menuOpensAboutHelpAndShare() {
        MainActivity activity = main();
        // The package manager is given one activity for plain-text sends, so the share item has a
        // target and starts a chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo sender = new ResolveInfo();
        sender.activityInfo = new android.content.pm.ActivityInfo();
        sender.activityInfo.packageName = "some.mail";
        sender.activityInfo.name = "some.mail.Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, sender);

        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(About.class.getName(), startedActivity(activity));
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(Help.class.getName(), startedActivity(activity));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void schedulesTabShowsRowsSwitchesAndAddsRows() {
        // The row from 21:30 to 06:00 (30*60) shows its start in cell 0 and its end in cell 2. A
        // second row saved with no days stays in the table but is GONE.
        nightRow(21 * 60 + 30, 30 * 60);
        MuteScheduler db = new MuteScheduler(app()).open();
        db.saveSchedule(0, 60, 120, MuteScheduler.MuteMode.NIGHT);
        prefs().edit().putBoolean("dndEnable", true).apply();
        MainActivity activity = main();
        TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayout1);
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals("21:30", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("06:00", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("a row with no days is not shown", android.view.View.GONE, table.getChildAt(1).getVisibility());

        ((Switch) activity.findViewById(R.id.EnableSwitch)).setChecked(false);
        // Turning the switch off writes dndEnable false, and findEvent(false) then returns
        // MuteState.NONE. Turning it back on brings back an event of type 4.
        assertFalse(prefs().getBoolean("dndEnable", true));
        assertTrue("schedules off: the night does not count",
                MuteState.NONE.equals(new MuteScheduler(app()).open().findEvent(false)));
        ((Switch) activity.findViewById(R.id.EnableSwitch)).setChecked(true);
        assertEquals(4, new MuteScheduler(app()).open().findEvent(false).getType());

        // The add button asks first, and SchedRowView starts only after the positive button, with
        // type 0 for a night row.
        activity.findViewById(R.id.nightAddRowButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchedRowView.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra("type", -1));

        // The calendar row flips calendarEnable from whatever it held, and its checkbox follows.
        boolean calendar = prefs().getBoolean("calendarEnable", false);
        activity.findViewById(R.id.calendarFollowLayout).performClick();
        assertEquals(!calendar, prefs().getBoolean("calendarEnable", calendar));
        assertEquals(!calendar, ((CheckBox) activity.findViewById(R.id.calendarSwitch)).isChecked());
        activity.findViewById(R.id.calendarRulesLayout).performClick();
        assertEquals(CalendarRules.class.getName(), startedActivity(activity));
    }

    @Test
    public void schedulesSwitchAndTableAgreeWhenNothingIsStored() {
        // version 1 skips first-launch handling. With no dndEnable stored, the switch and the
        // first row must show the same default.
        prefs().edit().putInt("version", 1).remove("dndEnable").apply();
        MainActivity activity = main();
        boolean on = ((Switch) activity.findViewById(R.id.EnableSwitch)).isChecked();
        assertEquals(on, ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildAt(0).isEnabled());
    }

    /**
     * Opens the row editor with no days for the given kind, sets both times through the pickers,
     * and pauses it, which saves the row.
     */
    private SchedRowView editRow(int type, int fromHour, int toHour) {
        Intent intent = new Intent(app(), SchedRowView.class).putExtra("days", 0).putExtra("type", type);
        ActivityController<SchedRowView> controller = Robolectric.buildActivity(SchedRowView.class, intent).setup();
        SchedRowView view = controller.get();
        setTime(view, R.id.nightFromRow, fromHour);
        setTime(view, R.id.nightToRow, toHour);
        controller.pause();
        return view;
    }

    /**
     * Clicks a time row, takes the picker it opened, sets hour:00 and confirms.
     */
    private void setTime(SchedRowView view, int row, int hour) {
        view.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rowEditorSavesANewNightOnPauseAndItMutes() {
        prefs().edit().putBoolean("dndEnable", true).apply();
        // A night from 22:00 to 06:00 is stored with day bits 0x7f as 1320 to 1800 minutes, with
        // the end pushed past midnight. Its start also becomes defaultNightStart.
        SchedRowView view = editRow(0, 22, 6);
        ((CheckBox) view.findViewById(R.id.nightTime_endWithAlarm)).performClick();
        // Clicking the end-with-alarm box sets nightEndWithAlarm.
        assertTrue(prefs().getBoolean(PrefKeys.nightEndWithAlarm, false));

        MuteScheduler db = new MuteScheduler(app()).open();
        MuteState row = db.getScheduleAt(0, MuteScheduler.MuteMode.NIGHT);
        assertEquals(0x7f, row.getCount());
        assertEquals(22 * 60, row.getStartTime());
        assertEquals(30 * 60, row.getEndTime());
        assertEquals(22 * 60, prefs().getInt("defaultNightStart", 0));

        // The saved row mutes at 22:00 without the app being opened again.
        runUntil(time(0, 22, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        // Reopening the row with days 0x7f and clicking the first cell of the third table row
        // unchecks one day. On pause the same single row is kept with 6 day bits set.
        Intent intent = new Intent(app(), SchedRowView.class).putExtra("days", 0x7f).putExtra("type", 0);
        ActivityController<SchedRowView> edit = Robolectric.buildActivity(SchedRowView.class, intent).setup();
        ((TableRow) ((TableLayout) edit.get().findViewById(R.id.nightTableLayout1)).getChildAt(2)).getChildAt(0).performClick();
        edit.pause();
        assertEquals("an unchecked box drops its day", 1, db.getScheduleCount(MuteScheduler.MuteMode.NIGHT));
        assertEquals(6, Integer.bitCount(db.getScheduleAt(0, MuteScheduler.MuteMode.NIGHT).getCount()));

        // The trash button deletes the row at once, without a pause.
        Robolectric.buildActivity(SchedRowView.class, intent).setup().get().findViewById(R.id.nightSchedTrashBtn).performClick();
        assertEquals(0, db.getScheduleCount(MuteScheduler.MuteMode.NIGHT));
    }

    @Test
    public void rowTimesAreNormalisedByKind() {
        // A night from 01:00 to 06:00 is stored as 25*60 to 30*60, starting the day after. The day
        // row keeps 09:00–17:00 and gets the mask 0x3e, although the intent passed days 0.
        editRow(0, 1, 6);
        editRow(1, 9, 17);
        MuteScheduler db = new MuteScheduler(app()).open();
        MuteState night = db.getScheduleAt(0, MuteScheduler.MuteMode.NIGHT);
        assertEquals("a night after midnight starts the next day", 25 * 60, night.getStartTime());
        assertEquals(30 * 60, night.getEndTime());
        MuteState day = db.getScheduleAt(0, MuteScheduler.MuteMode.DAY);
        assertEquals(0x3e, day.getCount());
        assertEquals(9 * 60, day.getStartTime());
        assertEquals(17 * 60, day.getEndTime());
    }

    @Test
    public void quickTimerTabAddsTimeAndClears() {
        // Two 15-minute steps from noon end at 12:30. The progress bar reads 30 within 1, and the
        // label reads 12:30.
        MainActivity activity = main();
        activity.findViewById(R.id.buttonAdd15).performClick();
        activity.findViewById(R.id.buttonAdd15).performClick();
        assertEquals(time(0, 12, 30), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime());
        assertEquals(30.0, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress(), 1.0);
        assertEquals("12:30", ((TextView) activity.findViewById(R.id.quickTimePickerBtn)).getText().toString());
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        // The vibrate row sets vibrateNow, turning the running mute to vibrate at the next update.
        activity.findViewById(R.id.InstantVibrate_layout).performClick();
        assertTrue(prefs().getBoolean("vibrateNow", false));
        runUntil(time(0, 12, 2));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

        // Clear ends the mute. A new 15-minute step from 12:03 ends at 12:18, so the phone still
        // vibrates at 12:17 and the end alarm restores normal by 12:19.
        activity.findViewById(R.id.quick_clear).performClick();
        runUntil(time(0, 12, 3));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        activity.findViewById(R.id.buttonAdd15).performClick();
        runUntil(time(0, 12, 17));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        runUntil(time(0, 12, 19));
        assertEquals("the end alarm unmutes", AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        // Five minutes added to an ended timer count from the clock, 12:19, giving 12:24.
        activity.findViewById(R.id.buttonAdd5).performClick();
        assertEquals("an ended timer counts from now", time(0, 12, 24), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime());
        runUntil(time(0, 12, 20));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
    }

    @Test
    public void quickTimerRoundsLongTimersToQuarters() {
        // From 12:07:30, 240 minutes gives 16:07:30, which is stored as 16:00. Five more minutes
        // gives 16:05, kept as it is. Sixty more gives 17:05, which is stored as 17:00.
        android.os.SystemClock.setCurrentTimeMillis(time(0, 12, 7) + 30000);
        MainActivity activity = main();
        activity.findViewById(R.id.buttonAdd240).performClick();
        assertEquals("16:07 rounds down", time(0, 16, 0), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime());
        activity.findViewById(R.id.buttonAdd5).performClick();
        assertEquals("a short step keeps the minute", time(0, 16, 5), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime());
        activity.findViewById(R.id.buttonAdd60).performClick();
        assertEquals("17:05 rounds down", time(0, 17, 0), new MuteScheduler(app()).open().findByType(MuteScheduler.MuteMode.NOW).getEndTime());
    }

    @Test
    public void rulesTabRowsStoreTheirSettingAndApplyIt() {
        // An all-day mute with vibrate off gives silent. Clicking the vibrate row turns
        // vibrateEnable and its checkbox on, and the next update switches to vibrate.
        prefs().edit().putBoolean("dayMuteEnable", true).putBoolean("vibrateEnable", false).apply();
        MainActivity activity = main();
        runUntil(time(0, 12, 1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

        activity.findViewById(R.id.RulesVibDayLayout).performClick();
        assertTrue(prefs().getBoolean("vibrateEnable", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.vibrateDaySwitch)).isChecked());
        runUntil(time(0, 12, 2));
        assertEquals("the update applied it", AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());

        // The emergency row sets repeatDayEnable, and its help opens EmergConfig.
        activity.findViewById(R.id.EmergDayLayout).performClick();
        assertTrue(prefs().getBoolean("repeatDayEnable", false));
        activity.findViewById(R.id.repeatedDayHelp).performClick();
        assertEquals(EmergConfig.class.getName(), startedActivity(activity));
    }

    @Test
    public void groupDialogListsTheContactGroups() {
        // Writes one group titled "Family" with one member through the contacts provider the
        // fixture registered. The returned URI's last segment is the group id.
        Uri groups = app().getContentResolver().insert(Uri.parse("content://com.android.contacts/groups"), values("title", "Family"));
        ContentValues member = values("contact_id", "1");
        member.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        member.put("data1", groups.getLastPathSegment());
        app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), member);
        MainActivity activity = main();
        // The hint flag is set before the click, and the test then expects the latest dialog to be
        // the group list.
        prefs().edit().putBoolean("show_groups_hint", false).apply();

        activity.findViewById(R.id.allowDayCallLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list has four entries with the group at index 3. Choosing it stores the title, puts
        // the group id in allow_day_ids, and shows the title on the row.
        assertEquals(4, dialog.getListView().getCount());
        assertEquals("Family", dialog.getListView().getItemAtPosition(3));
        shadowOf(dialog.getListView()).performItemClick(3);
        assertEquals("Family", prefs().getString("groupAllowed", ""));
        assertEquals(groups.getLastPathSegment(), prefs().getString("allow_day_ids", ""));
        assertEquals("Family", ((TextView) activity.findViewById(R.id.allowDayCallGroupText)).getText().toString());
    }

    @Test
    public void areaCodesAreFilteredBeforeTheyAreStored() {
        // The input "+1 (212), 33+4; 5 x" must be stored as "+1 212 334". The "+" inside 33+4 is
        // dropped, joining it into 334, and "5" and "x" are gone.
        MainActivity activity = main();
        activity.findViewById(R.id.smsReplyAreaCodeLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("+1 (212), 33+4; 5 x");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("+1 212 334", prefs().getString("smsAreaPrefix", ""));
    }

    @Test
    public void premiumRowsOpenPromoOnceTheTrialHasExpired() {
        // An install 22 days back with version 1 is past the trial. The premium SMS row therefore
        // opens Promo and leaves autoSmsReply off, while the btLayout row still sets disable_bt.
        prefs().edit().putLong("installDate", time(-22, 12, 0)).putInt("version", 1).apply();
        MainActivity activity = main();
        activity.findViewById(R.id.smsSendDayLayout).performClick();
        assertEquals(Promo.class.getName(), startedActivity(activity));
        assertFalse(prefs().getBoolean("autoSmsReply", false));
        activity.findViewById(R.id.btLayout).performClick();
        assertTrue("a free row still works", prefs().getBoolean("disable_bt", false));
    }

    /**
     * Builds a single-entry ContentValues for the provider inserts above.
     */
    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

}
