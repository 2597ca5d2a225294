/*
 * Tracks the device's position with Google Play services location APIs and answers whether that
 * position lies inside circular or polygonal geofences. startUpdatingLocation connects the client,
 * and onConnected asks the settings API whether a high-accuracy request can be met. onResult then
 * either reads the last known fix and starts updates, or asks the user to change settings through
 * the activity given to setActivity. Each update replaces _lastLocation, the one piece of state
 * the geofence checks read; until a fix exists they all return false. A single shared instance is
 * created when the class loads.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

public class CustomLocationManager implements LocationListener,
                                              GoogleApiClient.ConnectionCallbacks,
                                              GoogleApiClient.OnConnectionFailedListener,
                                              ResultCallback<LocationSettingsResult> {

    /**
     * Log lines appear under MainActivity's class name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code passed to startResolutionForResult; the settings dialog's result reaches the
     * activity's onActivityResult under this value.
     */
    public  static final int REQUEST_CHECK_SETTINGS = 999;

    /**
     * Built when the class loads, so AppManager's app context must already be set; if it is null,
     * initGoogleApi builds no client.
     */
    private static CustomLocationManager  _sharedManager = new CustomLocationManager();

    private GoogleApiClient   _googleApiClient;
    /**
     * Set false once the settings dialog is shown, so later settings results do not reopen it.
     * handleUserResponseFromLocationServicesPrompt sets it back to true.
     */
    private boolean           displayLocationServicesPrompt = true;
    private LocationRequest   _locationRequest;
    private Location          _lastLocation;
    private Context           _context;
    private Activity          _activity;

    /**
     * Milliseconds: updates are requested about once a second and accepted as often as every 900
     * ms.
     */
    private final int UPDATE_INTERVAL = 1000;
    private final int FASTEST_INTERVAL  = 900;


    private CustomLocationManager() {

        _context = AppManager.getAppContext();
        initGoogleApi();
    }

    static public CustomLocationManager getInstance() {

        return  _sharedManager;
    }

    public void setActivity(Activity activity) {

        _activity = activity;
    }

    // ray-casting point-in-polygon test
    private boolean checkUserLocationIfWithinPolygonalGeofence(Location segmentPolygonLastLocation,
                                                               LatLng[] segmentPolygonLocationCoordinates,
                                                               Integer segmentPolygonLocationCoordinatesCount) {

        // j trails i by one vertex and starts at the last, so the first edge tested closes the
        // polygon from the last vertex back to the first. Only the first count entries are read,
        // so count must not exceed the array length; a count of 0 returns false.
        int j              = segmentPolygonLocationCoordinatesCount - 1;
        boolean oddNodes = false;

        // no location fix yet: not within
        if (segmentPolygonLastLocation == null) return oddNodes;

        for (int i = 0; i < segmentPolygonLocationCoordinatesCount; i++) {

            // An edge counts when its ends lie on opposite sides of the point's longitude and its
            // latitude at that longitude is above the point; opposite sides also keep the divisor
            // nonzero. Example: in the square with corners at latitude and longitude 0 and 1,
            // point (0.5, 0.5) crosses only the edge at latitude 1. One crossing means inside.
            if ((
                    (segmentPolygonLocationCoordinates[i].longitude > segmentPolygonLastLocation.getLongitude()) !=
                    (segmentPolygonLocationCoordinates[j].longitude > segmentPolygonLastLocation.getLongitude())) &&
                    (segmentPolygonLastLocation.getLatitude() <
                    ((((segmentPolygonLocationCoordinates[j].latitude - segmentPolygonLocationCoordinates[i].latitude) *
                      (segmentPolygonLastLocation.getLongitude()      - segmentPolygonLocationCoordinates[i].longitude)) /
                             (segmentPolygonLocationCoordinates[j].longitude - segmentPolygonLocationCoordinates[i].longitude)) + segmentPolygonLocationCoordinates[i].latitude))) {

                oddNodes = !oddNodes;
            }
            j = i;
        }

        return oddNodes;
    }

    private void getLastKnownLocation() {

        // The same request object is later passed to requestLocationUpdates, so this must run
        // before startLocationUpdates.
        _locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(_locationRequest);

        PendingResult<LocationSettingsResult> pendingResult =
                LocationServices.SettingsApi.checkLocationSettings(
                        _googleApiClient,
                        builder.build());

        // The outcome arrives asynchronously in onResult on this object.
        pendingResult.setResultCallback(this);
    }

    /**
     * Takes the settings dialog's result code. Only RESULT_OK reads the last fix and starts
     * updates, and every code re-enables the prompt for the next settings check.
     */
    public void handleUserResponseFromLocationServicesPrompt(int resultCode) {

            switch (resultCode) {

                case Activity.RESULT_OK: {

                    _lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                    if (_lastLocation != null) {

                        Log.d(TAG, "handleUserResponseFromLocationServicesPrompt _lastLocation.getLatitude():" + _lastLocation.getLatitude() + "|_lastLocation.getLongitude():" + _lastLocation.getLongitude() + "|");
                    } else {

                        Log.d(TAG, "handleUserResponseFromLocationServicesPrompt _lastLocation null");
                    }

                    startLocationUpdates();
                    break;
                }
            }

            displayLocationServicesPrompt = true;
    }

    private void initGoogleApi() {

        // Without a context no client is built, and _googleApiClient stays null.
        if (_context == null) {
            return;
        }

        if (_googleApiClient == null) {
            _googleApiClient = new GoogleApiClient.Builder(_context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public boolean isUserLocationWithinACircularGeofence(CircularGeofence segmentCircluarGeofence) {

        Location segmentCircularGeofenceLocation = segmentCircluarGeofence.getLocation();
        Location userLocation                    = _lastLocation;

        double   segmentCircularGeofenceMeters   = segmentCircluarGeofence.getRadius();

        // distanceTo returns meters, so the radius is taken as meters; a radius of 0 matches only
        // a distance of exactly 0.
        return userLocation != null && userLocation.distanceTo(segmentCircularGeofenceLocation) <= segmentCircularGeofenceMeters;
    }

    public boolean isUserLocationWithinOneOfCircularGeofences(CircularGeofence[] circularGeofences) {

        // Returns at the first geofence that contains the position; an empty array gives false.
        for (CircularGeofence segmentCircluarGeofence : circularGeofences) {

            if (isUserLocationWithinACircularGeofence(segmentCircluarGeofence)) {

                return true;
            }
        }

        return false;
    }


    /**
     * Runs the polygon test against a fixed four-vertex polygon.
     */
    public boolean isUserLocationWithinPolygonalGeofence_Test() {

        Location userLastLocation   = _lastLocation;
        Integer userLocationPolygonCount = 4;
        LatLng[] userLocationPolygon     = new LatLng[userLocationPolygonCount];

        userLocationPolygon[0] = new LatLng(43.84729, -79.32943);
        userLocationPolygon[1] = new LatLng(43.84707, -79.32952);
        userLocationPolygon[2] = new LatLng(43.84669, -79.32792);
        userLocationPolygon[3] = new LatLng(43.84691, -79.32783);

        return checkUserLocationIfWithinPolygonalGeofence(userLastLocation,
                userLocationPolygon,
                userLocationPolygonCount);
    }

    public boolean isUserLocationWithinPolygonalGeofence(PolygonalGeofence segmentPolygonalGeofence) {

        Location userLastLocation             = _lastLocation;
        // The vertex count read here bounds the loop in
        // checkUserLocationIfWithinPolygonalGeofence.
        final Integer segmentPolygonLocationCoordinatesCount = segmentPolygonalGeofence.getLocationCoordinatesCount();
        final LatLng[] segmentPolygonLocationCoordinates      = segmentPolygonalGeofence.getLocationCoordinates();

        return checkUserLocationIfWithinPolygonalGeofence(userLastLocation,segmentPolygonLocationCoordinates, segmentPolygonLocationCoordinatesCount);
    }

    public boolean isUserLocationWithinPolygonalGeofences(PolygonalGeofence[] polygonalGeofences) {

        for (PolygonalGeofence segmentPolygonalGeofence : polygonalGeofences) {

            // Same test as isUserLocationWithinPolygonalGeofence, applied per geofence; the first
            // match returns true and an empty array gives false.
            if (checkUserLocationIfWithinPolygonalGeofence(_lastLocation, segmentPolygonalGeofence.getLocationCoordinates(),segmentPolygonalGeofence.getLocationCoordinatesCount()))  {

                return true;
            }
        }

        return false;
    }

    private void startLocationUpdates() {
        // Needs a connected client and the _locationRequest built in getLastKnownLocation; updates
        // then arrive in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, _locationRequest, this);
    }

    public void  startUpdatingLocation() {

        // Connecting is asynchronous; setup continues in onConnected, or only a log entry in
        // onConnectionFailed.
        _googleApiClient.connect();
    }

    public void  stopUpdatingLocation() {

        // _lastLocation keeps its value, so geofence checks go on using the last fix.
        _googleApiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d(TAG, "onLocationChanged location.getLatitude():" + location.getLatitude() + "|location.getLongitude():" + location.getLongitude() + "|");

        // The only update callback; each call replaces the fix that every geofence check reads.
        _lastLocation = location;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.d(TAG,"onConnected");

            // Each new connection rechecks settings before updates start.
            getLastKnownLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

        Log.d(TAG,"onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.d(TAG,"onConnectionFailed");

    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {

            case LocationSettingsStatusCodes.SUCCESS: {

                // Settings are satisfied, so the cached fix is taken even when it is null, and
                // updates are requested.
                _lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                if (_lastLocation != null) {

                    Log.d(TAG, "onResult _lastLocation.getLatitude():" + _lastLocation.getLatitude() + "|_lastLocation.getLongitude():" + _lastLocation.getLongitude() + "|");
                } else {

                    Log.d(TAG, "onResult _lastLocation null");
                }

                startLocationUpdates();
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {

            // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().

                    if (displayLocationServicesPrompt == true) {

                        // Needs setActivity to have been called; the dialog's result goes to that
                        // activity.
                        status.startResolutionForResult(_activity, REQUEST_CHECK_SETTINGS);
                        displayLocationServicesPrompt = false;
                    }

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {

            // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                break;
            }
        }
    }
}
