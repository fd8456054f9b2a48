/*
 * Insert, update and delete go to the in-memory SQLite table named by the URI's first path
 * segment.
 */
package com.talvivik.buzzoff.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Base of the host providers' stand-ins: an in-memory SQLite database whose tables take their
 * names from the first segment of a content URI.
 */
abstract class TableProviderStub extends ContentProvider {
    SQLiteDatabase db;

    static String[] join(String[] first, String[] more) {
        if (more == null) return first;
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
