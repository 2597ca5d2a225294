package com.radiusnetworks.proximity.geofence.v11;

import android.content.Intent;

import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

/**
 * Adapter for geofence transition events targeting GooglePlay <b>version 11</b> and later.
 * From version 11 on GooglePlay still reports transitions as
 * {@link com.google.android.gms.location.GeofencingEvent}s, so the transitions are adapted by the
 * {@link com.radiusnetworks.proximity.geofence.v8.EventAdapter version 8 adapter}.
 */
public class EventAdapter implements GeofenceTransitionAdapter {

    /**
     * Gets an {@code EventAdapter}.
     *
     * @return a thread-safe singleton {@code EventAdapter} object
     */
    public static EventAdapter getInstance() {
        return sInstance;
    }

    private final GeofenceTransitionAdapter events;

    private EventAdapter () {
        events = com.radiusnetworks.proximity.geofence.v8.EventAdapter.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        return events.newGeofenceTransition(intent);
    }

    private static final EventAdapter sInstance = new EventAdapter();

}
