/*
 * Builds an immutable kit from the kit server's JSON. valueOf() unwraps the optional "kit" object,
 * collects beacon regions from both beacon arrays, and collects geofences de-duplicated by request
 * id. It then reads the analytics URL and the status kit settings. Small helpers treat missing,
 * JSON null and empty values alike as absent. An entry lacking its required fields is skipped with
 * a warning, while malformed beacon identifiers or non-numeric geofence coordinates fail the whole
 * parse with a JSONException.
 */
package com.radiusnetworks.proximity.model;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A kit as served by the kit server: its beacons, its geofences and where to send analytics.
 * <pre>
 * {
 *   "kit": {
 *     "id": 42,
 *     "name": "Club house",
 *     "analytics_url": "https://host/api/analytics",
 *     "status_kit": { "url": "https://host/api/status_events", "token": "abc", "team_id": 7 },
 *     "ibeacons": [
 *       { "id": 1, "name": "Front desk", "uuid": "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6",
 *         "major": 1, "minor": 2, "attributes": { "alias": "FRONTDESK" } }
 *     ],
 *     "geofences": [
 *       { "id": 5, "name": "Parking", "latitude": 43.65, "longitude": -79.38, "radius": 100,
 *         "attributes": {} }
 *     ]
 *   }
 * }
 * </pre>
 * The "kit" wrapper may be left out; "beacons" is read like "ibeacons", and a beacon may give
 * its identifiers as an "identifiers" array instead of uuid, major and minor. A status kit
 * without a token uses the kit's token.
 */
public class Kit {
    private static final String TAG = "Kit";

    private final String id;
    private final String name;
    /**
     * May be null when neither the kit object nor the outer object names one.
     */
    private final String analyticsURL;
    private final String statusKitURL;
    /**
     * Left null when the status kit gives no token; this class does not fill in the kit's token.
     */
    private final String statusKitToken;
    /**
     * Null unless "team_id" is present and not JSON null.
     */
    private final Integer statusKitTeamId;
    private final List<ProximityKitBeaconRegion> beaconRegions;
    private final List<ProximityKitGeofenceRegion> geofences;

    /**
     * The lists are wrapped as unmodifiable views, so callers of the getters cannot change them.
     */
    private Kit(String id, String name, String analyticsURL, String statusKitURL, String statusKitToken,
                Integer statusKitTeamId, List<ProximityKitBeaconRegion> beaconRegions,
                List<ProximityKitGeofenceRegion> geofences) {
        this.id = id;
        this.name = name;
        this.analyticsURL = analyticsURL;
        this.statusKitURL = statusKitURL;
        this.statusKitToken = statusKitToken;
        this.statusKitTeamId = statusKitTeamId;
        this.beaconRegions = Collections.unmodifiableList(beaconRegions);
        this.geofences = Collections.unmodifiableList(geofences);
    }

    /**
     * Parses the kit server's response.
     */
    public static Kit valueOf(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("No kit JSON");
        }
        return valueOf(new JSONObject(json));
    }

    public static Kit valueOf(JSONObject json) throws JSONException {
        // Without a "kit" wrapper the outer object is the kit itself, and later lookups on json
        // and kitJson then read the same object.
        JSONObject kitJson = json.optJSONObject("kit");
        if (kitJson == null) {
            kitJson = json;
        }

        List<ProximityKitBeaconRegion> beaconRegions = new ArrayList<ProximityKitBeaconRegion>();
        // Entries from "ibeacons" come first, then those from "beacons", in array order.
        // Duplicates across the two arrays are not removed.
        addBeacons(beaconRegions, kitJson.optJSONArray("ibeacons"));
        addBeacons(beaconRegions, kitJson.optJSONArray("beacons"));

        // Keyed by request id: a later geofence with the same id replaces the earlier one but
        // keeps its place in the order. For example, two geofences named "Parking" with no ids
        // leave only the second.
        Map<String, ProximityKitGeofenceRegion> geofenceMap = new LinkedHashMap<String, ProximityKitGeofenceRegion>();
        JSONArray geofencesJson = kitJson.optJSONArray("geofences");
        if (geofencesJson != null) {
            for (int i = 0; i < geofencesJson.length(); i++) {
                ProximityKitGeofenceRegion geofence = geofenceFrom(geofencesJson.getJSONObject(i));
                if (geofence != null) {
                    geofenceMap.put(geofence.getRequestId(), geofence);
                }
            }
        }

        String analyticsURL = optString(kitJson, "analytics_url");
        // Falls back to the outer object, which lets a wrapped response carry the analytics URL
        // beside "kit" instead of inside it.
        if (analyticsURL == null) {
            analyticsURL = optString(json, "analytics_url");
        }

        String statusKitURL = null;
        String statusKitToken = null;
        Integer statusKitTeamId = null;
        JSONObject statusKitJson = kitJson.optJSONObject("status_kit");
        if (statusKitJson != null) {
            statusKitURL = optString(statusKitJson, "url");
            statusKitToken = optString(statusKitJson, "token");
            if (statusKitJson.has("team_id") && !statusKitJson.isNull("team_id")) {
                // getInt throws a JSONException when the value is not a number, failing the whole
                // parse.
                statusKitTeamId = statusKitJson.getInt("team_id");
            }
        }

        // optString turns a numeric id into text, so "id": 42 gives "42".
        return new Kit(optString(kitJson, "id"), optString(kitJson, "name"), analyticsURL,
                statusKitURL, statusKitToken, statusKitTeamId, beaconRegions,
                new ArrayList<ProximityKitGeofenceRegion>(geofenceMap.values()));
    }

    private static void addBeacons(List<ProximityKitBeaconRegion> regions, JSONArray beaconsJson)
            throws JSONException {
        if (beaconsJson == null) {
            return;
        }
        for (int i = 0; i < beaconsJson.length(); i++) {
            ProximityKitBeaconRegion region = beaconRegionFrom(beaconsJson.getJSONObject(i));
            if (region != null) {
                regions.add(region);
            }
        }
    }

    private static ProximityKitBeaconRegion beaconRegionFrom(JSONObject beaconJson) throws JSONException {
        String uuid;
        String major;
        String minor;
        // An "identifiers" array takes precedence over uuid, major and minor: positions 0, 1 and 2
        // supply them, and any missing position leaves that identifier null.
        JSONArray identifiers = beaconJson.optJSONArray("identifiers");
        if (identifiers != null) {
            uuid = identifiers.length() > 0 ? identifiers.optString(0, null) : null;
            major = identifiers.length() > 1 ? identifiers.optString(1, null) : null;
            minor = identifiers.length() > 2 ? identifiers.optString(2, null) : null;
        } else {
            uuid = optString(beaconJson, "uuid");
            major = optString(beaconJson, "major");
            minor = optString(beaconJson, "minor");
        }
        // A beacon with no first identifier is skipped rather than failing the kit. Identifiers
        // that are present but cannot be parsed throw instead.
        if (uuid == null) {
            Log.w(TAG, "Skipping a beacon without identifiers: " + beaconJson);
            return null;
        }

        Identifier id1;
        Identifier id2;
        Identifier id3;
        try {
            id1 = Identifier.parse(uuid);
            id2 = major == null ? null : Identifier.parse(major);
            id3 = minor == null ? null : Identifier.parse(minor);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid beacon identifiers in " + beaconJson);
        }

        String name = optString(beaconJson, "name");
        String identifier = optString(beaconJson, "id");
        // Without an id, the unique id is the identifiers joined by "_", with an absent one
        // written as "null". A uuid-only beacon thus gets "<uuid>_null_null".
        if (identifier == null) {
            identifier = id1 + "_" + id2 + "_" + id3;
        }
        return new ProximityKitBeaconRegion(identifier, name, id1, id2, id3,
                attributesFrom(beaconJson.optJSONObject("attributes")));
    }

    /**
     * All three of latitude, longitude and radius are needed; missing or JSON null values skip the
     * geofence. A value getDouble cannot read as a number throws and fails the parse.
     */
    private static ProximityKitGeofenceRegion geofenceFrom(JSONObject geofenceJson) throws JSONException {
        Double latitude = optDouble(geofenceJson, "latitude");
        Double longitude = optDouble(geofenceJson, "longitude");
        Double radius = optDouble(geofenceJson, "radius");
        if (latitude == null || longitude == null || radius == null) {
            Log.w(TAG, "Skipping a geofence without latitude, longitude and radius: " + geofenceJson);
            return null;
        }
        String name = optString(geofenceJson, "name");
        String requestId = optString(geofenceJson, "id");
        if (requestId == null) {
            // Falls back to the name, then to the coordinates. For latitude 43.65, longitude
            // -79.38 and radius 100 with no id or name, this gives "43.65,-79.38,100.0", because
            // the Doubles print with a decimal point.
            requestId = name != null ? name : latitude + "," + longitude + "," + radius;
        }
        return new ProximityKitGeofenceRegion(requestId, name, latitude, longitude, radius,
                attributesFrom(geofenceJson.optJSONObject("attributes")));
    }

    /**
     * Returns an empty, never null, map when there are no attributes. Every value is turned into
     * text: numbers and booleans as written, nested objects as their JSON text, and JSON null kept
     * as a null value.
     */
    private static Map<String, String> attributesFrom(JSONObject attributesJson) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (attributesJson == null) {
            return attributes;
        }
        Iterator<String> keys = attributesJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            attributes.put(key, attributesJson.isNull(key) ? null : String.valueOf(attributesJson.opt(key)));
        }
        return attributes;
    }

    /**
     * Missing keys, JSON null and empty strings all come back as null, so callers need only one
     * null check.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = String.valueOf(json.opt(key));
        return value.length() == 0 ? null : value;
    }

    private static Double optDouble(JSONObject json, String key) throws JSONException {
        // The presence check matters because getDouble throws on a missing key. Unlike optString,
        // json itself must not be null.
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.getDouble(key);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return where analytics for this kit are posted, or null if the kit names none.
     */
    public String getAnalyticsURL() {
        return analyticsURL;
    }

    /**
     * @return the status kit's events URL, or null if the kit names no status kit.
     */
    public String getStatusKitURL() {
        return statusKitURL;
    }

    /**
     * @return the status kit's token, or null to use the kit's token.
     */
    public String getStatusKitToken() {
        return statusKitToken;
    }

    public Integer getStatusKitTeamId() {
        return statusKitTeamId;
    }

    /**
     * @return a region for each beacon of the kit, with the beacon's identifiers, name and
     * attributes.
     */
    public List<ProximityKitBeaconRegion> getBeaconRegions() {
        return beaconRegions;
    }

    /**
     * @return the kit's geofences; empty if it has none.
     */
    public List<ProximityKitGeofenceRegion> getGeofences() {
        return geofences;
    }

    /**
     * @return the kit's geofences by request id, or null when the kit has no geofences.
     */
    public Map<String, ProximityKitGeofenceRegion> getMap() {
        // Returns null rather than an empty map, so callers must check. The map is rebuilt on each
        // call, in the same order as getGeofences().
        if (geofences.isEmpty()) {
            return null;
        }
        Map<String, ProximityKitGeofenceRegion> map = new LinkedHashMap<String, ProximityKitGeofenceRegion>();
        for (ProximityKitGeofenceRegion geofence : geofences) {
            map.put(geofence.getRequestId(), geofence);
        }
        return Collections.unmodifiableMap(map);
    }
}
