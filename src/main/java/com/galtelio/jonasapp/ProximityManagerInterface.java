package com.galtelio.jonasapp;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;

// Interface used for the ProximityKit beacon region, ranging and geofence callbacks

public interface ProximityManagerInterface extends ProximityKitMonitorNotifier,
                                                   ProximityKitRangeNotifier,
                                                   ProximityKitGeofenceNotifier {
}
