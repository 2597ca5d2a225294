/*
 * Builds greenDAO WhereCondition lists for beacon region session queries. fromBeaconRegion matches
 * a region's three identifiers, and all() applies no identifier filter. The remaining methods each
 * return a single-condition list on the entered or exited timestamps, covering entered, exited
 * before a time, exited, and still open.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adds helper methods for querying RegionSessionDao objects. */
final class RegionSessionConditions {

    /**
     * Empty when created by all(). fromBeaconRegion fills it with three conditions: UUID, major
     * and minor.
     */
    private final List<WhereCondition> baseConditions;

    private RegionSessionConditions() {
        baseConditions = new ArrayList<WhereCondition>();
    }

    private RegionSessionConditions(List<WhereCondition> baseConditions) {
        this.baseConditions = baseConditions;
    }

    static RegionSessionConditions all() {
        return new RegionSessionConditions();
    }

    static RegionSessionConditions fromBeaconRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> baseConditions = new ArrayList<WhereCondition>();
        // A missing region identifier becomes IS NULL. For example, a region given only a UUID
        // matches sessions whose major and minor are both null, not sessions with any major or
        // minor.
        if (region.getId1() == null) {
            baseConditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            baseConditions.add(RegionSessionDao.Properties.RegionUUID.eq(region.getId1().toString()));
        }
        if (region.getId2() == null) {
            baseConditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            // Major and minor are compared as ints through toInt, and the UUID is compared as its
            // string form.
            baseConditions.add(RegionSessionDao.Properties.RegionMajor.eq(region.getId2().toInt()));
        }
        if (region.getId3() == null) {
            baseConditions.add(RegionSessionDao.Properties.RegionMinor.isNull());
        } else {
            baseConditions.add(RegionSessionDao.Properties.RegionMinor.eq(region.getId3().toInt()));
        }
        return new RegionSessionConditions(baseConditions);
    }

    List<WhereCondition> didEnter() {
        return Arrays.asList(RegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    /**
     * Strict less-than: a session that exited exactly at timestamp, or that has no exit time, does
     * not match.
     */
    List<WhereCondition> exitedBefore(long timestamp) {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.lt(timestamp));
    }

    List<WhereCondition> hasExited() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    /**
     * A session that has been entered but not exited matches both didEnter and isOpen. Once
     * ExitedAt is set, it matches hasExited instead.
     */
    List<WhereCondition> isOpen() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> objectProperties() {
        // Returns the internal list itself, so changes made by a caller carry over to later calls.
        return baseConditions;
    }
}
