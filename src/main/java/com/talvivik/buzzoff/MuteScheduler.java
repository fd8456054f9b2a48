package com.talvivik.buzzoff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The store of mute times: night and day schedule rows (a day mask, bit d for day d with 0 Sunday,
 * and a start and end in minutes from that day's midnight), timed NOW, CALENDAR and CANCEL entries
 * in epoch ms, which schedule kinds are enabled, and the call log of the repeated-caller rule.
 * Every change is written when its call returns, so other open instances see it at once.
 */
public class MuteScheduler {

    /** The kinds of mute, with the type codes the alarms and profiles use. */
    public enum MuteMode {
        NOW(8), NIGHT(4), DAY(2), CALENDAR(6), CANCEL(10);

        final int type;

        MuteMode(int type) {
            this.type = type;
        }
    }

    /** An end with no time: an all-day or indefinite entry. */
    static final long NO_END = 1580000000000L;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public MuteScheduler(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "schedules.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, days INTEGER, t_start INTEGER, t_end INTEGER)");
                db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, t_start INTEGER, t_end INTEGER, target INTEGER, label TEXT)");
                db.execSQL("CREATE TABLE modes (type INTEGER PRIMARY KEY, enabled INTEGER)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // only one version so far
            }
        };
    }

    private SQLiteDatabase db() {
        // reopens after close(), so a long-lived instance keeps working
        return helper.getWritableDatabase();
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }

    public MuteScheduler open() {
        db();
        return this;
    }

    public void close() {
        helper.close();
    }

    // ---- schedule rows of NIGHT and DAY

    public void saveSchedule(int days, int start, int end, MuteMode mode) {
        ContentValues v = new ContentValues();
        v.put("type", mode.type);
        v.put("days", days);
        v.put("t_start", start);
        v.put("t_end", end);
        db().insert("schedules", null, v);
    }

    public void deleteDays(int days, MuteMode mode) {
        db().execSQL("UPDATE schedules SET days = days & ~? WHERE type = ?", new Object[]{days, mode.type});
        db().delete("schedules", "type = ? AND days = 0", args(mode.type));
    }

    public int getScheduleCount(MuteMode mode) {
        return (int) DatabaseUtils.queryNumEntries(db(), "schedules", "type = ?", args(mode.type));
    }

    private MuteState row(Cursor c, MuteMode mode, int position) {
        MuteState s = MuteState.NONE;
        if (c.moveToPosition(position)) {
            s = new MuteState(mode.type, c.getInt(1), c.getInt(2));
            s.setCount(c.getInt(0));
        }
        c.close();
        return s;
    }

    public MuteState getScheduleAt(int index, MuteMode mode) {
        return row(db().query("schedules", new String[]{"days", "t_start", "t_end"}, "type = ?",
                args(mode.type), null, null, "_id"), mode, index);
    }

    /** The row that covers the day, or the mode's default times when none does. */
    public MuteState getScheduleForDay(int day, MuteMode mode) {
        MuteState s = row(db().query("schedules", new String[]{"days", "t_start", "t_end"},
                "type = ? AND (days & ?) != 0", args(mode.type, 1 << day), null, null, "_id"), mode, 0);
        return MuteState.NONE.equals(s) ? MuteController.getDefaultSchedule(context, mode) : s;
    }

    /** Drops the moved ends of the mode's running times, so the changed rows take over. */
    public void updateNextSchedule(MuteMode mode) {
        db().delete("entries", "type = ?", args(mode.type));
    }

    /** The mode's rows become one row of its default times on every day. */
    public void reset(MuteMode mode) {
        db().delete("schedules", "type = ?", args(mode.type));
        updateNextSchedule(mode);
        MuteState d = MuteController.getDefaultSchedule(context, mode);
        saveSchedule(0x7f, (int) d.getStartTime(), (int) d.getEndTime(), mode);
    }

    // ---- which kinds count

    private void setEnabled(MuteMode mode, int enabled) {
        ContentValues v = new ContentValues();
        v.put("type", mode.type);
        v.put("enabled", enabled);
        db().insertWithOnConflict("modes", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void enableMode(MuteMode mode) {
        setEnabled(mode, 1);
    }

    /** Schedule rows stay and stop counting; timed entries of the kind are dropped. */
    public void disableMode(MuteMode mode) {
        setEnabled(mode, 0);
        if (mode != MuteMode.NIGHT && mode != MuteMode.DAY)
            db().delete("entries", "type = ?", args(mode.type));
    }

    private boolean isEnabled(MuteMode mode) {
        return DatabaseUtils.queryNumEntries(db(), "modes", "type = ? AND enabled = 0", args(mode.type)) == 0;
    }

    // ---- timed entries

    /** Replaces the entries of the kind with the same target (0, or the type a CANCEL suppresses). */
    public void addEntry(MuteMode mode, long start, long end, int target, String label) {
        db().delete("entries", "type = ? AND target = ?", args(mode.type, target));
        ContentValues v = new ContentValues();
        v.put("type", mode.type);
        v.put("t_start", start);
        v.put("t_end", end);
        v.put("target", target);
        v.put("label", label);
        db().insert("entries", null, v);
    }

    private List<MuteState> entries(String where, String[] whereArgs) {
        List<MuteState> list = new ArrayList<MuteState>();
        Cursor c = db().query("entries", new String[]{"type", "t_start", "t_end", "target", "label"},
                where, whereArgs, null, null, "_id");
        while (c.moveToNext()) {
            MuteState s = new MuteState(c.getInt(0), c.getLong(1), c.getLong(2));
            s.setCount(c.getInt(3));
            s.setLabel(c.isNull(4) ? "" : c.getString(4));
            list.add(s);
        }
        c.close();
        return list;
    }

    public MuteState findByType(MuteMode mode) {
        List<MuteState> list = entries("type = ?", args(mode.type));
        return list.isEmpty() ? MuteState.NONE : list.get(list.size() - 1);
    }

    /** Moves the end of the running event of this type. */
    public void updateEndTime(int type, long end) {
        if (type == MuteMode.NIGHT.type || type == MuteMode.DAY.type) {
            for (MuteState e : events(false)) {
                if (e.getType() == type && e.isActive())
                    addEntry(type == MuteMode.NIGHT.type ? MuteMode.NIGHT : MuteMode.DAY, e.getStartTime(), end, 0, "");
            }
        } else {
            ContentValues v = new ContentValues();
            v.put("t_end", end);
            db().update("entries", v, "type = ?", args(type));
        }
    }

    public String labelFor(int type) {
        for (MuteState e : entries("type = ? AND label != ''", args(type)))
            return e.getLabel();
        return "";
    }

    /** A CANCEL entry from now to untilMs that suppresses the type. */
    public void schedulePause(int type, long untilMs) {
        addEntry(MuteMode.CANCEL, System.currentTimeMillis(), untilMs, type, "");
    }

    /** Suppresses the running event of the type until its end. */
    public void cancelEvent(int type) {
        for (MuteState e : events(false)) {
            if (e.getType() == type && e.isActive())
                schedulePause(type, e.getEndTime());
        }
    }

    /** Drops the timed entries that have ended, so the times are looked up again from now. */
    public void reschedule() {
        db().delete("entries", "t_end < ? AND t_end != ?", args(System.currentTimeMillis(), NO_END));
    }

    /** Drops rows and entries with missing or negative times and sets the kinds from the switches. */
    public void sanitize(Context context, boolean calendarEnable, boolean dndEnable) {
        db().delete("schedules", "days IS NULL OR t_start IS NULL OR t_end IS NULL OR t_start < 0 OR t_end < 0", null);
        db().delete("entries", "type IS NULL OR t_start IS NULL OR t_end IS NULL OR t_start < 0 OR t_end < 0", null);
        for (MuteMode mode : new MuteMode[]{MuteMode.NIGHT, MuteMode.DAY}) {
            if (dndEnable) enableMode(mode); else disableMode(mode);
        }
        if (calendarEnable && dndEnable) enableMode(MuteMode.CALENDAR); else disableMode(MuteMode.CALENDAR);
    }

    // ---- call log

    public void addCall(String number, long timeMs) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("time", timeMs);
        db().insert("calls", null, v);
    }

    public int countCallsSince(String number, long sinceMs) {
        return (int) DatabaseUtils.queryNumEntries(db(), "calls", "number = ? AND time >= ?", args(number, sinceMs));
    }

    // ---- the event in force

    private static long at(Calendar day, int minutes) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DAY_OF_MONTH, minutes / 1440);
        c.set(Calendar.HOUR_OF_DAY, (minutes % 1440) / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        return c.getTimeInMillis();
    }

    /**
     * Every event from two days back to a week ahead, with the suppressed ones left out; the
     * disabled schedule kinds only with everyKind.
     */
    private List<MuteState> events(boolean everyKind) {
        List<MuteState> timed = entries(null, null);
        List<MuteState> list = new ArrayList<MuteState>();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (MuteMode mode : new MuteMode[]{MuteMode.NIGHT, MuteMode.DAY}) {
            if (!everyKind && !isEnabled(mode)) continue;
            Cursor c = db().query("schedules", new String[]{"days", "t_start", "t_end"}, "type = ?",
                    args(mode.type), null, null, "_id");
            while (c.moveToNext()) {
                for (int offset = -2; offset <= 8; offset++) {
                    Calendar day = (Calendar) today.clone();
                    day.add(Calendar.DAY_OF_MONTH, offset);
                    if ((c.getInt(0) & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) == 0) continue;
                    long start = at(day, c.getInt(1));
                    long end = at(day, c.getInt(2));
                    for (MuteState t : timed) {
                        if (t.getType() == mode.type && t.getStartTime() == start) end = t.getEndTime();
                    }
                    list.add(new MuteState(mode.type, start, end));
                }
            }
            c.close();
        }
        for (MuteState t : timed) {
            if (t.getType() != MuteMode.NIGHT.type && t.getType() != MuteMode.DAY.type) list.add(t);
        }
        for (MuteState t : timed) {
            if (t.getType() != MuteMode.CANCEL.type) continue;
            for (int i = list.size() - 1; i >= 0; i--) {
                MuteState e = list.get(i);
                if (e.getType() == t.getCount() && e.getType() != MuteMode.CANCEL.type
                        && e.getStartTime() <= t.getEndTime() && e.getEndTime() >= t.getStartTime())
                    list.remove(i);
            }
        }
        return list;
    }

    /** An event in force beats one to come; among those in force a CANCEL, then the later end. */
    private static boolean beats(MuteState e, MuteState found) {
        if (MuteState.NONE.equals(found)) return true;
        if (e.isActive() != found.isActive()) return e.isActive();
        if (!e.isActive()) return e.getStartTime() < found.getStartTime();
        boolean cancel = e.getType() == MuteMode.CANCEL.type;
        if (cancel != (found.getType() == MuteMode.CANCEL.type)) return cancel;
        return e.getEndTime() > found.getEndTime();
    }

    /**
     * The event in force, else the next to come, else MuteState.NONE. With allDay only the entries
     * without an end time count.
     */
    public MuteState findEvent(boolean allDay) {
        long now = System.currentTimeMillis();
        MuteState found = MuteState.NONE;
        for (MuteState e : events(false)) {
            if (allDay != (e.getEndTime() == NO_END) || (!allDay && e.getEndTime() < now)) continue;
            if (beats(e, found)) found = e;
        }
        return found;
    }

    /** The next start of a day row, whether or not day muting is on. */
    public MuteState nextDayEvent() {
        long now = System.currentTimeMillis();
        MuteState next = MuteState.NONE;
        for (MuteState e : events(true)) {
            if (e.getType() == MuteMode.DAY.type && e.getStartTime() > now && beats(e, next))
                next = e;
        }
        return next;
    }
}
