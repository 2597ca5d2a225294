/*
 * The type the tracker stores: identity and status together.
 */
package com.radiusnetworks.statuskit;

public interface TrackableBeacon extends BeaconIdentity, BeaconStatus {

}
