/*
 * Holds one SQLite database and the four entity DAOs built on it, so region, beacon, geo-region
 * and event records share one session. The constructor copies each DAO's config from the given map
 * and gives each copy an identity scope of the requested type. It then builds each DAO on its copy
 * with this session and registers it against its entity class. clear() empties those four identity
 * scopes, and the getters hand out the same DAO instances for the session's whole life.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.Event;

import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.EventDao;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs from the map; each holds this session's identity scope,
     * which clear() empties.
     */
    private final DaoConfig regionSessionDaoConfig;
    private final DaoConfig beaconSessionDaoConfig;
    private final DaoConfig geoRegionSessionDaoConfig;
    private final DaoConfig eventDaoConfig;

    private final RegionSessionDao regionSessionDao;
    private final BeaconSessionDao beaconSessionDao;
    private final GeoRegionSessionDao geoRegionSessionDao;
    private final EventDao eventDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the four DAO classes, or get returns null and
        // clone throws. Cloning keeps the identity scope set up here out of the shared config, so
        // two sessions built from one map cache entities separately.
        regionSessionDaoConfig = daoConfigMap.get(RegionSessionDao.class).clone();
        regionSessionDaoConfig.initIdentityScope(type);

        beaconSessionDaoConfig = daoConfigMap.get(BeaconSessionDao.class).clone();
        beaconSessionDaoConfig.initIdentityScope(type);

        geoRegionSessionDaoConfig = daoConfigMap.get(GeoRegionSessionDao.class).clone();
        geoRegionSessionDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        // The configs are fully set up above before any DAO is built on them, and each DAO gets
        // this session as its owner.
        regionSessionDao = new RegionSessionDao(regionSessionDaoConfig, this);
        beaconSessionDao = new BeaconSessionDao(beaconSessionDaoConfig, this);
        geoRegionSessionDao = new GeoRegionSessionDao(geoRegionSessionDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);

        registerDao(RegionSession.class, regionSessionDao);
        registerDao(BeaconSession.class, beaconSessionDao);
        registerDao(GeoRegionSession.class, geoRegionSessionDao);
        registerDao(Event.class, eventDao);
    }
    
    public void clear() {
        regionSessionDaoConfig.getIdentityScope().clear();
        beaconSessionDaoConfig.getIdentityScope().clear();
        geoRegionSessionDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
    }

    public RegionSessionDao getRegionSessionDao() {
        return regionSessionDao;
    }

    public BeaconSessionDao getBeaconSessionDao() {
        return beaconSessionDao;
    }

    public GeoRegionSessionDao getGeoRegionSessionDao() {
        return geoRegionSessionDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

}
