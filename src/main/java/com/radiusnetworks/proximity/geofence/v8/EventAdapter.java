package com.radiusnetworks.proximity.geofence.v8;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for geofence transition events targeting GooglePlay <b>version 8</b>.
 * This class adapts GooglePlay's geofence transition events to a normalized data container.
 *
 * <p><b>Note:</b> This adapter is not compatible with GooglePlay versions greater or lesser to
 * version 8. Please review the class name for the version specific package.</p>
 */
public class EventAdapter implements GeofenceTransitionAdapter {

    /**
     * Tag is kept distinct from the v5 adapter's tag so log lines show which Play Services version
     * handled the event.
     */
    private static final String TAG = "EventAdapter-v8";

    /**
     * Placeholders are positional (type, hasError, errorCode, intent, event); the format call must
     * pass its arguments in exactly that order.
     */
    private static final String MISSING_GEOFENCES_MESSAGE = "" +
    "Geofence transition error. Intent not generated for a geofence transition alert.\n" +
    "        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n" +
    "        <Intent %4$s>\n" +
    "        <GeofencingEvent %5$s>";

    /**
     * Gets an {@code EventAdapter}.
     *
     * @return a thread-safe singleton {@code EventAdapter} object
     */
    public static EventAdapter getInstance() {
        return sInstance;
    }

    private EventAdapter () {}

    /** {@inheritDoc} */
    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        // Returns null when the intent carries no geofencing data; callers of this method must
        // accept a null result.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            Log.w(TAG, "Unable to process geofence event from null intent");
            return null;
        }

        int errorCode = event.getErrorCode();
        int transition = event.getGeofenceTransition();
        List<Geofence> triggeringFences = event.getTriggeringGeofences();
        if (triggeringFences == null) {
            // fall back to an empty list when no triggering geofences are reported
            triggeringFences = Collections.emptyList();
            // The error code is still passed on with the empty list, and the whole event is logged
            // for diagnosis.
            Log.w(TAG, String.format(MISSING_GEOFENCES_MESSAGE, transition, event.hasError(),
                errorCode, intent, event));
        }
        List<String> requestIds = new ArrayList<String>(triggeringFences.size());
        // Request ids keep the order in which the triggering geofences are reported.
        for (Geofence geofence : triggeringFences) {
            requestIds.add(geofence.getRequestId());
        }

        return new GeofenceTransition(transition, requestIds, errorCode);
    }

    /**
     * Created eagerly during class initialization, so every getInstance call sees the same
     * instance without locking.
     */
    private static final EventAdapter sInstance = new EventAdapter();

}
