/*
 * Exposes one SQLite table through the four ContentProvider CRUD methods, each of which hands its
 * selection, values and sort order straight to SQLiteDatabase. The URI only shapes the insert
 * result, so every URI reaches the same table. The helper is built in onCreate, and the database
 * file is opened on first use.
 */
package com.solvevia.kingidsdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps this app's encrypted sign-in cookies in one SQLite table, cookie_sync (id, value, create_at),
 * at content://&lt;package&gt;.CookieSyncContentProvider/cookie_sync, for the apps of its family to read.
 */
public class CookieSyncContentProvider extends ContentProvider {
    public static final String TABLE = "cookie_sync";
    /**
     * Null until onCreate runs, so each CRUD method depends on the platform calling onCreate
     * first.
     */
    public SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of this file name; SQLiteOpenHelper defers opening, so the table is created on
        // the first getReadableDatabase or getWritableDatabase call.
        helper = new SQLiteOpenHelper(getContext(), "kingid_cookie_sync.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // With AUTOINCREMENT, SQLite never reuses the id of a deleted row.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
            }

            // SQLiteOpenHelper calls this only when the version passed above exceeds the stored
            // one.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The caller owns the returned cursor and must close it.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the caller's URI, so row 3 gives .../cookie_sync/3; insert
        // returns -1 when it fails, giving .../cookie_sync/-1.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row; the count of changed rows is returned.
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
