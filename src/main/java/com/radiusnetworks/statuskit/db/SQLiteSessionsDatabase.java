/*
 * Creates and upgrades the SQLite file that stores tracked beacon sessions, using the table and
 * column names from TrackedSessionsContract. SQLiteOpenHelper calls onCreate when the file has no
 * schema yet. It calls onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package com.radiusnetworks.statuskit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * If the version is changed, the database will be upgraded by destroying the old data
 */
public class SQLiteSessionsDatabase extends SQLiteOpenHelper {
    private static final String TAG = "SQLiteSessionsDatabase";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String TYPE_TEXT = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Times are INTEGER milliseconds and identifiers are TEXT holding a JSON array, the forms
     * BeaconSession reads back. Team id and battery level have no NOT NULL constraint, so they may
     * be NULL.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TrackedSessionsContract.Session.TABLE_NAME + " (" +
                    TrackedSessionsContract.Session._ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_TEAM_ID + TYPE_INTEGER + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_IDENTIFIERS + TYPE_TEXT + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_HASH_CODE + TYPE_INTEGER + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_TYPE_CODE + TYPE_INTEGER + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_BATTERY_LEVEL + TYPE_INTEGER + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_HARDWARE_ADDRESS + TYPE_TEXT + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_FIRST_DETECTED_AT + TYPE_INTEGER + COMMA_SEP +
                    TrackedSessionsContract.Session.COLUMN_NAME_LAST_DETECTED_AT + TYPE_INTEGER +
                    ")";

    /**
     * IF EXISTS lets the drop succeed even when the table is absent.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TrackedSessionsContract.Session.TABLE_NAME;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "tracked_sessions.db";

    public SQLiteSessionsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The table is dropped first so that onCreate does not fail on a table that already
        // exists.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
