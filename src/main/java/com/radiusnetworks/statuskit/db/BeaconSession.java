/*
 * Holds one tracked beacon sighting: its identifiers, hardware address, battery level and first
 * and last detection times. Static valueOf factories build it from a database row (ContentValues
 * or Cursor), from a live beacon plus team id, or from the uploaded JSON form. toJSONObject
 * produces that upload form. Identifiers are stored in the database as a JSON array string,
 * converted by identifiersFromValue and valueOfIdentifiers, and the first three double as uuid,
 * major and minor.
 */
package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.radiusnetworks.api.Timestamps;
import com.radiusnetworks.statuskit.TrackableBeacon;
import com.radiusnetworks.statuskit.db.TrackedSessionsContract.Session;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconSession implements TrackableBeacon {
    private static final String BATTERY_LEVEL_JSON = "battery_level";
    private static final String HARDWARE_ADDRESS_JSON = "mac_address";
    private static final String LAST_SEEN_JSON = "last_seen";
    private static final String MAJOR_JSON = "major";
    private static final String MINOR_JSON = "minor";
    private static final String SYSTIME_JSON = "systime";
    private static final String TYPE_CODE_JSON = "type_code";
    private static final String UUID_JSON = "uuid";

    private Integer mBatteryLevel;
    private Calendar mFirstDetectedAt;
    private String mHardwareAddress;
    private List<Object> mIdentifiers;
    private Calendar mLastDetectedAt;
    private Object mMajor;
    private Object mMinor;
    /**
     * Equals mLastDetectedAt in milliseconds in the row and JSON factories.
     */
    private long mRawLastSeen; //this is used for the systime field in beacon events
    /**
     * Null when unknown; the JSON factory never sets it.
     */
    private Integer mTeamId;
    private int mTypeCode;
    private Object mUuid;

    private BeaconSession() { }

    /**
     * Parses a JSON array string such as ["abc",1,2] into a list of its elements. Malformed text
     * yields an empty list after the stack trace is printed.
     */
    public static List<Object> identifiersFromValue(String identifiersJson) {
        List<Object> identifierList = new ArrayList<Object>();
        try {
            JSONArray identifierJsonArray = new JSONArray(identifiersJson);
            for (int i = 0; i < identifierJsonArray.length(); i++) {
                identifierList.add(identifierJsonArray.get(i));
            }
        }
        catch (JSONException jsonException) {
            //return the empty identifierList
            jsonException.printStackTrace();
        }
        return identifierList;
    }

    /*
     * Sets the altbeacon formatted ids for convenience
     */
    private void setAltBeaconIds() {
        // Needs at least three ids. With fewer, uuid, major and minor stay null, and toJSONObject
        // leaves them out because org.json's put removes a key whose value is null.
        if (mIdentifiers.size() > 2) {
            mUuid = mIdentifiers.get(0);
            mMajor = mIdentifiers.get(1);
            mMinor = mIdentifiers.get(2);
        }
    }

    /**
     * Type code and both detection times are unboxed, so these values must be present; team id and
     * battery level may be null.
     */
    public static BeaconSession valueOf(ContentValues contentValues) {
        BeaconSession beaconSession = new BeaconSession();

        beaconSession.mTeamId = contentValues.getAsInteger(Session.COLUMN_NAME_TEAM_ID);
        beaconSession.mTypeCode = contentValues.getAsInteger(Session.COLUMN_NAME_TYPE_CODE);
        beaconSession.mIdentifiers = BeaconSession.identifiersFromValue(contentValues.
            getAsString(Session.COLUMN_NAME_IDENTIFIERS));
        beaconSession.mHardwareAddress = contentValues.getAsString(Session.COLUMN_NAME_HARDWARE_ADDRESS);

        beaconSession.mFirstDetectedAt = Calendar.getInstance();
        beaconSession.mFirstDetectedAt.setTimeInMillis(contentValues.getAsLong(Session.COLUMN_NAME_FIRST_DETECTED_AT));

        beaconSession.mLastDetectedAt = Calendar.getInstance();
        beaconSession.mLastDetectedAt.setTimeInMillis(contentValues.getAsLong(Session.COLUMN_NAME_LAST_DETECTED_AT));
        // Read from the same column, so systime equals the last-detected milliseconds.
        beaconSession.mRawLastSeen = contentValues.getAsLong(Session.COLUMN_NAME_LAST_DETECTED_AT);

        beaconSession.mBatteryLevel = contentValues.getAsInteger(Session.COLUMN_NAME_BATTERY_LEVEL);

        beaconSession.setAltBeaconIds();

        return beaconSession;
    }

    public static BeaconSession valueOf(Cursor cursor) {
        BeaconSession beaconSession = new BeaconSession();

        int teamIdColumnIndex = cursor.getColumnIndex(Session.COLUMN_NAME_TEAM_ID);
        // Checked for SQL NULL so that a missing team id stays null instead of being read as a
        // number.
        beaconSession.mTeamId = cursor.isNull(teamIdColumnIndex) ? null : cursor.getInt(teamIdColumnIndex);
        beaconSession.mTypeCode = cursor.getInt(cursor.getColumnIndex(Session.COLUMN_NAME_TYPE_CODE));
        beaconSession.mIdentifiers = BeaconSession.identifiersFromValue(cursor.
                getString(cursor.getColumnIndex(Session.COLUMN_NAME_IDENTIFIERS)));
        beaconSession.mHardwareAddress = cursor.getString(cursor.getColumnIndex(Session.COLUMN_NAME_HARDWARE_ADDRESS));

        beaconSession.mFirstDetectedAt = Calendar.getInstance();
        beaconSession.mFirstDetectedAt.setTimeInMillis(cursor.getLong(cursor.
                getColumnIndex(Session.COLUMN_NAME_FIRST_DETECTED_AT)));

        beaconSession.mLastDetectedAt = Calendar.getInstance();
        beaconSession.mLastDetectedAt.setTimeInMillis(cursor.getLong(cursor.
                getColumnIndex(Session.COLUMN_NAME_LAST_DETECTED_AT)));
        beaconSession.mRawLastSeen = cursor.getLong(cursor.getColumnIndex(Session.COLUMN_NAME_LAST_DETECTED_AT));

        int batteryLevelColumnIndex = cursor.getColumnIndex(Session.COLUMN_NAME_BATTERY_LEVEL);
        beaconSession.mBatteryLevel = cursor.isNull(batteryLevelColumnIndex) ?
                null : cursor.getInt(batteryLevelColumnIndex);

        beaconSession.setAltBeaconIds();

        return beaconSession;
    }

    /**
     * First and last detection both start at now and share one Calendar instance; the getters
     * clone it, so callers can't change either time.
     */
    public static BeaconSession valueOf(Integer teamId, TrackableBeacon trackableBeacon) {
        BeaconSession beaconSession = new BeaconSession();

        long currentTimeInMillis = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();

        beaconSession.mTeamId = teamId;
        beaconSession.mTypeCode = trackableBeacon.getTypeCode();
        beaconSession.mIdentifiers = trackableBeacon.getIdentifiers();
        beaconSession.mHardwareAddress = trackableBeacon.getHardwareAddress();
        beaconSession.mBatteryLevel = trackableBeacon.getBatteryLevel();
        beaconSession.mFirstDetectedAt = now;
        beaconSession.mLastDetectedAt = now;
        // Taken by a separate clock read, so it may differ slightly from now.
        beaconSession.mRawLastSeen = currentTimeInMillis;

        beaconSession.setAltBeaconIds();

        return beaconSession;
    }

    /**
     * Reverses toJSONObject for the fields it carries. A missing uuid, major, minor, type_code,
     * mac_address or last_seen throws JSONException, a bad timestamp throws ParseException, and
     * team id is left null.
     */
    public static BeaconSession valueOf(JSONObject jsonObject) throws JSONException, ParseException {
        BeaconSession beaconSession = new BeaconSession();

        beaconSession.mTypeCode = jsonObject.getInt(TYPE_CODE_JSON);
        beaconSession.mUuid = jsonObject.get(UUID_JSON);
        beaconSession.mMajor = jsonObject.get(MAJOR_JSON);
        beaconSession.mMinor = jsonObject.get(MINOR_JSON);
        // Arrays.asList gives a fixed-size list; getIdentifiers hands out an ArrayList copy, so
        // callers never touch it.
        beaconSession.mIdentifiers = Arrays.asList(beaconSession.mUuid, beaconSession.mMajor, beaconSession.mMinor);

        beaconSession.mHardwareAddress = jsonObject.getString(HARDWARE_ADDRESS_JSON);
        // isNull is true for both an absent key and an explicit null.
        beaconSession.mBatteryLevel = jsonObject.isNull(BATTERY_LEVEL_JSON) ? null : jsonObject.getInt(BATTERY_LEVEL_JSON);

        Calendar lastSeen = Timestamps.parseCalendar(jsonObject.getString(LAST_SEEN_JSON));
        // Only last_seen is sent, so both detection times take that value.
        beaconSession.mFirstDetectedAt = lastSeen;
        beaconSession.mLastDetectedAt = lastSeen;
        beaconSession.mRawLastSeen = beaconSession.mLastDetectedAt.getTimeInMillis();

        return beaconSession;
    }

    /**
     * Reverses identifiersFromValue, producing the TEXT stored in the identifiers column.
     */
    public static String valueOfIdentifiers(List<Object> identifiers) {
        JSONArray identifiersJsonArray = new JSONArray(identifiers);
        return identifiersJsonArray.toString();
    }

    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }

    public Calendar getFirstDetectedAt() {
        // Returns a clone so callers can't change the stored time.
        return (Calendar) mFirstDetectedAt.clone();
    }

    public String getHardwareAddress() {
        return mHardwareAddress;
    }

    public int getHashCode() {
        // List.hashCode combines the element hashes in order, so equal identifier lists in the
        // same order give equal values.
        return mIdentifiers.hashCode();
    }

    public List<Object> getIdentifiers() {
        // A new ArrayList on each call, so changes to it don't reach this session.
        return new ArrayList<Object>(mIdentifiers);
    }

    public Calendar getLastDetectedAt() {
        return (Calendar) mLastDetectedAt.clone();
    }

    public Integer getTeamId() {
        return mTeamId;
    }

    public int getTypeCode() {
        return mTypeCode;
    }

    /**
     * Keys whose value is null, such as an unknown battery level, are left out. last_seen is the
     * formatted timestamp and systime the raw milliseconds.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TYPE_CODE_JSON, mTypeCode);
        jsonObject.put(UUID_JSON, mUuid);
        jsonObject.put(MAJOR_JSON, mMajor);
        jsonObject.put(MINOR_JSON, mMinor);
        jsonObject.put(HARDWARE_ADDRESS_JSON, mHardwareAddress);
        jsonObject.put(BATTERY_LEVEL_JSON, mBatteryLevel);
        jsonObject.put(LAST_SEEN_JSON, Timestamps.valueOf(mLastDetectedAt));
        jsonObject.put(SYSTIME_JSON, mRawLastSeen);

        return jsonObject;
    }
}
