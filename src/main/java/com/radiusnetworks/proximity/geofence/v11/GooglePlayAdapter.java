package com.radiusnetworks.proximity.geofence.v11;

import android.app.PendingIntent;
import android.content.Context;

import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

/**
 * Adapter for managing GooglePlay targeting GooglePlay <b>version 11</b> and later.
 *
 * <p>From version 11 on GooglePlay still serves the
 * {@link com.google.android.gms.location.GeofencingApi} with
 * {@link com.google.android.gms.location.GeofencingRequest}s, so this adapter does the work of the
 * {@link com.radiusnetworks.proximity.geofence.v8.GooglePlayAdapter version 8 adapter}.</p>
 */
public class GooglePlayAdapter extends com.radiusnetworks.proximity.geofence.v8.GooglePlayAdapter {

    /**
     * Creates a GooglePlayAdapter object.
     *
     * @param context the context to use when initializing a {@code GoogleApiClient} object
     * @param geofenceIntent the pending intent to use when adding geofences
     * @throws GooglePlayServicesException if Google Play Services is not present or out of date
     */
    public GooglePlayAdapter (Context context, PendingIntent geofenceIntent)
        throws GooglePlayServicesException {
        super(context, geofenceIntent);
    }

}
