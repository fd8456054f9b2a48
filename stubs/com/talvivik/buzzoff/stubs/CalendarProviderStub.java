package com.talvivik.buzzoff.stubs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which belongs to
 * the host, not to this app. It keeps the calendars and event instances a test inserts in an
 * in-memory SQLite database and answers the app's queries from them: "calendars", and
 * "instances/when/{begin}/{end}" (the instances overlapping that range, with the app's own
 * selection and order). Insert into "calendars" or "instances".
 */
public class CalendarProviderStub extends TableProviderStub {
    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, begin INTEGER,"
                + " end INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                + " account_type TEXT DEFAULT 'local', calendar_displayName TEXT, selfAttendeeStatus INTEGER DEFAULT 0,"
                + " calendar_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("calendars"))
            return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
        // instances/when/{begin}/{end}
        String where = "begin <= ? AND end >= ?" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("instances", projection, where, join(new String[]{path.get(3), path.get(2)}, selectionArgs),
                null, null, sortOrder);
    }
}
