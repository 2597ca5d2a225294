/*
 * Changing beacon state, updated with each sighting; battery level may be null.
 */
package com.radiusnetworks.statuskit;

public interface BeaconStatus {

    Integer getBatteryLevel();

}
