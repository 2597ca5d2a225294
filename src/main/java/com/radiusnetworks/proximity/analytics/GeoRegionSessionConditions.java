/*
 * Builds greenDAO WhereCondition lists for geofence session queries. fromGeofence matches a
 * geofence by latitude, longitude and radius, and all() applies no such filter. The remaining
 * methods each return a single-condition list on the entered or exited timestamps. didEnter and
 * hasExited filter for set timestamps, exitedBefore for an exit before a time, and isOpen for no
 * exit yet.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adds helper methods for querying GeoRegionSessionDao objects. */
class GeoRegionSessionConditions {

    /**
     * Empty when created by all(). fromGeofence fills it with exactly three conditions, in the
     * order latitude, longitude, radius.
     */
    private final List<WhereCondition> baseConditions;

    private GeoRegionSessionConditions() {
        baseConditions = new ArrayList<WhereCondition>();
    }

    private GeoRegionSessionConditions(List<WhereCondition> baseConditions) {
        this.baseConditions = baseConditions;
    }

    static GeoRegionSessionConditions all() {
        return new GeoRegionSessionConditions();
    }

    static GeoRegionSessionConditions fromGeofence(ProximityKitGeofenceRegion region) {
        List<WhereCondition> baseConditions = new ArrayList<WhereCondition>();
        // A null coordinate or radius becomes IS NULL. A present value is matched with exact
        // equality, so a stored latitude that differs by any rounding will not match.
        if (region.getLatitude() == null) {
            baseConditions.add(GeoRegionSessionDao.Properties.Latitude.isNull());
        } else {
            baseConditions.add(GeoRegionSessionDao.Properties.Latitude.eq(region.getLatitude()));
        }
        if (region.getLongitude() == null) {
            baseConditions.add(GeoRegionSessionDao.Properties.Longitude.isNull());
        } else {
            baseConditions.add(GeoRegionSessionDao.Properties.Longitude.eq(region.getLongitude()));
        }
        if (region.getRadius() == null) {
            baseConditions.add(GeoRegionSessionDao.Properties.Radius.isNull());
        } else {
            baseConditions.add(GeoRegionSessionDao.Properties.Radius.eq(region.getRadius()));
        }
        return new GeoRegionSessionConditions(baseConditions);
    }

    List<WhereCondition> didEnter() {
        return Arrays.asList(GeoRegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    /**
     * The comparison is strict: a session that exited exactly at timestamp is excluded. Sessions
     * with no exit time do not match a less-than test.
     */
    List<WhereCondition> exitedBefore(long timestamp) {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.lt(timestamp));
    }

    /**
     * hasExited and isOpen are complements: every session matches exactly one of them.
     */
    List<WhereCondition> hasExited() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    List<WhereCondition> isOpen() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> objectProperties() {
        // Returns the internal list itself, not a copy.
        return baseConditions;
    }
}
