/*
 * Plain record for one visit to a geofence, stored in GEO_REGION_SESSION: entry and exit times, an
 * upload time, and the fence's center and radius. The geofence constructor starts a visit, and the
 * setters let the DAO and callers fill in the rest. toJSON builds the payload from the fence and
 * the two visit times.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.api.Timestamps;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "GEO_REGION_SESSION".
 */
public class GeoRegionSession {

    private Long id;
    private java.util.Date enteredAt;
    private java.util.Date exitedAt;
    private java.util.Date uploadedAt;
    private Double latitude;
    private Double longitude;
    private Double radius;

    public GeoRegionSession() {
    }

    public GeoRegionSession(Long id) {
        this.id = id;
    }

    public GeoRegionSession(Long id, java.util.Date enteredAt, java.util.Date exitedAt, java.util.Date uploadedAt, Double latitude, Double longitude, Double radius) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(java.util.Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public java.util.Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(java.util.Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    /**
     * Starts a visit now: copies the fence's latitude, longitude and radius, and leaves exitedAt,
     * uploadedAt and id null so insert gets a new key. geofence must not be null, since its
     * getters are called straight away.
     */
    public GeoRegionSession(ProximityKitGeofenceRegion geofence) {
        enteredAt = new Date();
        exitedAt = null;
        uploadedAt = null;
        this.latitude = geofence.getLatitude();
        this.longitude = geofence.getLongitude();
        this.radius = geofence.getRadius();
    }

    /**
     * uploadedAt and id are not sent. exited_at goes through the same formatting as entered_at
     * even while the visit has not ended. A null latitude, longitude or radius removes that key,
     * as org.json's put does with null values.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("latitude", getLatitude());
        json.put("longitude", getLongitude());
        json.put("radius", getRadius());
        json.put("entered_at", formatDate(getEnteredAt()));
        json.put("exited_at", formatDate(getExitedAt()));
        return json;
    }

    public String formatDate(Date date) {
        return Timestamps.valueOf(date);
    }

}
