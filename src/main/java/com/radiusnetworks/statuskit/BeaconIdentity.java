/*
 * Values the tracker uses to decide whether two sightings are one beacon.
 */
package com.radiusnetworks.statuskit;

import java.util.List;

public interface BeaconIdentity {

    String getHardwareAddress();

    List<Object> getIdentifiers();

    int getTypeCode();

}
