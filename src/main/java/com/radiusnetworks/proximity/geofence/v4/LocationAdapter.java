package com.radiusnetworks.proximity.geofence.v4;

import android.content.Intent;

import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

/**
 * Adapter for geofence transition events targeting GooglePlay <b>version 4</b>.
 * The {@code LocationClient} of version 4 is gone from the GooglePlay library that the app is built
 * with; transitions arrive as {@link com.google.android.gms.location.GeofencingEvent}s and are
 * adapted by the {@link com.radiusnetworks.proximity.geofence.v5.EventAdapter version 5 adapter}.
 */
public class LocationAdapter implements GeofenceTransitionAdapter {

    /**
     * Gets a {@code LocationAdapter}.
     *
     * @return a thread-safe singleton {@code LocationAdapter} object
     */
    public static LocationAdapter getInstance() {
        return sInstance;
    }

    private final GeofenceTransitionAdapter events;

    private LocationAdapter () {
        events = com.radiusnetworks.proximity.geofence.v5.EventAdapter.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        return events.newGeofenceTransition(intent);
    }

    private static final LocationAdapter sInstance = new LocationAdapter();

}
