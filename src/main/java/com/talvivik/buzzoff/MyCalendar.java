/*
 * Reads the device calendar for meetings that should silence the phone and turns the one it picks
 * into a CALENDAR entry in MuteScheduler. refreshCalendar calls findNextMeeting, which queries
 * event instances from now to 23:59:59 today. The query is limited to calendars whose ids are
 * stored as a space-separated list under the calendarIds preference: saveCalendarIds writes that
 * list, getSelectedCalendarIds reads it, and updateCalendarFilter selects every calendar. As a
 * receiver, onReceive answers calendar-change broadcasts by asking MuteController for a delayed
 * update, and it drops bursts through the shared lastReceiveTime.
 */
package com.talvivik.buzzoff;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MyCalendar extends BroadcastReceiver {
    /**
     * Time of the previous onReceive call in ms. It is static, so the 5 s filter spans receiver
     * instances within one process. It starts at 0, so the first broadcast after the process
     * starts always passes.
     */
    private static long lastReceiveTime = 0;

    /**
     * Parses an ISO 8601 duration string into milliseconds.
     *
     * A duration looks like:
     *
     * P1W4DT12H30M5S
     *
     * where P is the required prefix, optionally preceded by a sign. It is
     * followed by any of Weeks (1W), Days (4D), T (the time separator),
     * Hours (12H), Minutes (30M) and Seconds (5S). Any other character
     * makes the result 0.
     *
     * @param duration An ISO 8601 duration string
     * @return a value in milliseconds
     */
    private long parseDuration(String duration) {
        // An empty string returns 0 before charAt is reached.
        int length = duration.length();
        if (length < 1) {
            return 0L;
        }

        int index = 0;
        int sign = 1;
        // An optional leading '-' makes the result negative; a leading '+' is just skipped.
        char c = duration.charAt(index);
        if (c == '-') {
            index++;
            sign = -1;
        } else if (c == '+') {
            index++;
        }

        if (length < index) {
            return 0L;
        }

        if (duration.charAt(index) != 'P') {
            return 0L;
        }
        index++;

        // value gathers digits until a unit letter stores it and resets it to 0. Digits left at
        // the end with no unit are dropped, and a repeated unit keeps only its last value.
        int value = 0;
        int week = 0, hour = 0, minute = 0, second = 0, days = 0;
        for (;index < length; index++) {
            c = duration.charAt(index);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
            } else if (c == 'W') {
                week = value;
                value = 0;
            } else if (c == 'H') {
                hour = value;
                value = 0;
            } else if (c == 'M') {
                // M counts as minutes whether it comes before or after T.
                minute = value;
                value = 0;
            } else if (c == 'S') {
                second = value;
                value = 0;
            } else if (c == 'D') {
                days = value;
                value = 0;
            } else if (c == 'T') {
                // time separator, nothing to do
            } else {
                return 0L;
            }
        }
        // Units nest from weeks down. For P1W4DT12H30M5S: days + 7*week = 11, then 11*24 + 12 =
        // 276 hours, 276*60 + 30 = 16590 minutes, 16590*60 + 5 = 995405 s, giving 995,405,000 ms.
        return (long)sign * 1000 * (second + 60 * (minute + 60 * (hour + 24 * (days + 7 * week))));
    }

    private static String getCalendarUriBase() {
        // Froyo and later use the com.android.calendar authority; older releases use calendar. The
        // calendars list and the pre-14 instances query both build on this base.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "content://com.android.calendar" : "content://calendar";
    }

    /**
     * Stores the ids as one space-separated string, so [3, 5, 7] becomes "3 5 7". A null or empty
     * list stores an empty string, which getSelectedCalendarIds treats as no filter.
     */
    static void saveCalendarIds(Context context, ArrayList<Integer> ids) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if (ids != null && !ids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                sb.append(ids.get(i).toString());
                if (i < ids.size()-1) {
                    sb.append(" ");
                }
            }
            Log.d("buzzoff", "store calendar filter: " + sb.toString());
            editor.putString("calendarIds", sb.toString());
        } else {
            editor.putString("calendarIds", "");
        }
        // apply writes in the background, but the in-memory preferences already hold the new value
        // for the next read.
        editor.apply();
    }

    /**
     * Maps each calendar's _id to its display name. The name column is displayName before API 14
     * and calendar_displayName from API 14 on. Any exception is logged, and the map built so far,
     * possibly empty, is returned.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer,String> getCalendarList(Context context) {
        HashMap<Integer, String> calendars = new HashMap<Integer, String>();
        try {
            Uri.Builder calendarBuilder = Uri.parse(getCalendarUriBase() + "/calendars").buildUpon();
            Cursor cur = context.getContentResolver().query(calendarBuilder.build(),
                    new String[]{ "_id", Build.VERSION.SDK_INT < 14 ? "displayName" : "calendar_displayName"},
                    null, null,
                    null);
            Log.v("buzzoff", "calendars list size "+cur.getCount());
            // The count check keeps an empty cursor out of the loop. moveToFirst must come first
            // because the do-while reads a row before it advances.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    int calId      = cur.getInt(0);
                    String calName = cur.getString(1);
                    Boolean selected = true;
                    Log.v("buzzoff", "calendars Id: " + calId + " Display Name: " + calName + " Selected: " + selected);
                    calendars.put(calId, calName);
                } while (cur.moveToNext());
            }
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error in getCalendarList: " + e.toString());
        }
        Log.d("buzzoff", "read calendars: " + calendars);
        return calendars;
    }

    /**
     * Parses the calendarIds preference back into ids. The HashSet drops duplicates, so "3 5 3"
     * gives two ids, and the returned order follows the set rather than the stored string. A token
     * that is not an integer throws NumberFormatException to the caller.
     */
    public static ArrayList<Integer> getSelectedCalendarIds(Context context) {
        Set<Integer> ids = new HashSet<Integer>();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String selections = settings.getString("calendarIds", "");
        if (selections != null && !selections.isEmpty()) {
            String[] idStrings = selections.split(" ");
            for (int i = idStrings.length-1; i >= 0; i--) {
                ids.add(Integer.parseInt(idStrings[i].trim()));
            }
        }
        return new ArrayList<Integer>(ids);
    }

    /**
     * Selects every calendar the provider lists by saving all of their ids. If the query fails,
     * the empty map stores an empty string, which means no filter.
     */
    static void updateCalendarFilter(Context context) {
        HashMap<Integer, String> candidates = getCalendarList(context);
        ArrayList<Integer> candidate_ids = new ArrayList<Integer>(candidates.keySet());
        saveCalendarIds(context, candidate_ids);
    }

    /**
     * Picks the meeting to mute for. A qualifying instance already under way wins and stops the
     * scan. Otherwise it keeps the first qualifying row, and because the cursor is ordered by end
     * time, that is the upcoming meeting that ends soonest. It returns MuteState.NONE when nothing
     * qualifies or the query throws.
     */
    private MuteState findNextMeeting(Context context) {
        Cursor cur = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Time time = new Time();
        time.setToNow();
        // begDayTime is the current time, since setToNow has just run. endDayTime below is
        // 23:59:59 of the same day.
        long begDayTime = time.toMillis(true);
        time.set(59, 59, 23, time.monthDay, time.month, time.year);
        long endDayTime = time.toMillis(true);

        boolean fromNow = true;
        boolean foundActive = false;
        MuteState foundState = MuteState.NONE;
        MuteState nextState = MuteState.NONE;

        String l = "";
        Calendar c = Calendar.getInstance();
        long now = System.currentTimeMillis();
        // t0 is midnight at the start of today. It takes now rounded down to the second and
        // subtracts the hours, minutes and seconds past midnight from the local Calendar; at
        // 14:30:15 that steps back 52215 s.
        long t = now - (now % 1000);
        t = t - ((c.get(Calendar.HOUR_OF_DAY)*60*60 + c.get(Calendar.MINUTE)*60) + c.get(Calendar.SECOND)) * 1000;
        long t0 = t;
        long startRangeMs = now;
        long endRangeMs = endDayTime;
        String selection = null;

        ArrayList<Integer> calendarIds = getSelectedCalendarIds(context);
        // With ids 3 and 5 the clause reads "calendar_id = 3 or calendar_id = 5 or 0". The
        // trailing 0 closes the last "or" with a false term. An empty list leaves selection null,
        // so every calendar is queried.
        if (calendarIds != null && !calendarIds.isEmpty()) {
            String clause = "";
            for (int i : calendarIds) {
                clause = clause + "calendar_id = " + i + " or ";
            }
            selection = clause + "0";
        }

        String StatusColumnName = "transparency";
        String CalendarDisplayNameColumnName = "displayName";
        // Before ICS the free/busy column is transparency and the name column is displayName. From
        // ICS on they are availability and the CalendarContract display name column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StatusColumnName = "availability";
            CalendarDisplayNameColumnName = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        }
        try {
            Uri.Builder calendarBuilder;

            if (Build.VERSION.SDK_INT < 14) {
                calendarBuilder = Uri.parse(getCalendarUriBase() + "/instances/when").buildUpon();
            } else {
                calendarBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            }
            // The instances URI takes the range as two path ids, begin then end in ms: from now to
            // the end of today.
            ContentUris.appendId(calendarBuilder, startRangeMs);
            ContentUris.appendId(calendarBuilder, endRangeMs);

            // Sorting by end ascending means the first upcoming match is the one that ends
            // soonest.
            cur = context.getContentResolver().query(calendarBuilder.build(),
                    null, selection, null, "end ASC");
            if (cur != null && cur.getCount() > 0) {
                int titleIndex = cur.getColumnIndex(CalendarContract.Instances.TITLE);
                int descriptionIndex = cur.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
                int beginIndex = cur.getColumnIndex(CalendarContract.Instances.BEGIN);
                int endIndex = cur.getColumnIndex(CalendarContract.Instances.END);
                int durationIndex = cur.getColumnIndex(CalendarContract.Instances.DURATION);
                int allDayIndex = cur.getColumnIndex(CalendarContract.Instances.ALL_DAY);
                int statusIndex = cur.getColumnIndex(StatusColumnName);
                int accountTypeIndex = cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
                int availabilityStatusIndex = cur.getColumnIndex("availabilityStatus");
                int calendarNameIndex = cur.getColumnIndex(CalendarDisplayNameColumnName);
                int selfStatusIndex = cur.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS);
                cur.moveToFirst();
                do {
                    long startTime = cur.getLong(beginIndex);
                    long endTime = cur.getLong(endIndex);
                    String duration = cur.getString(durationIndex);
                    boolean allDay = cur.getInt(allDayIndex) != 0;
                    String title = cur.getString(titleIndex);
                    String description = cur.getString(descriptionIndex);
                    String calendarDisplayName = calendarNameIndex > 0 ? cur.getString(calendarNameIndex) : null;
                    String accountType = accountTypeIndex > 0 ? cur.getString(accountTypeIndex).toLowerCase(Locale.US) : null;

                    boolean busyFlag = false;
                    // For exchange accounts that have an availabilityStatus column, busy means
                    // that column is 2. For all other accounts, busy means the status column is 0.
                    if (availabilityStatusIndex > 0 && accountTypeIndex > 0 && accountType.contains("exchange")) {
                        busyFlag = cur.getLong(availabilityStatusIndex) == 2L;
                    } else {
                        busyFlag = cur.getLong(statusIndex) == 0L;
                    }
                    int selfStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                    // An absent or out-of-range attendee status falls back to
                    // ATTENDEE_STATUS_NONE, so only an explicit decline excludes the event below.
                    if (selfStatusIndex > 0) {
                        selfStatus = cur.getInt(selfStatusIndex);
                    }
                    if (selfStatus < CalendarContract.Attendees.ATTENDEE_STATUS_NONE ||
                            selfStatus > CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {
                        selfStatus = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                    }
                    // calendarIgnoreBusy turns off busy-based muting, which leaves keyword matches
                    // as the only trigger.
                    if (busyFlag && settings.getBoolean("calendarIgnoreBusy", false)) {
                        busyFlag = false;
                    }

                    boolean keyFlag = false;
                    if (title != null || description != null) {
                        String titleLower;
                        if (title != null && title.length() > 0) {
                            titleLower = title.toLowerCase(Locale.US);
                        } else {
                            titleLower = null;
                        }
                        String descriptionLower;
                        if (description != null && description.length() > 0) {
                            descriptionLower = description.toLowerCase(Locale.US);
                        } else {
                            descriptionLower = null;
                        }
                        // ignore check
                        boolean ignoreFlag = false;
                        // Keyword lists are split on runs of spaces, commas and dots, then matched
                        // as lowercase substrings of the title or description. A non-empty entry
                        // past index 10 that does not match ends the loop, so later keywords go
                        // unchecked.
                        String[] sa = settings.getString("calendar_ignore_keywords",
                                context.getResources().getString(R.string.calKeywordsIgnore_list))
                                .toLowerCase(Locale.US).split("[ ,.]+");
                        for (int i = 0; i < sa.length; i++) {
                            if (!sa[i].isEmpty()) {
                                if ((titleLower != null && titleLower.contains(sa[i])) ||
                                        (descriptionLower != null && descriptionLower.contains(sa[i]))) {
                                    ignoreFlag = true;
                                    break;
                                } else if (i > 10) {
                                    break;  // set a limit for maximum number of keywords in the setting
                                }
                            }
                        }
                        // An ignore keyword clears busy and skips the match check, so such an
                        // event never qualifies.
                        if (ignoreFlag) {
                            busyFlag = false;
                        }
                        // match check
                        if (!ignoreFlag && !busyFlag) {
                            // Meeting keywords are read only for an event that is not already
                            // busy, since a busy event qualifies anyway.
                            sa = settings.getString("calendar_keywords",
                                    context.getResources().getString(R.string.calKeywords_list))
                                    .toLowerCase(Locale.US).split("[ ,.]+");
                            for (int i = 0; i < sa.length; i++) {
                                if (!sa[i].isEmpty()) {
                                    if ((titleLower != null && titleLower.contains(sa[i])) ||
                                            (descriptionLower != null && descriptionLower.contains(sa[i]))) {
                                        keyFlag = true;
                                        break;
                                    } else if (i > 10) {
                                        break;  // set a limit for maximum number of keywords in the setting
                                    }
                                }
                            }
                        }
                    }

                    // An end of 0 together with a duration marks an instance whose end has to be
                    // derived. A start before today's midnight is moved to today at the same hour
                    // and minute, with seconds taken from t0, which are 0. The parsed duration is
                    // then added, so a 09:00 start with PT1H ends at 10:00.
                    if (endTime == 0 && duration != null && duration.length() > 0) {
                        if (startTime < t0) {  // backdate start time to today
                            Calendar staleCalendar = Calendar.getInstance();
                            staleCalendar.setTimeInMillis(startTime);
                            Calendar newStartCalendar = Calendar.getInstance();
                            newStartCalendar.setTimeInMillis(t0);
                            newStartCalendar.set(Calendar.HOUR_OF_DAY, staleCalendar.get(Calendar.HOUR_OF_DAY));
                            newStartCalendar.set(Calendar.MINUTE, staleCalendar.get(Calendar.MINUTE));
                            startTime = newStartCalendar.getTimeInMillis();
                        }
                        endTime = parseDuration(duration) + startTime;
                    }
                    // l collects one line per instance, which is written to the debug log after
                    // the loop.
                    l = l + "title: " + title + ", time: " + MuteController.formatTimestamp(startTime) + "-" + MuteController.formatTimestamp(endTime) +
                            " ( " + cur.getString(beginIndex) + "-" + cur.getString(endIndex) + ", duration: " + duration + "), calendar: " + calendarDisplayName + ", busy: " + busyFlag + "\n";
                    // An event qualifies when it is busy or keyword-matched, ends after now, is
                    // not all-day, lasts under 24 hours and is not declined.
                    if ((busyFlag || keyFlag) && endTime > begDayTime && !allDay && (endTime - startTime) < 24*60*60*1000L &&
                            selfStatus != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                        String eventInfo = "";
                        if (title != null && title.length() > 0) {
                            eventInfo = title;
                        } else if (description != null && description.length() > 0) {
                            eventInfo = description;
                        }
                        // Labels longer than 28 characters are cut to their first 27; a label of
                        // exactly 28 characters is kept whole.
                        if (eventInfo.length() > 28) {
                            eventInfo = eventInfo.substring(0, 27);
                        }

                        // An event that has already started is the current meeting. It replaces
                        // any upcoming one picked so far and ends the scan.
                        if (startTime <= begDayTime) {  // current meeting
                            nextState = new MuteState(0, startTime, endTime);
                            nextState.setLabel(eventInfo);
                            foundActive = true;
                            fromNow = false;
                            break;
                        }
                        // Only the first upcoming match is kept. The loop continues in case a
                        // later row is already running.
                        if (fromNow) {  // first upcoming meeting
                            nextState = new MuteState(0, startTime, endTime);
                            nextState.setLabel(eventInfo);
                            fromNow = false;
                        }
                    } else {
                        l = l + ", ** IGNORE **\n";
                    }
                } while (cur.moveToNext());
            } else {
                l = "no meetings";
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error in refreshCalendar code:" + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        Log.d("buzzoff", "refreshGoogleCal " + l);
        // fromNow turns false once either a current or an upcoming meeting is found. So this
        // reduces to NONE when nothing was found and nextState otherwise.
        if (!foundActive && fromNow) {  // no active or next meeting
            foundState = MuteState.NONE;
        } else if (foundActive || !fromNow) {
            foundState = nextState;
        }
        return foundState;
    }

    /**
     * Does nothing unless calendarEnable is set. A found meeting becomes a CALENDAR schedule
     * entry, widened by the calendar_start_early and calendar_end_late minutes, and its times and
     * label go into meeting_info. When no meeting is found, the CALENDAR mode is disabled and
     * meeting_info is removed.
     */
    @SuppressLint("NewApi")
    public void refreshCalendar(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (!settings.getBoolean("calendarEnable", false)) {
            return;
        }
        boolean debug = MainActivity.debugMode;
        Log.d("buzzoff", "refreshCalendar()");

        MuteState muteState = findNextMeeting(context);
        MuteScheduler sch = new MuteScheduler(context).open();
        if (!muteState.equals(MuteState.NONE)) {
            // start early
            int diff = settings.getInt("calendar_start_early", 0);
            // The settings are minutes converted to ms: for a 10:00-11:00 meeting, 5 early and 10
            // late give 09:55-11:10.
            long startDiff = muteState.getStartTime() - diff * 60 * 1000;
            diff = settings.getInt("calendar_end_late", 0);
            long endDiff = muteState.getEndTime() + diff * 60 * 1000;
            sch.addEntry(MuteScheduler.MuteMode.CALENDAR, startDiff, endDiff, 0, muteState.getLabel());
            if (!muteState.getLabel().isEmpty()) {   // store the meeting time and title in the settings
                // Times follow the device's 24-hour setting, giving for example "09:55-11:10:
                // Standup" or "09:55 AM-11:10 AM: Standup".
                String datePattern = DateFormat.is24HourFormat(context) ?
                        "HH:mm" : "hh:mm a";
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                String startEnd = sdf.format(startDiff) + "-" + sdf.format(endDiff);
                String meetingInfo = startEnd + ": " + muteState.getLabel();
                settings.edit().putString("meeting_info", meetingInfo).apply();
            } else if (settings.contains("meeting_info")) {
                settings.edit().remove("meeting_info").apply();
            }
            // In debug mode the entry is read back from the scheduler and shown as a toast, so the
            // toast shows what was actually stored.
            if (debug) {  // debug
                muteState = sch.findByType(MuteScheduler.MuteMode.CALENDAR);
                Toast.makeText(context, muteState.getLabel() + MuteController.formatTimestamp(muteState.getStartTime()) +
                        "-" + MuteController.formatTimestamp(muteState.getEndTime()), Toast.LENGTH_SHORT).show();
            }
        } else {  // clean up
            sch.disableMode(MuteScheduler.MuteMode.CALENDAR);
            if (settings.contains("meeting_info")) {
                settings.edit().remove("meeting_info").apply();
            }
        }
        // Closes in both branches; the store wrote the schedule or the cancel when it was made.
        sch.close();
    }

    /**
     * Puts the meeting keywords back to the built-in list.
     */
    static void resetKeywordPatterns(Context context) {
        // With the key removed, later reads fall back to the calKeywords_list resource.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("calendar_keywords").apply();
    }

    /**
     * Calendar muting off drops the CALENDAR entry and the meeting text; on, the receiver is
     * enabled and the meetings are read again.
     */
    public void applySettings(Context context, boolean off) {
        if (off) {
            MuteScheduler sch = new MuteScheduler(context).open();
            sch.disableMode(MuteScheduler.MuteMode.CALENDAR);
            sch.close();
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("meeting_info").apply();
        } else {
            // Enables this receiver if the package manager has it disabled, so calendar broadcasts
            // reach onReceive again.
            disableReceiver(context, false);
            refreshCalendar(context);
        }
    }

    /**
     * Enables the component only when it is disabled and leaves any other state alone.
     * DONT_KILL_APP keeps the app's process running through the change.
     */
    public void disableReceiver(Context context, boolean oldimp) {
        ComponentName receiver = new ComponentName(context, this.getClass());
        PackageManager pm = context.getPackageManager();
        boolean flag = (pm.getComponentEnabledSetting(receiver) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        if (flag) {
            Log.d("buzzoff", this.getClass() + ".disable(false)");
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // called when calendar changed
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns unless dndEnable is set or a mute is active.
        if (!settings.getBoolean("dndEnable", false) && !MuteController.isMuted(context)) {
            return;
        }
        if (!settings.getBoolean("calendarEnable", false)) {
            // With calendar muting off, a calendar change still requests a MuteController update,
            // using 60 as the delay argument instead of the 5 used below.
            MuteController.scheduleUpdate(context, 60);
            return;
        }
        long now = System.currentTimeMillis();
        // Broadcasts within 5 s of the previous one are dropped. lastReceiveTime is updated on
        // every call, so a steady burst keeps being suppressed. A clock set back counts by its step.
        if (Math.abs(now - lastReceiveTime) >= 5000) {  // ignore the repeated calls
            Log.d("buzzoff", "calendar changed! " + intent.toUri(Intent.URI_INTENT_SCHEME));
            MuteController.scheduleUpdate(context, 5);
        }
        lastReceiveTime = now;
    }
}
