/*
 * Stand-in for the phone's call-log provider (authority call_log), which Robolectric lacks.
 * SQLite-backed table of calls, served at Calls.CONTENT_URI; the sort order may carry a limit ("date DESC limit 50").
 */
package com.taldabex.pth.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

public class CallLogStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = ContactsStubProvider.inMemory(getContext(), "CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, type INTEGER, date INTEGER, duration INTEGER, name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        // Only the exact Calls.CONTENT_URI is served here, so a single call's id URI throws,
        // unlike the platform provider, which serves it.
        if (!Calls.CONTENT_URI.equals(uri)) throw new IllegalArgumentException("Unsupported URI " + uri);
        return "calls";
    }
}
