/*
 * Stores beacon sightings as one row per beacon in a SQLite "sessions" table, scoped to one team
 * or to no team. A sighting inserts a new row, or updates the existing row that has the same type
 * code, identifier hash, team and hardware address. Reads return rows oldest first through a
 * cursor-backed iterator. Removal deletes rows last seen at or before a given time. Selections are
 * assembled once in the constructor, so every query places the team condition and its argument in
 * the same position.
 */
package com.radiusnetworks.statuskit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.radiusnetworks.statuskit.db.BeaconSession;
import com.radiusnetworks.statuskit.db.CursorIterator;
import com.radiusnetworks.statuskit.db.SQLiteSessionsDatabase;

import java.util.Calendar;
import java.util.Iterator;

final class SQLiteSessionTrackerImpl implements SessionTracker<BeaconSession> {

    private static final String BEACON_ID_SELECTION = "_id=?";

    /**
     * Ends with AND so the team selection can be appended. The argument order is type code, hash,
     * team, then hardware address.
     */
    private static final String BEACON_SELECTION = "type_code=? AND hash_code=? AND ";

    private static final String[] ID_PROJECTION = {
            "_id",
    };

    /**
     * Ends with AND so the team selection follows. Arguments are the threshold in milliseconds,
     * then the team.
     */
    private static final String LAST_DETECTED_AT_SELECTION = "last_detected_at<=? AND ";

    private static final String NULL_COLUMN_HACK = null;

    /**
     * Used when the beacon has no hardware address. It matches rows whose address is NULL, and its
     * argument is bound to an empty string.
     */
    private static final String NULL_HW_ADDRESS =
            " AND (hardware_address IS NULL OR hardware_address=?)";
    /**
     * With no team, rows whose team_id is NULL match. The placeholder still takes the team
     * argument, so the argument count stays fixed.
     */
    private static final String NULL_TEAM_SELECTION = "(team_id IS NULL OR team_id=?)";

    private static final String HW_ADDRESS = " AND hardware_address=?";
    private static final String[] SESSION_PROJECTION = {
            "team_id",
            "type_code",
            "identifiers",
            "hardware_address",
            "battery_level",
            "first_detected_at",
            "last_detected_at",
    };

    private static final String TEAM_SELECTION = "team_id=?";

    private final String mBeaconSelection;
    private final SQLiteSessionsDatabase mSessionsDb;
    private final String mSessionsByTimeSelector;
    private final String mSessionsSelector;
    private final String mTeamArg;
    private final Integer mTeamId;

    SQLiteSessionTrackerImpl(Context context, Integer teamId) {
        mTeamId = teamId;
        mSessionsDb = new SQLiteSessionsDatabase(context);

        // The team argument is always bound, even when there is no team, so every selection has
        // the same number of placeholders.
        mSessionsSelector = teamId == null ? NULL_TEAM_SELECTION : TEAM_SELECTION;
        mTeamArg = teamId == null ? "" : teamId.toString();

        // Example: with team 7 this becomes "last_detected_at<=? AND team_id=?", bound to the
        // threshold in milliseconds and "7".
        mSessionsByTimeSelector = LAST_DETECTED_AT_SELECTION + mSessionsSelector;
        mBeaconSelection = BEACON_SELECTION + mSessionsSelector;
    }

    @Override
    public Iterator<BeaconSession> getSessions() {
        // The cursor is handed to the iterator, which reads the rows from it; it is not closed
        // here.
        final Cursor cursor = mSessionsDb.getReadableDatabase().query(
                "sessions",
                SESSION_PROJECTION,
                mSessionsSelector,
                new String[]{mTeamArg},
                null /* groupBy */,
                null /* having */,
                "first_detected_at ASC");
        return new BeaconSessionsIterator(cursor);
    }

    @Override
    public Iterator<BeaconSession> getSessions(Calendar calendarThreshold) {
        // Selects sessions last seen at or before the threshold, in the same oldest-first order as
        // getSessions().
        final Cursor cursor = mSessionsDb.getReadableDatabase().query(
                "sessions",
                SESSION_PROJECTION,
                mSessionsByTimeSelector,
                new String[]{String.valueOf(calendarThreshold.getTimeInMillis()), mTeamArg},
                null /* groupBy */,
                null /* having */,
                "first_detected_at ASC");
        return new BeaconSessionsIterator(cursor);
    }

    @Override
    public Integer getTeamId() {
        return mTeamId;
    }

    @Override
    public void rangedBeacon(TrackableBeacon beacon, Calendar timeDetected) {
        // Looking the beacon up first keeps a single row per beacon. A new row gets the same time
        // for first and last detection.
        final Long existingId = existingBeaconId(beacon);
        if (existingId == null) {
            insertBeacon(beacon, timeDetected.getTimeInMillis());
        } else {
            updateBeacon(existingId, beacon, timeDetected.getTimeInMillis());
        }
    }

    @Override
    public void removeSessions(Calendar threshold) {
        final SQLiteDatabase db = mSessionsDb.getWritableDatabase();
        final long timeDeleted = threshold.getTimeInMillis();
        // Deletion goes by last_detected_at, so a session seen again after the threshold is kept.
        db.delete("sessions",
                mSessionsByTimeSelector,
                new String[]{String.valueOf(timeDeleted), mTeamArg});
    }

    private Long existingBeaconId(TrackableBeacon beacon) {
        final String selection;
        final String hwAddr = beacon.getHardwareAddress();
        final String selectionArgHw;

        // Without a hardware address the match accepts rows with a NULL address; with one, the
        // address must match exactly.
        if (hwAddr == null) {
            selection = mBeaconSelection + NULL_HW_ADDRESS;
            selectionArgHw = "";
        } else {
            selection = mBeaconSelection + HW_ADDRESS;
            selectionArgHw = hwAddr;
        }
        final SQLiteDatabase readable = mSessionsDb.getReadableDatabase();
        final Cursor cursor = readable.query("sessions",
                ID_PROJECTION,
                selection,
                new String[]{String.valueOf(beacon.getTypeCode()),
                        String.valueOf(beacon.getIdentifiers().hashCode()),
                        mTeamArg,
                        selectionArgHw},
                null /* groupBy */,
                null /* having */,
                null /* orderBy */);
        // If several rows match, the first one is taken. The cursor is closed before the method
        // returns.
        final Long existingId = cursor.moveToFirst() ? cursor.getLong(0) : null;
        cursor.close();
        return existingId;
    }

    private void insertBeacon(TrackableBeacon beacon, long timeDetected) {
        final ContentValues values = new ContentValues();

        // A null team id is stored as SQL NULL, which NULL_TEAM_SELECTION matches.
        values.put("team_id", mTeamId);
        values.put("type_code", beacon.getTypeCode());
        values.put("hash_code",
                beacon.getIdentifiers().hashCode());
        values.put("identifiers",
                BeaconSession.valueOfIdentifiers(beacon.getIdentifiers()));
        values.put("battery_level", beacon.getBatteryLevel());
        values.put("hardware_address", beacon.getHardwareAddress());
        // First and last detection are equal for a new row. Only last_detected_at moves on later
        // sightings.
        values.put("first_detected_at", timeDetected);
        values.put("last_detected_at", timeDetected);

        mSessionsDb.getWritableDatabase().insert("sessions",
                NULL_COLUMN_HACK,
                values);
    }

    private void updateBeacon(Long beaconId, TrackableBeacon beacon, long timeDetected) {
        final ContentValues values = new ContentValues();

        // A repeat sighting changes only the battery level and last_detected_at. Identity columns
        // and first_detected_at keep the values written at insert.
        values.put("battery_level", beacon.getBatteryLevel());
        values.put("last_detected_at", timeDetected);

        mSessionsDb.getWritableDatabase().update(
                "sessions",
                values,
                BEACON_ID_SELECTION,
                new String[]{String.valueOf(beaconId)});
    }

    /**
     * Turns each cursor row's ContentValues into a BeaconSession.
     */
    static class BeaconSessionsIterator extends CursorIterator<BeaconSession> {

        public BeaconSessionsIterator(Cursor cursor) {
            super(cursor);
        }

        @Override
        protected BeaconSession valueOf(ContentValues values) {
            return BeaconSession.valueOf(values);
        }
    }
}
