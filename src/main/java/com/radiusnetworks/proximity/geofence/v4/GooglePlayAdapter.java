package com.radiusnetworks.proximity.geofence.v4;

import android.app.PendingIntent;
import android.content.Context;

import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

/**
 * Adapter for managing GooglePlay targeting GooglePlay <b>version 4</b>.
 *
 * <p>The {@code LocationClient} of version 4 is gone from the GooglePlay library that the app is
 * built with; geofences are added and removed through the
 * {@link com.google.android.gms.location.GeofencingApi} as done by the
 * {@link com.radiusnetworks.proximity.geofence.v5.GooglePlayAdapter version 5 adapter}.</p>
 */
public class GooglePlayAdapter extends com.radiusnetworks.proximity.geofence.v5.GooglePlayAdapter {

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
