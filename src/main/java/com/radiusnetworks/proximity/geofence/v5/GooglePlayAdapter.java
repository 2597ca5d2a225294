/*
 * Registers and unregisters circular enter/exit geofences with the Google Play Services location
 * API, blocking the calling thread until each request finishes and reporting the outcome as an
 * AdapterStatus. The constructor first checks that Play Services is usable, then builds one
 * GoogleApiClient over the application context. Add and remove share that client and connect it on
 * demand with blockingConnect when it is not yet connected. Regions become Geofence objects keyed
 * by their request id, so removal by the same ids targets what was added. Connection results and
 * API statuses are wrapped into AdapterStatus views, and a shared static monitor only logs
 * connection suspension and failure.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.geofence.AdapterStatus;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for managing GooglePlay targeting GooglePlay <b>version 5</b>.
 *
 * <p>This adapter uses the {@link com.google.android.gms.location.GeofencingApi} to add and
 * remove geofences and manages communication with Google Play Services.</p>
 *
 * <p><b>Note:</b> This adapter is not compatible with GooglePlay versions greater or lesser than
 * version 5. Please review the class name for the version specific package.</p>
 */
public class GooglePlayAdapter implements com.radiusnetworks.proximity.geofence.GooglePlayAdapter {

    /**
     * Passed to the API with every add request; the platform delivers transition events through
     * this intent, which the event adapter can parse into a GeofenceTransition.
     */
    private final PendingIntent geofenceIntent;

    /**
     * The constructor builds this client but does not connect it; the first add or remove call
     * connects it, and later calls reuse the connection.
     */
    private final GoogleApiClient apiClient;

    /**
     * Each fence reports both entering and exiting and never expires. The region's radius is
     * narrowed to a float, and its request id becomes the fence's id, which removeGeofences later
     * passes back to identify it.
     */
    private static Geofence asGeofence(ProximityKitGeofenceRegion region) {
        return new Geofence.Builder()
                .setRequestId(region.getRequestId())
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
            .setCircularRegion(
                region.getLatitude(), region.getLongitude(), region.getRadius().floatValue())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build();
    }

    /**
     * Exposes a failed connection as an AdapterStatus, so callers read the connection error code
     * through getStatusCode. Both values are read from the wrapped result on each call.
     */
    private static AdapterStatus fromConn(final ConnectionResult connectionResult) {
        return new AdapterStatus() {
            @Override
            public int getStatusCode() {
                return connectionResult.getErrorCode();
            }

            @Override
            public boolean isSuccess() {
                return connectionResult.isSuccess();
            }
        };
    }

    /**
     * Exposes a Play Services Status as an AdapterStatus by delegating the status code and success
     * flag to it.
     */
    private static AdapterStatus fromStatus(final Status status) {
        return new AdapterStatus() {
            @Override
            public int getStatusCode() {
                return status.getStatusCode();
            }

            @Override
            public boolean isSuccess() {
                return status.isSuccess();
            }
        };
    }

    /**
     * Turns both kinds of unavailability into one checked exception, so the constructor can fail
     * before any client is built.
     */
    private static void verifyGooglePlayService (Context context) throws GooglePlayServicesException {
        try {
            // check Google Play Services is present and usable
            int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // Any result other than SUCCESS fails the check, for example when the services are
            // missing, disabled or out of date on the device.
            if (availability != ConnectionResult.SUCCESS) {
                throw new GooglePlayServicesException(
                    StringResources.google_play_services_required());
            }
        } catch (NoClassDefFoundError e) {
            // the Google Play Services library is missing
            String message = StringResources.google_play_services_dependency_missing();
            // Reached when the Play Services classes are absent at runtime, so the resulting Error
            // is rethrown as a GooglePlayServicesException.
            throw new GooglePlayServicesException(message);
        }
    }

    /**
     * Creates a GooglePlayAdapter object.
     *
     * <p>At creation this adapter constructs a {@code GoogleApiClient} object using the
     * specified context.</p>
     *
     * @param context the context to use when initializing a {@code GoogleApiClient} object
     * @param geofenceIntent the pending intent to use when adding geofences
     * @throws GooglePlayServicesException if Google Play Services is not present or out of date
     */
    public GooglePlayAdapter (Context context, PendingIntent geofenceIntent)
        throws GooglePlayServicesException {
        // The client outlives the caller, so it is built from the application context rather than
        // from whatever context was passed in.
        Context appContext = context.getApplicationContext();

        // throws exception if Google Play Services is not present or out of date
        verifyGooglePlayService(appContext);

        this.geofenceIntent = geofenceIntent;

        // Both the connection callbacks and the failure listener are the same stateless logging
        // monitor.
        apiClient = new GoogleApiClient.Builder(appContext)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(CONNECTION_LOGGER)
            .addOnConnectionFailedListener(CONNECTION_LOGGER)
            .build();
    }

    /** {@inheritDoc} */
    @Override
    public AdapterStatus addGeofences(
        Context context,
        Collection<ProximityKitGeofenceRegion> regions) {
        // An empty batch returns success before any connection attempt is made.
        if (regions.isEmpty()) {
            return AdapterStatus.SUCCESS_STATUS;
        }

        // Connects lazily and waits for the result. If the connection fails, its error is returned
        // without building any fences.
        if (!apiClient.isConnected()) {
            ConnectionResult blockingConn = apiClient.blockingConnect();
            if (!blockingConn.isSuccess()) {
                return fromConn(blockingConn);
            }
        }

        // One fence per region, in the collection's iteration order.
        List<Geofence> fences = new ArrayList<Geofence>();
        for (ProximityKitGeofenceRegion region : regions) {
            fences.add(asGeofence(region));
        }

        // blocks until the result is available
        AdapterStatus status;
        try {
            PendingResult<Status> result =
                LocationServices.GeofencingApi.addGeofences(apiClient, fences, geofenceIntent);
            // Waits on this thread until Play Services answers, so the returned status reflects
            // the finished request.
            Status blockingStatus = result.await();
            status = fromStatus(blockingStatus);
        } catch (IllegalStateException e) {
            // Exceptions thrown by the call become GENERIC_ERROR, and the specific cause survives
            // only in the log.
            Log.e(TAG, "Add geofences failed", e);
            status = AdapterStatus.GENERIC_ERROR;
        } catch (SecurityException e) {
            // A SecurityException is logged with the fine-location permission message before it is
            // reported as a generic error.
            Log.e(TAG, StringResources.permissions_fine_location_error(), e);
            status = AdapterStatus.GENERIC_ERROR;
        }
        return status;
    }

    /** {@inheritDoc} */
    @Override
    public String getErrorType (int statusCode) {
        String errorType;

        // Three geofence codes are named here. Any other code goes to the library's string
        // conversion, so GEOFENCE_TOO_MANY_PENDING_INTENTS yields
        // "GEOFENCE_TOO_MANY_PENDING_INTENTS", while a common status code gets the library's own
        // name.
        switch (statusCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorType = "GEOFENCE_NOT_AVAILABLE";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorType = "GEOFENCE_TOO_MANY_GEOFENCES";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorType = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
                break;
            default:
                errorType = GeofenceStatusCodes.getStatusCodeString(statusCode);
        }

        return errorType;
    }

    /** {@inheritDoc} */
    @Override
    public AdapterStatus removeGeofences (Collection<ProximityKitGeofenceRegion> regions) {
        // An empty batch needs no connection and reports success immediately.
        if (regions.isEmpty()) {
            return AdapterStatus.SUCCESS_STATUS;
        }

        // Uses the same lazy blocking connect as addGeofences, and a failed connection is reported
        // through its connection error code.
        if (!apiClient.isConnected()) {
            ConnectionResult blockingConn = apiClient.blockingConnect();
            if (!blockingConn.isSuccess()) {
                return fromConn(blockingConn);
            }
        }

        // Removal is by id only, so these strings must equal the request ids used when the fences
        // were built in asGeofence.
        ArrayList<String> requestIds = new ArrayList<String>();
        for (ProximityKitGeofenceRegion region : regions) {
            requestIds.add(region.getRequestId());
        }

        // blocks until the result is available
        AdapterStatus status;
        try {
            PendingResult<Status> result =
                LocationServices.GeofencingApi.removeGeofences(apiClient, requestIds);
            // Blocks until the removal finishes.
            Status blockingStatus = result.await();
            status = fromStatus(blockingStatus);
        } catch (IllegalStateException e) {
            // Handled exactly as in addGeofences: failures are logged and reported as
            // GENERIC_ERROR.
            Log.e(TAG, "Remove geofences failed", e);
            status = AdapterStatus.GENERIC_ERROR;
        } catch (SecurityException e) {
            Log.e(TAG, StringResources.permissions_fine_location_error(), e);
            status = AdapterStatus.GENERIC_ERROR;
        }
        return status;
    }

    /**
     * Holds no state, which is why a single static instance can serve every adapter's client.
     */
    private static class ConnectionMonitor
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected (Bundle connectionHint) {
            // not implemented;  this logger only logs the suspension connection event
        }

        @Override
        public void onConnectionSuspended (int cause) {
            String msg;
            // Maps the two suspension causes defined by the connection callbacks to readable text;
            // any other value is logged as an unknown cause with its numeric code.
            switch (cause) {
                case CAUSE_SERVICE_DISCONNECTED:
                    msg = " The service has been killed.";
                    break;
                case CAUSE_NETWORK_LOST:
                    msg = " A peer device connection was lost.";
                    break;
                default:
                    msg = " Unknown cause";
            }

            Log.i(TAG, "code=" + cause + " " + StringResources.geofence_manager_disconnected()
                + msg);
        }

        @Override
        public void onConnectionFailed (ConnectionResult result) {
            Log.e(
                TAG,
                StringResources.connection_error_message(result.toString()));
        }

    }

    /**
     * Although declared below the constructor, this constant is set during class initialization,
     * so it exists before any adapter builds its client.
     */
    private static final ConnectionMonitor CONNECTION_LOGGER = new ConnectionMonitor();

    private static final String TAG = "GooglePlayAdapter-v5";

}
