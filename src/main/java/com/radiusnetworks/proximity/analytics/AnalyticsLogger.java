package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

/**
 * The AnalyticsLogger receives region, beacon, geofence and event callbacks and
 * forwards them to the Analytics instance for recording.
 *
 */
public class AnalyticsLogger implements AnalyticsGeofenceLogger {

    // --- TAG
    protected static final String TAG = "AnalyticsLogger";

    // -- analytics data container
    protected Analytics analytics;

    // -- logger instance
    protected AnalyticsLogger instance;

    /**
     * Do not allow direct creation of this class.
     */
    protected AnalyticsLogger() { }

    /**
     * initialize the logger with its analytics instance
     */
    protected AnalyticsLogger(Analytics analytics){
        // instance is a per-object field, so it is null here and both assignments always happen.
        if (this.instance == null) {
            this.instance = this;
            this.analytics = analytics;
        }
    }

    /**
     * opens a session for the entered region
     * @param region
     */
    public void didEnterRegion(ProximityKitBeaconRegion region){
        // toString() runs even when debug is off, so a null region throws here before Analytics'
        // null check is reached.
        Analytics.logd(TAG, "didEnterRegion. " + region.toString());
        this.analytics.openSessionWithRegion(region);
    }

    /**
     * closes the session of the exited region
     * @param region
     */
    public void didExitRegion(ProximityKitBeaconRegion region){
        Analytics.logd(TAG, "didExitRegion. " + region.toString());
        this.analytics.closeSessionWithRegion(region);
    }

    /**
     * records the beacons ranged in the region
     */
    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region){
        // A null region or beacons throws here, before Analytics can ignore it.
        Analytics.logd(TAG, "didRangeBeaconsInRegion. " + region.toString() + ".  beacons: " + beacons.size() + ": " + beacons.toString());
        // The deprecated overload stamps the detection with the current time.
        this.analytics.updateSessionWithRegionAndBeacons(beacons, region);
    }

    @Override
    public void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
        Analytics.logd(TAG, "didEnterGeofence. " + geofence.toString());
        this.analytics.openSessionWithGeofence(geofence);
    }

    @Override
    public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
        Analytics.logd(TAG, "didExitGeofence. " + geofence.toString());
        this.analytics.closeSessionWithGeofence(geofence);
    }

    /**
     * add an analytics event for the provided event type and value.
     * @param eventType The type of event that will be triggered.
     * @param value The Value of the triggered event.
     */
    public void didTriggerAnalyticsEvent(String eventType, String value){
        Analytics.logd(TAG, "didTriggerAnalyticsEvent. " + eventType + "  " + value);
        this.analytics.addEvent(eventType, value);
    }

    /**
     * Uses the same static debug flag as Analytics.
     */
    static void logd(String tag, String msg){
        Analytics.logd(tag, msg);
    }
}
