/*
 * Callbacks a listener implements to hear geofence entry, exit and state determinations.
 */
package com.radiusnetworks.proximity;

public interface ProximityKitGeofenceNotifier {
	public void didEnterGeofence(ProximityKitGeofenceRegion region);
	public void didExitGeofence(ProximityKitGeofenceRegion region);
	public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion region);
}
