/*
 * Declares geofence enter and exit callbacks, which AnalyticsLogger implements by opening and
 * closing geofence sessions.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

/**
 * Interface for Analytics Geofence Events
 *
 */
public interface AnalyticsGeofenceLogger {
    void didEnterGeofence(ProximityKitGeofenceRegion geofence);
    /**
     * In AnalyticsLogger, exiting also triggers an analytics upload attempt.
     */
    void didExitGeofence(ProximityKitGeofenceRegion geofence);
}
