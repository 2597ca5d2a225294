/*
 * Turns a geofence callback intent into a GeofenceTransition for one Play services version.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Intent;

public interface GeofenceTransitionAdapter {
    GeofenceTransition newGeofenceTransition(Intent intent);
}
