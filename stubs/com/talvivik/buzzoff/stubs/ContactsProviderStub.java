package com.talvivik.buzzoff.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which belongs to
 * the host, not to this app. It keeps the groups, contacts and group memberships a test inserts
 * in an in-memory SQLite database and answers the app's queries from them: "groups_summary"
 * (with each group's member count), "phone_lookup/{number}" (contacts whose number matches) and
 * "data" (rows by the app's selection). Insert into "groups" (title), "contacts" (display_name,
 * number) or "data" (contact_id, mimetype, data1 = the group id).
 */
public class ContactsProviderStub extends TableProviderStub {
    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("groups_summary")) {
            String table = "(SELECT groups.*, (SELECT COUNT(*) FROM data WHERE mimetype = ? AND data1 = groups._id)"
                    + " AS summ_count FROM groups)";
            return db.query(table, projection, selection, join(
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, selectionArgs),
                    null, null, sortOrder);
        }
        if (path.get(0).equals("phone_lookup")) {
            MatrixCursor found = new MatrixCursor(projection);
            Cursor c = db.query("contacts", new String[]{"_id", "display_name", "number"}, null, null, null, null, "display_name");
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(2), path.get(1))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals("_id") ? (Object) c.getLong(0) : c.getString(1);
                found.addRow(row);
            }
            c.close();
            return found;
        }
        return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }
}
