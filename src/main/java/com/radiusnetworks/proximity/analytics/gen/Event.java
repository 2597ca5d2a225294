/*
 * Plain record for one analytics event as stored in the EVENT table: a type, a value, the time it
 * fired and the time it was uploaded. EventDao reads and writes it through the getters and
 * setters, and toJSON turns it into the upload payload.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.api.Timestamps;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "EVENT".
 */
public class Event {

    private Long id;
    private String eventType;
    private String eventValue;
    private java.util.Date triggeredAt;
    private java.util.Date uploadedAt;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    public Event(Long id, String eventType, String eventValue, java.util.Date triggeredAt, java.util.Date uploadedAt) {
        this.id = id;
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.triggeredAt = triggeredAt;
        this.uploadedAt = uploadedAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public java.util.Date getTriggeredAt() {
        return triggeredAt;
    }

    public void setTriggeredAt(java.util.Date triggeredAt) {
        this.triggeredAt = triggeredAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    /**
     * For new events: stamps the trigger time with the current moment and leaves uploadedAt and id
     * null, so the DAO's insert lets SQLite assign the key.
     */
    public Event(String eventType, String eventValue) {
        this.eventType = eventType;
        this.eventValue = eventValue;
        triggeredAt = new Date();
        uploadedAt = null;
    }

    /**
     * Only the type, value and trigger time go into the payload; id and uploadedAt stay local.
     * With org.json, a null value passed to put removes the key, so a null type or value leaves
     * that key out.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("event_type", getEventType());
        json.put("event_value", getEventValue());
        json.put("triggered_at", formatDate(getTriggeredAt()));
        return json;
    }

    public String formatDate(Date date) {
        return Timestamps.valueOf(date);
    }

}
