/*
 * Callback receiving the beacons ranged within a ProximityKitBeaconRegion.
 */
package com.radiusnetworks.proximity;

import java.util.Collection;

public interface ProximityKitRangeNotifier {
	public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);
}
