/*
 * Callback for beacon region entry, exit and state events; the deprecated constants give integer
 * outside and inside states.
 */
package com.radiusnetworks.proximity;

public interface ProximityKitMonitorNotifier {
	@Deprecated
	public static final int OUTSIDE = 0;
	@Deprecated
	public static final int INSIDE = 1;

	public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region);
	public void didEnterRegion(ProximityKitBeaconRegion region);
	public void didExitRegion(ProximityKitBeaconRegion region);
}
