package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;
import com.radiusnetworks.proximity.analytics.gen.DaoMaster;
import com.radiusnetworks.proximity.analytics.gen.DaoSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.EventDao;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;

/**
 * Wraps a greenDAO session over the analytics SQLite database. Callers reach the tables only
 * through these methods and runInSingleTransaction.
 */
public class AnalyticsDatabase {

    // -- TAG
    protected static final String TAG = "AnalyticsDatabase";

    // -- constants
    private static final String DATABASE_NAME = "analytics";
    // 30 days in milliseconds
    private static final long OPEN_SESSION_LIMIT = 1000L * 60 * 60 * 24 * 30;

    // -- properties
    private Context appContext;
    protected DaoMaster.DevOpenHelper helper;
    protected SQLiteDatabase db;
    protected DaoMaster daoMaster;
    protected DaoSession daoSession;

    /**
     * Opens, and if needed creates, the database immediately.
     */
    public AnalyticsDatabase(Context context) {
        Context ctx = context.getApplicationContext();
        this.appContext = ctx;

        setupDatabase();
    }

    /**
     * Finds all open geofence sessions based on the associated Geofence and marks them closed.
     * @param geofence
     */
    public void closeGeoRegionSessions(final ProximityKitGeofenceRegion geofence){
        // One timestamp for every session closed by this call.
        final Date now = new Date();

        // This is called both on its own and inside runInSingleTransaction. SQLite transactions on
        // Android nest, so the inner one commits or rolls back with the outer one.
        this.daoSession.runInTx(new Runnable() {
            @Override
            public void run() {

                // mark all open sessions exited
                GeoRegionSessionDao geoRegionSessionDao = daoSession.getGeoRegionSessionDao();

                List<GeoRegionSession> openSessions = openSessions(geofence).list();
                for (GeoRegionSession geoRegionSession : openSessions){
                    geoRegionSession.setExitedAt(now);
                    geoRegionSessionDao.update(geoRegionSession);
                }
            }
        });
    }

    /**
     * Finds all open region sessions based on the associated beacon region and marks them closed.
     * @param region
     */
    public void closeRegionSessions (final ProximityKitBeaconRegion region){
        final Date now = new Date();

        this.daoSession.runInTx(new Runnable() {
            @Override
            public void run() {

                // mark all open sessions exited
                RegionSessionDao regionSessionDao = daoSession.getRegionSessionDao();

                List<RegionSession> openSessions = openSessions(region).list();
                for (RegionSession regionSession : openSessions){
                    regionSession.setExitedAt(now);
                    regionSessionDao.update(regionSession);
                }
            }
        });

    }

    /**
     * return the non-uploaded beacon session of the beacon within the given region session.
     * @param beacon
     * @param onRegionSessionId
     * @return
     */
    public BeaconSession getBeaconSession(ProximityKitBeacon beacon, Long onRegionSessionId){
        BeaconSessionConditions conditions = BeaconSessionConditions.fromBeacon(beacon);
        // The query matches non-uploaded sessions with this region session id and the beacon's
        // identifying properties. unique() returns null when none match and throws when several
        // match, so only one open session may exist per beacon and region session.
        return setConditions(defaultBeaconSessions().where(BeaconSessionDao.Properties.RegionSessionId.eq(onRegionSessionId)), conditions.objectProperties()).unique();
    }

    /**
     * insert a new region session
     * @param regionSession
     */
    public void insertRegionSession(RegionSession regionSession) {
        // insertOrReplace overwrites a row with the same key and sets the generated id on the
        // entity.
        this.daoSession.getRegionSessionDao().insertOrReplace(regionSession);
    }

    /**
     * insert a new beacon session.
     * @param beaconSession
     */
    public void insertBeaconSession(BeaconSession beaconSession) {
        this.daoSession.getBeaconSessionDao().insertOrReplace(beaconSession);
    }

    /**
     * insert a new geo region session
     * @param geoRegionSession
     */
    public void insertGeoRegionSession(GeoRegionSession geoRegionSession){
        this.daoSession.getGeoRegionSessionDao().insertOrReplace(geoRegionSession);
    }

    /**
     * insert an analytics event.
     * @param analyticsEvent
     */
    public void insertEvent(Event analyticsEvent){
        this.daoSession.getEventDao().insertOrReplace(analyticsEvent);
    }


    /**
     * update a region session
     * @param regionSession
     */
    public void updateRegionSession(RegionSession regionSession) {
        // update needs the entity to already have its key.
        this.daoSession.getRegionSessionDao().update(regionSession);
    }

    /**
     * update the beacon session.
     * @param beaconSession
     */
    public void updateBeaconSession(BeaconSession beaconSession) {
        this.daoSession.getBeaconSessionDao().update(beaconSession);
    }

    /**
     * update a geo region session
     * @param geoRegionSession
     */
    public void updateGeoRegionSession(GeoRegionSession geoRegionSession){
        this.daoSession.getGeoRegionSessionDao().update(geoRegionSession);
    }

    /**
     * update an analytics event.
     * @param analyticsEvent
     */
    public void updateEvent(Event analyticsEvent){
        this.daoSession.getEventDao().update(analyticsEvent);
    }

    /**
     * return the open region session for the given region.
     * @param region
     * @return
     */
    public RegionSession getRegionSession(ProximityKitBeaconRegion region){
        // Returns null when no session is open. Several open sessions make unique() throw, which
        // openSessionWithRegion prevents by closing old sessions first.
        return openSessions(region).unique();
    }

    /**
     * get all exited region sessions to be uploaded
     * @param now
     * @return
     */
    public List<RegionSession> getAllExitedRegionSessions(long now){
        RegionSessionConditions conditions = RegionSessionConditions.all();
        QueryBuilder<RegionSession> qb = defaultRegionSessions();

        // All conditions are ANDed: the session is non-uploaded, was entered, was exited, and
        // exited strictly before now.
        qb = setConditions(qb, conditions.didEnter());
        qb = setConditions(qb, conditions.hasExited());
        qb = setConditions(qb, conditions.exitedBefore(now));

        return qb.build().list();
    }

    /**
     * get all exited geo region sessions to be uploaded
     * @param now
     * @return
     */
    public List<GeoRegionSession> getAllExitedGeoRegionSessions(long now){
        GeoRegionSessionConditions conditions = GeoRegionSessionConditions.all();
        QueryBuilder<GeoRegionSession> qb = defaultGeoRegionSessions();

        qb = setConditions(qb, conditions.didEnter());
        qb = setConditions(qb, conditions.hasExited());
        qb = setConditions(qb, conditions.exitedBefore(now));

        return qb.build().list();
    }

    /**
     * return all non-uploaded analytics events triggered before the given time
     * @return
     */
    public List<Event> getAllNonUploadedEvents(long now){
        // Events triggered exactly at now are left for the next upload.
        return this.daoSession.getEventDao().queryBuilder()
                .where(EventDao.Properties.UploadedAt.isNull())
                .where(EventDao.Properties.TriggeredAt.lt(now))
                .orderDesc(EventDao.Properties.EventType).build().list();
    }

    /**
     * prune all old data.
     */
    public void pruneOldData() {
        // Uploaded rows are deleted first. Then any row older than the cutoff is deleted whether
        // or not it was uploaded, including sessions that are still open. The final clear() drops
        // cached entities, because the bulk deletes leave them attached.
        runInSingleTransaction(new Runnable() {
            @Override
            public void run() {
                /* Delete uploaded records */
                AnalyticsDatabase.this.daoSession.getBeaconSessionDao().queryBuilder().where(BeaconSessionDao.Properties.UploadedAt.isNotNull()).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getRegionSessionDao().queryBuilder().where(RegionSessionDao.Properties.UploadedAt.isNotNull()).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getGeoRegionSessionDao().queryBuilder().where(GeoRegionSessionDao.Properties.UploadedAt.isNotNull()).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getEventDao().queryBuilder().where(EventDao.Properties.UploadedAt.isNotNull()).buildDelete().executeDeleteWithoutDetachingEntities();

                /* Delete old records */
                long cutoffTime = System.currentTimeMillis() - OPEN_SESSION_LIMIT;
                // OPEN_SESSION_LIMIT is 1000L*60*60*24*30 = 2,592,000,000 ms. The L is needed
                // because this exceeds the int maximum of 2,147,483,647. Beacon sessions age by
                // first detection, so one still being ranged is deleted after 30 days.
                AnalyticsDatabase.this.daoSession.getBeaconSessionDao().queryBuilder().where(BeaconSessionDao.Properties.FirstDetectedAt.lt(cutoffTime)).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getRegionSessionDao().queryBuilder().where(RegionSessionDao.Properties.EnteredAt.lt(cutoffTime)).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getGeoRegionSessionDao().queryBuilder().where(GeoRegionSessionDao.Properties.EnteredAt.lt(cutoffTime)).buildDelete().executeDeleteWithoutDetachingEntities();
                AnalyticsDatabase.this.daoSession.getEventDao().queryBuilder().where(EventDao.Properties.TriggeredAt.lt(cutoffTime)).buildDelete().executeDeleteWithoutDetachingEntities();

                /* Free the session cache */
                AnalyticsDatabase.this.daoSession.clear();
            }
        });
    }

    /**
     * runs a set of instructions in the context of a single transaction.  this is an abstraction
     * to prevent anyone having to touch the db instance directly
     * @param runnable
     */
    void runInSingleTransaction(Runnable runnable) {
        // If the runnable throws, the transaction rolls back and the exception propagates.
        this.daoSession.runInTx(runnable);
    }

    /**
     * clear the database - drop and recreate the tables, then close the database
     */
    void clearDatabase() {
        try {
            // The true flags mean drop if exists and create if not exists, so repeating this is
            // harmless.
            DaoMaster.dropAllTables(this.db, true);
            DaoMaster.createAllTables(this.db, true);
        }
        catch (Exception e) {
            // Failures are only logged, and the close below still runs.
            Log.e(TAG, "Database thread pointer state leak!", e);
        }

        this.daoSession.clear();
        // Nothing here reopens db, so later calls on this object fail. A fresh Analytics instance
        // opens a new one.
        this.db.close();
        this.db.releaseReference();
    }

    /**
     * the basic query for non-uploaded beacon sessions, newest first
     * @return
     */
    private QueryBuilder<BeaconSession> defaultBeaconSessions(){
        // Non-uploaded rows only, newest first. The other filters are ANDed onto this.
        return daoSession.getBeaconSessionDao().queryBuilder()
                .where(BeaconSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(BeaconSessionDao.Properties.FirstDetectedAt);
    }

    /**
     * the basic query for non-uploaded geo region sessions, newest first
     * @return
     */
    private QueryBuilder<GeoRegionSession> defaultGeoRegionSessions(){
        return daoSession.getGeoRegionSessionDao().queryBuilder()
                .where(GeoRegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(GeoRegionSessionDao.Properties.EnteredAt);
    }

    /**
     * the basic query for non-uploaded region sessions, newest first
     * @return
     */
    private QueryBuilder<RegionSession> defaultRegionSessions(){
        return daoSession.getRegionSessionDao().queryBuilder()
                .where(RegionSessionDao.Properties.UploadedAt.isNull())
                .orderDesc(RegionSessionDao.Properties.EnteredAt);
    }

    /**
     * the where conditions (shared for retrieval and cleanup purposes) to find open sessions
     * of the given region.
     * @param region
     * @return
     */
    private QueryBuilder<RegionSession> openSessions(ProximityKitBeaconRegion region){
        RegionSessionConditions conditions = RegionSessionConditions.fromBeaconRegion(region);
        QueryBuilder<RegionSession> bqb = defaultRegionSessions();
        // Each call to where ANDs its condition, so the order relative to the geofence version
        // does not matter.
        bqb = setConditions(bqb, conditions.isOpen());
        bqb = setConditions(bqb, conditions.objectProperties());

        return bqb;
    }

    /**
     * the where conditions to find open sessions of the given geofence.
     * @param geofence
     * @return
     */
    private QueryBuilder<GeoRegionSession> openSessions(ProximityKitGeofenceRegion geofence){
        GeoRegionSessionConditions conditions = GeoRegionSessionConditions.fromGeofence(geofence);
        QueryBuilder<GeoRegionSession> bqb = defaultGeoRegionSessions();
        bqb = setConditions(bqb, conditions.objectProperties());
        bqb = setConditions(bqb, conditions.isOpen());

        return bqb;
    }

    /**
     * add all conditions in a provided set of conditions to a QueryBuilder
     * @param qb
     * @param conditions
     * @param <T>
     * @return
     */
    private <T> QueryBuilder<T> setConditions(QueryBuilder<T> qb, List<WhereCondition> conditions) {
        // Each condition is ANDed onto the query. An empty list leaves the query unchanged.
        for(WhereCondition condition : conditions) {
            qb = qb.where(condition);
        }

        return qb;
    }

    /**
     * open the database and create the dao session
     */
    private void setupDatabase(){
        // greenDAO's DevOpenHelper drops and recreates all tables on a schema upgrade, so stored
        // analytics are lost when the schema version changes.
        this.helper = new DaoMaster.DevOpenHelper(this.appContext, DATABASE_NAME, null);
        this.db = helper.getWritableDatabase();
        this.daoMaster = new DaoMaster(this.db);
        this.daoSession = this.daoMaster.newSession();
    }
}
