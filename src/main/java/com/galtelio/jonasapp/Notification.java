/*
 * Wraps a push notification's data as a map of string values copied from an Intent's extras, and
 * reads the known fields through a lookup that ignores key case. toJSON and fromJSON turn that map
 * into JSON and back, with fromJSON going through an Intent so both paths share the constructor's
 * copying.
 */
package com.galtelio.jonasapp;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * A club notification, built from the extras of the Intent that FCMPushReceiverService fills with
 * the push data (Title, Text, UserID, Type, URL, ActionButtonLabel).
 */
public class Notification {

    public final static String KEY_USER_ID             = "UserID";
    public final static String KEY_TYPE                = "Type";
    public final static String KEY_TITLE               = "Title";
    public final static String KEY_TEXT                = "Text";
    public final static String KEY_URL                 = "URL";
    public final static String KEY_ACTION_BUTTON_LABEL = "ActionButtonLabel";

    public final static String TYPE_ALERT          = "alert";
    public final static String TYPE_URL           = "url";
    public final static String TYPE_RESET_PASSWORD = "resetpassword";

    /**
     * Insertion-ordered, so toJSON and the case-insensitive fallback in getValue see keys in
     * Bundle order; if two keys differ only in case, the first one listed wins.
     */
    private Map<String, String> _data;

    public Notification(Intent intent) {

        _data = new LinkedHashMap<>();

        // With no intent or no extras the map stays empty, so every text getter returns "" and
        // getUserID returns 0.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Null extras are skipped, so they read like absent keys; other values are kept as
            // their toString text, e.g. an Integer 42 becomes "42".
            if (value != null) {
                _data.put(key, value.toString());
            }
        }
    }

    public Integer getUserID() {
        String userID = getValue(KEY_USER_ID);
        try {
            // " 42 " gives 42; a missing key yields "", which throws NumberFormatException and so
            // returns 0.
            return Integer.valueOf(userID.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getType() {
        // Trimmed and lower-cased so " Alert" matches TYPE_ALERT.
        return getValue(KEY_TYPE).trim().toLowerCase();
    }

    public String getTitle() {
        return getValue(KEY_TITLE);
    }

    public String getText() {
        return getValue(KEY_TEXT);
    }

    public String getURL() {
        return getValue(KEY_URL);
    }

    public String getActionButtonLabel() {
        return getValue(KEY_ACTION_BUTTON_LABEL);
    }

    // The push data as JSON, so that AppManager can store the notification
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : _data.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // A failing entry is only logged; the remaining entries are still copied.
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    // Rebuilds a stored notification through an Intent carrying the same extras
    public static Notification fromJSON(JSONObject jsonObject) {
        Intent intent = new Intent();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString stores every value as a String, so the restored map holds the same
                // text that toJSON wrote.
                intent.putExtra(key, jsonObject.optString(key));
            }
        }
        return new Notification(intent);
    }

    // Value of a push data key; the key's case is not significant. Never null.
    private String getValue(String key) {
        // An exact match is tried first; the linear scan runs only on a miss, e.g. a key "userid"
        // still answers KEY_USER_ID.
        String value = _data.get(key);
        if (value == null) {
            for (Map.Entry<String, String> entry : _data.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return (value == null) ? "" : value;
    }
}
