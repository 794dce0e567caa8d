package com.welmelio.android.ipantmanapi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the sensor table the sensor-manager app (com.welmelio.android.ipantman) serves at
 * IpAntManApi.AUTHORITY: one row per known sensor (_id is the bd_id its events carry).
 * content://AUTHORITY/sensors is the table, .../sensors/N one row.
 */
public class SensorProvider extends ContentProvider {

    private static final String TABLE = "sensors";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "ipantman_sensors.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + IpAntManApi.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + IpAntManApi.TYPE + " INTEGER, " + IpAntManApi.DEV_ID + " INTEGER, " + IpAntManApi.NAME + " TEXT, "
                        + IpAntManApi.BTLE + " INTEGER DEFAULT 0, " + IpAntManApi.BTLE_TYPE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** Narrows the selection to the row id when the uri names one (the id goes first in the args). */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return (selection == null) ? IpAntManApi.ID + "=?" : IpAntManApi.ID + "=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int n = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2) ? "vnd.android.cursor.dir/vnd.ipantman.sensor" : "vnd.android.cursor.item/vnd.ipantman.sensor";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri item = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI_ANT_SENSOR, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
