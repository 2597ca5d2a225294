package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Analytics: The Analytics class is the main point of entry for iBeacon analytics
 * usage and data handling in the Proximity Kit SDK framework.
 *
 * Analytics is initialized from a parent application, and can be called statically
 * to enable debugging.
 *
 * analytics = Analytics.getInstanceForApplication(context);
 *
 * [then use it like this]
 * analytics.uploadAnalyticsToServer();
 * ...
 *
 */
public class Analytics {

    // -- AnalyticsTAG
    private static final String TAG = "Analytics";

    // - debug logging - off by default
    private static boolean debug = false;

    // analytics db - stores the session and event history
    AnalyticsDatabase db;

    // a sync lock
    private static final Object lock = new Object();

    // the static singleton instance of the analytics handler
    volatile static Analytics instance = null;

    // uploader - sends stored analytics to the server
    AnalyticsUploader uploader;

    // logger - receives region, geofence and event callbacks
    AnalyticsLogger logger;

    /**
     * Direct creation without a context is not allowed.
     */
    private Analytics() { throw new UnsupportedOperationException(); }

    /**
     * Keeps only the application context, so the singleton never holds on to an activity. db is
     * assigned first because logger and uploader receive this instance before the constructor has
     * finished.
     */
    private Analytics(Context context){
        // get the application context to prevent activity destruction errors
        Context ctx = context.getApplicationContext();

        this.db = new AnalyticsDatabase(ctx);
        this.logger = new AnalyticsLogger(this);
        this.uploader = new AnalyticsUploader(ctx, this);
    }

    /**
     * the only way to reference an instance of this object, ensuring that we have one everywhere
     * @param context
     * @return a singleton instance of Analytics
     */
    public static Analytics getInstanceForApplication(Context context){
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads. Once an instance exists, the context passed in later calls is ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Analytics(context);
                }
            }
        }

        return instance;
    }

    /**
     * returns the AnalyticsLogger of the Analytics singleton
     * @return
     */
    public AnalyticsLogger getAnalyticsLogger(){
        return logger;
    }

    /**
     * Prune old analytics data.
     */
    public void pruneOldData(){
        db.pruneOldData();
    }

    /**
     * start a push of stored analytics over to the remote server
     */
    public void uploadAnalyticsToServer(){
        uploader.handlePostAnalytics();
    }

    /**
     * marks all sessions and events that were ready to be uploaded before the given time
     * as uploaded.
     * @param now the time to use as a reference against for determining what events were uploaded
     */
    public void markSessionsAndEventsUploaded(final long now){
        // one shared timestamp for every record updated in this transaction
        final Date uploadedAt = new Date(now);

        // Everything is marked in one transaction, so either every record gets uploadedAt or none
        // does. Only records whose exit or trigger time is before now are marked. Pass the same
        // now used for the getXToBeUploaded calls so the marked set matches what was sent.
        db.runInSingleTransaction(new Runnable() {
            @Override
            public void run() {

                // get and update all region sessions
                List<RegionSession> regionSessions = db.getAllExitedRegionSessions(now);
                // Only non-uploaded sessions that were entered and exited before now; open
                // sessions are never marked.
                for (RegionSession regionSession : regionSessions) {

                    // set uploaded_at on the region
                    regionSession.setUploadedAt(uploadedAt);

                    // refresh the join list (we may have a stale beacon collection)
                    regionSession.resetBeaconSessionList();

                    // set uploaded_at on beacons
                    for (BeaconSession beaconSession : regionSession.getBeaconSessionList()) {
                        // Each beacon session gets the same timestamp as its region session.
                        beaconSession.setUploadedAt(uploadedAt);
                        db.updateBeaconSession(beaconSession);
                    }
                    db.updateRegionSession(regionSession);
                }

                // get and update all geo region sessions
                List<GeoRegionSession> geoRegionSessions = db.getAllExitedGeoRegionSessions(now);
                for (GeoRegionSession geoRegionSession : geoRegionSessions) {
                    geoRegionSession.setUploadedAt(uploadedAt);
                    db.updateGeoRegionSession(geoRegionSession);
                }

                // get and update all events
                List<Event> events = db.getAllNonUploadedEvents(now);
                for (Event event : events) {
                    event.setUploadedAt(uploadedAt);
                    db.updateEvent(event);
                }
            }
        });

    }

    /**
     * note that the app has opened a session with the beacon region
     * @param region
     */
    public void openSessionWithRegion(final ProximityKitBeaconRegion region){
        // A null region is ignored without recording anything.
        if (region == null) return;

        // run this all in a single transaction
        db.runInSingleTransaction(new Runnable() {
            @Override
            public void run() {

                // mark any previous open region sessions closed
                db.closeRegionSessions(region);

                // insert a new region session
                RegionSession regionSession = new RegionSession(region);
                // The previous open sessions were closed first, so at most one open session exists
                // per region. getRegionSession relies on this, because unique() throws when
                // several rows match.
                db.insertRegionSession(regionSession);
            }
        });
    }

    /**
     * note that the app has closed a session with the beacon region
     * @param region
     */
    public void closeSessionWithRegion(ProximityKitBeaconRegion region){
        if (region == null) return;

        // closeRegionSessions runs its own transaction, so none is opened here.
        db.closeRegionSessions(region);

        // trigger an upload attempt
        uploadAnalyticsToServer();
    }

    /**
     * note which beacons a session is with
     * @param beacons
     * @param region
     */
    @Deprecated
    public void updateSessionWithRegionAndBeacons(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region){
        // Stamps the detection with the current time.
        this.updateSessionWithRegionAndBeacons(new Date(), beacons, region);
    }
    public void updateSessionWithRegionAndBeacons(final Date detectedAt, final Collection<ProximityKitBeacon> beacons, final ProximityKitBeaconRegion region){
        // Any null argument or an empty beacon collection records nothing, and no region session
        // is created.
        if ((beacons == null) || (region == null) || (detectedAt == null) || beacons.isEmpty()) return;

        // run this all in a single transaction
        db.runInSingleTransaction(new Runnable() {
            @Override
            public void run() {

                // see if we have an active region session and create one if we do not
                RegionSession regionSession = db.getRegionSession(region);
                // Ranging without a prior enter still opens a session, entered at the detection
                // time.
                if (regionSession == null) {
                    regionSession = new RegionSession(region);
                    regionSession.setEnteredAt(detectedAt);
                    db.insertRegionSession(regionSession);
                }

                // beacon sessions are attached to the region session by its id
                Long regionSessionId = regionSession.getId();

                for (ProximityKitBeacon beacon : beacons) {
                    // Looks only among this region session's non-uploaded beacon sessions.
                    BeaconSession beaconSession = db.getBeaconSession(beacon, regionSessionId);

                    // there is no open session for this beacon - create one
                    if (beaconSession == null) {
                        beaconSession = new BeaconSession(beacon, regionSessionId);
                        beaconSession.setFirstDetectedAt(detectedAt);
                        beaconSession.setLastDetectedAt(detectedAt);
                        db.insertBeaconSession(beaconSession);
                    } else {
                        // there is an open session for this beacon - update it
                        beaconSession.setLastDetectedAt(detectedAt);
                        db.updateBeaconSession(beaconSession);
                    }
                }
            }
        });
    }

    /**
     * @return exited region sessions that are ready to be uploaded
     */
    public List<RegionSession> getRegionSessionsToBeUploaded(long now){
        // Use the same now later in markSessionsAndEventsUploaded.
        return db.getAllExitedRegionSessions(now);
    }

    /**
     * note that the app has opened a session with the geofence
     * @param geofence
     */
    public void openSessionWithGeofence(final ProximityKitGeofenceRegion geofence){
        if (geofence == null) return;

        db.runInSingleTransaction(new Runnable() {
            @Override
            public void run() {

                // mark any previous open region sessions closed
                db.closeGeoRegionSessions(geofence);

                // insert a new geo region session
                GeoRegionSession geoRegionSession = new GeoRegionSession(geofence);
                db.insertGeoRegionSession(geoRegionSession);
            }
        });
    }

    /**
     * note that the app has closed a session with the geofence
     * @param geofence
     */
    public void closeSessionWithGeofence(ProximityKitGeofenceRegion geofence){
        if (geofence == null) return;

        db.closeGeoRegionSessions(geofence);

        // trigger an upload attempt
        uploadAnalyticsToServer();
    }

    /**
     * @return exited geo region sessions that are ready to be uploaded
     */
    public List<GeoRegionSession> getGeoRegionsToBeUploaded(long now){
        // Use the same now later in markSessionsAndEventsUploaded.
        return db.getAllExitedGeoRegionSessions(now);
    }

    /**
     * hook for adding analytics events that occur in the app
     * @param eventType
     * @param eventValue
     */
    public void addEvent(String eventType, String eventValue){
        // A null type or value drops the event, and no upload is triggered.
        if (eventType == null || eventValue == null) return;

        Event event = new Event(eventType, eventValue);
        db.insertEvent(event);

        // trigger an upload attempt
        uploadAnalyticsToServer();
    }

    /**
     * @return events that are not uploaded yet
     */
    public List<Event> getEventsToBeUploaded(long now){
        // Use the same now later in markSessionsAndEventsUploaded.
        return db.getAllNonUploadedEvents(now);
    }

    /**
     * Clears the database and drops the singleton instance, so that the next call to
     * getInstanceForApplication() creates a fresh one.
     */
    public void resetDatabase(){
        db.clearDatabase();
        // instance is static, so this clears the shared singleton. The database has been closed,
        // so this object must not be used again.
        this.instance = null;
    }

    /**
     * Call to turn on debug logging for the Analytics module.
     */
    public static void debugOn(){
        debug = true;
    }

    /**
     * Call to turn off debug logging for the Analytics module.
     */
    public static void debugOff(){
        debug = false;
    }

    /**
     * Helper logging function.  If debug is turned on, then forward data in here to be logged.
     * @param tag
     * @param msg
     */
    static void logd(String tag, String msg){
        // debug is static and shared by every caller of logd.
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
