/*
 * Version-specific bridge to Play services geofencing: it adds and removes region geofences,
 * reports an AdapterStatus, and names error codes for the StringResources messages.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

public interface GooglePlayAdapter {
    AdapterStatus addGeofences(Context context, Collection<ProximityKitGeofenceRegion> regions);
    AdapterStatus removeGeofences(Collection<ProximityKitGeofenceRegion> regions);

    String getErrorType(int errorCode);
}
