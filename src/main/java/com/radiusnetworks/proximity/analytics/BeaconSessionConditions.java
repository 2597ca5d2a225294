/*
 * Builds greenDAO WhereCondition lists for beacon session queries. fromBeacon produces one
 * condition per beacon identifier, and all() produces no identifier filter. hasBeenDetected
 * returns a separate detection condition, kept apart from the identifier list that
 * objectProperties returns.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adds helper methods for querying BeaconSessionDao objects. */
class BeaconSessionConditions {

    /**
     * Empty when created by all(). fromBeacon fills it with three conditions: UUID, major and
     * minor.
     */
    private final List<WhereCondition> baseConditions;

    private BeaconSessionConditions() {
        baseConditions = new ArrayList<WhereCondition>();
    }

    private BeaconSessionConditions(List<WhereCondition> baseConditions) {
        this.baseConditions = baseConditions;
    }

    static BeaconSessionConditions all() {
        return new BeaconSessionConditions();
    }

    static BeaconSessionConditions fromBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> baseConditions = new ArrayList<WhereCondition>();
        // A missing identifier becomes IS NULL instead of an equality test. For example, a beacon
        // with only a UUID matches UUID = value AND major IS NULL AND minor IS NULL.
        if (beacon.getId1() == null) {
            baseConditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            baseConditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(beacon.getId1().toString()));
        }
        if (beacon.getId2() == null) {
            baseConditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            // Major and minor are compared as ints through toInt, and the UUID is compared as a
            // string.
            baseConditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(beacon.getId2().toInt()));
        }
        if (beacon.getId3() == null) {
            baseConditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            baseConditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(beacon.getId3().toInt()));
        }
        return new BeaconSessionConditions(baseConditions);
    }

    List<WhereCondition> hasBeenDetected() {
        // Arrays.asList returns a fixed-size list, so adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(BeaconSessionDao.Properties.FirstDetectedAt.isNotNull());
    }

    List<WhereCondition> objectProperties() {
        // Returns the internal list itself, so a caller that modifies it changes the conditions
        // for later calls too.
        return baseConditions;
    }
}
