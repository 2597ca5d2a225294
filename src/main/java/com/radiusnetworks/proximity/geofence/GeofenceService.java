/*
 * Receives geofence callback intents on a worker thread, turns each into a GeofenceTransition
 * through GeofenceServiceManager, and rebroadcasts it within the app through
 * LocalBroadcastManager. Error transitions are logged and broadcast with their status code. Enter,
 * exit and dwell transitions are broadcast with their geofence IDs, and other types are dropped.
 */
package com.radiusnetworks.proximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class GeofenceService extends IntentService {
    private static final String TAG = "GeofenceService";

    public GeofenceService() {
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null comes from the placeholder adapter used before getGeofenceManager has installed a
        // version-specific one.
        GeofenceTransition geofenceTransition = GeofenceServiceManager.getGeofenceTransition(intent);
        if (geofenceTransition == null) {
            return; // nothing to do
        }

        GeofenceServiceManager.logd(TAG, "onHandleIntent. geofence: " + GeofenceMessage.notificationTitleFor(this, geofenceTransition));
        processErrors(geofenceTransition);
        sendBroadcast(geofenceTransition);
    }

    private Intent generateBroadcast(GeofenceTransition geofenceTransition) {
        Intent broadcastIntent = new Intent();

        // The action encodes the transition kind. The IDs are copied into an ArrayList because
        // this extra takes one, while getIds returns a read-only List.
        broadcastIntent.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES)
                .setAction(GeofenceUtils.actionNameFor(geofenceTransition))
                .putStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS, new ArrayList<String>(geofenceTransition.getIds()));

        return broadcastIntent;
    }

    private void sendBroadcast(GeofenceTransition geofenceTransition) {
        // Errors were already broadcast by processErrors, and unknown types are never broadcast,
        // so each intent yields at most one broadcast.
        if (!geofenceTransition.isError() && !geofenceTransition.unknownType()) {
            broadcastManager().sendBroadcast(generateBroadcast(geofenceTransition));
        }
    }

    private LocalBroadcastManager broadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    private void processErrors(GeofenceTransition geofenceTransition) {
        if (!geofenceTransition.isError()) {
            return;
        }

        String errorMessage = GeofenceMessage.errorDetailsFor(this, geofenceTransition);
        Log.e(GeofenceService.TAG, "Geofence error: " + errorMessage);
        Intent broadcastIntent = generateBroadcast(geofenceTransition);
        // Only error broadcasts carry this status extra, which holds the raw code from the
        // transition.
        broadcastIntent.putExtra(GeofenceUtils.GEOFENCE_STATUS, geofenceTransition.getErrorCode());
        broadcastManager().sendBroadcast(broadcastIntent);
    }
}
