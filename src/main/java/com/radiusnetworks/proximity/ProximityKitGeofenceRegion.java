package com.radiusnetworks.proximity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A circular geofence of the kit.
 */
public class ProximityKitGeofenceRegion implements ProximityRegion {
    private final String requestId;
    private final String name;
    private final Double latitude;
    private final Double longitude;
    private final Double radius;
    private final Map<String, String> attributes;

    public ProximityKitGeofenceRegion(String requestId, String name, Double latitude, Double longitude,
                                      Double radius, Map<String, String> attributes) {
        if (requestId == null) {
            throw new NullPointerException("requestId cannot be null");
        }
        this.requestId = requestId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.attributes = attributes == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    /**
     * @return the id the geofence is registered under with the location services.
     */
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getIdentifier() {
        return requestId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * @return the radius in meters, or null if the kit gave none.
     */
    public Double getRadius() {
        return radius;
    }

    /**
     * @return true if the other geofence covers the same area under the same request id, so
     * that it need not be registered again.
     */
    public boolean regionEquals(ProximityKitGeofenceRegion other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return requestId.equals(other.requestId)
                && same(latitude, other.latitude)
                && same(longitude, other.longitude)
                && same(radius, other.radius);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "ProximityKitGeofenceRegion{requestId=" + requestId + ", name=" + name
                + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius
                + ", attributes=" + attributes + "}";
    }
}
