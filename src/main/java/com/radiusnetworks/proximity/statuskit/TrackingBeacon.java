/*
 * Copies a ProximityKitBeacon into an immutable TrackableBeacon that the status kit can store.
 * Identifiers are kept as their string forms in a read-only list. As a result, the list's equality
 * and hash code depend only on identifier text.
 */
package com.radiusnetworks.proximity.statuskit;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.TrackableBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Identifier;

final class TrackingBeacon implements TrackableBeacon {

    private final Integer mBatteryLevel;
    private final String mHardwareAddress;
    private final int mTypeCode;
    private final List<Object> mIdentifiers;

    /**
     * Reads the type code, identifiers, Bluetooth address and battery level once, at call time.
     * Later changes to the source beacon do not show in the snapshot.
     */
    public static TrackingBeacon trackBeacon(ProximityKitBeacon beacon) {
        final List<Object> identifiers = new ArrayList<Object>();
        for (Identifier identifier : beacon.getIdentifiers()) {
            // Storing strings lets the tracker's identifier hash match across separate sightings
            // of the same beacon.
            identifiers.add(identifier.toString());
        }

        return new TrackingBeacon(
                beacon.getBeaconTypeCode(),
                Collections.unmodifiableList(identifiers),
                beacon.getBluetoothAddress(),
                beacon.getBatteryLevel());
    }

    private TrackingBeacon(int code, List<Object> identifiers, String hwAddress, Integer batteryLevel) {
        mBatteryLevel = batteryLevel;
        mHardwareAddress = hwAddress;
        mTypeCode = code;
        mIdentifiers = identifiers;
    }

    @Override
    public String getHardwareAddress() {
        return mHardwareAddress;
    }

    @Override
    public List<Object> getIdentifiers() {
        return mIdentifiers;
    }

    @Override
    public int getTypeCode() {
        return mTypeCode;
    }

    @Override
    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }
}
