/*
 * Receives sync outcomes; ProximityKitManager calls didSync only while running.
 */
package com.radiusnetworks.proximity;

public interface ProximityKitSyncNotifier {
	public void didSync();
	public void didFailSync(Exception e);
}
