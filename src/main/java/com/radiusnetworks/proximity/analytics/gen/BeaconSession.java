/*
 * One detection session of a single beacon, held as a database row through BeaconSessionDao. The
 * beacon constructor starts a session: both detection times are set to now, and the beacon's first
 * three identifiers are stored as UUID, major and minor. toJSON writes the beacon ids and the two
 * detection times as ISO-8601 strings, leaving out id, uploadedAt and regionSessionId.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.api.Timestamps;

import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "BEACON_SESSION".
 */
public class BeaconSession {

    /**
     * Null until the row is inserted; BeaconSessionDao then sets it to the new row id.
     */
    private Long id;
    private java.util.Date firstDetectedAt;
    private java.util.Date lastDetectedAt;
    /**
     * Null on sessions built from a beacon.
     */
    private java.util.Date uploadedAt;
    private Integer beaconMajor;
    private Integer beaconMinor;
    private String beaconUUID;
    /**
     * Row id of the RegionSession this beacon session belongs to; the DAO uses it to build that
     * session's beaconSessionList.
     */
    private Long regionSessionId;

    public BeaconSession() {
    }

    public BeaconSession(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order that BeaconSessionDao.readEntity reads.
     */
    public BeaconSession(Long id, java.util.Date firstDetectedAt, java.util.Date lastDetectedAt, java.util.Date uploadedAt, Integer beaconMajor, Integer beaconMinor, String beaconUUID, Long regionSessionId) {
        this.id = id;
        this.firstDetectedAt = firstDetectedAt;
        this.lastDetectedAt = lastDetectedAt;
        this.uploadedAt = uploadedAt;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.beaconUUID = beaconUUID;
        this.regionSessionId = regionSessionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getFirstDetectedAt() {
        return firstDetectedAt;
    }

    public void setFirstDetectedAt(java.util.Date firstDetectedAt) {
        this.firstDetectedAt = firstDetectedAt;
    }

    public java.util.Date getLastDetectedAt() {
        return lastDetectedAt;
    }

    public void setLastDetectedAt(java.util.Date lastDetectedAt) {
        this.lastDetectedAt = lastDetectedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Integer getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(Integer beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public Integer getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public Long getRegionSessionId() {
        return regionSessionId;
    }

    public void setRegionSessionId(Long regionSessionId) {
        this.regionSessionId = regionSessionId;
    }

    /**
     * The first and last detection times share one Date, so a new session has a duration of zero.
     * A missing identifier is stored as null rather than failing.
     */
    public BeaconSession(Beacon beacon, Long regionSessionId) {
        Date now = new Date();
        firstDetectedAt = now;
        lastDetectedAt = now;
        uploadedAt = null;
        this.beaconUUID = beacon.getId1() == null ? null : beacon.getId1().toString();
        this.beaconMajor = beacon.getId2() == null ? null : beacon.getId2().toInt();
        this.beaconMinor = beacon.getId3() == null ? null : beacon.getId3().toInt();
        this.regionSessionId = regionSessionId;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        // In org.json, putting a null value removes the key, so a beacon without a UUID, major or
        // minor has no such field in the JSON.
        json.put("beacon_uuid", getBeaconUUID());
        json.put("beacon_major", getBeaconMajor());
        json.put("beacon_minor", getBeaconMinor());
        // A time such as 14:05:09.123 UTC becomes "...T14:05:09.123Z"; a null date yields null, so
        // the key is left out.
        json.put("first_detected_at", formatDate(getFirstDetectedAt()));
        json.put("last_detected_at", formatDate(getLastDetectedAt()));
        return json;
    }

    public String formatDate(Date date) {
        return Timestamps.valueOf(date);
    }

}
