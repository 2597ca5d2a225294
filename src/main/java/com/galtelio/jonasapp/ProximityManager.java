/*
 * Wraps one shared ProximityKitManager, built from a kit URL and token, and routes its monitor,
 * range and geofence callbacks to a single listener. Calls go in order: init, then startManager.
 * stopManager drops both the kit manager and the listener, so init must run again before a new
 * start. Calling init on an instance that is already set up stops the old manager but keeps the
 * listener it had. Every public method is synchronized on the one instance, so the manager,
 * listener and started flag change together.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.KitConfig;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

import java.util.Properties;

// Runs the ProximityKit manager for the kit named by the server (kit URL and token)
// and hands its beacon region, ranging and geofence callbacks to a ProximityManagerInterface

public class ProximityManager {

    private static final String TAG = ProximityManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static ProximityManager _sharedManager = new ProximityManager();

    private ProximityKitManager        _proximityKitManager;
    private ProximityManagerInterface  _proximityManagerInterface;
    /**
     * Makes repeated startManager calls do nothing, and is reset by stopManager so the next init
     * can start again.
     */
    private boolean                    _isStarted = false;

    private ProximityManager() {
    }

    static public ProximityManager getInstance() {

        return _sharedManager;
    }

    // Configures the ProximityKit manager for the given kit.
    // The calling context becomes the callback interface if it implements ProximityManagerInterface.
    public synchronized void init(Context appContext, Context context, String kitUrl, String kitToken) {

        if (_proximityKitManager != null) {
            // a listener already set stays through the restart
            ProximityManagerInterface proximityManagerInterface = _proximityManagerInterface;
            // stopManager clears the listener as well, so it is saved beforehand and put back
            // afterwards.
            stopManager();
            _proximityManagerInterface = proximityManagerInterface;
        }

        Properties properties = new Properties();
        // A null URL or token leaves its key out, so the KitConfig's getApiUrl or getApiToken
        // returns null.
        if (kitUrl != null) properties.setProperty(KitConfig.CONFIG_API_URL, kitUrl);
        if (kitToken != null) properties.setProperty(KitConfig.CONFIG_API_TOKEN, kitToken);
        // the app is built with Play services 18, whose GeofencingApi the v11 adapter still uses
        properties.setProperty(KitConfig.CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY, "true");
        KitConfig kitConfig = new KitConfig(properties);

        // Uses the application context when one is given, and the calling context only as a
        // fallback.
        _proximityKitManager = ProximityKitManager.getInstance(appContext != null ? appContext : context, kitConfig);
        // A geofence failure is only logged, so init still finishes and wires up the beacon
        // callbacks.
        try {
            _proximityKitManager.enableGeofences();
        } catch (GooglePlayServicesException e) {
            Log.w(TAG, "Geofences are not available, beacons only: " + e.getMessage());
        }

        // A listener set through setProximityManagerInterface, or kept through a restart, wins
        // over the context.
        if (_proximityManagerInterface == null && context instanceof ProximityManagerInterface) {
            _proximityManagerInterface = (ProximityManagerInterface) context;
        }
        applyNotifiers();
    }

    /**
     * May be called before init: applyNotifiers then does nothing, and init passes this listener
     * on later. Passing null detaches every callback.
     */
    public synchronized void setProximityManagerInterface(ProximityManagerInterface proximityManagerInterface) {

        _proximityManagerInterface = proximityManagerInterface;
        applyNotifiers();
    }

    public synchronized void startManager() {

        if (_proximityKitManager == null) {
            Log.w(TAG, "startManager(): init() has not been called");
            return;
        }
        if (_isStarted) return;

        _proximityKitManager.start();
        _isStarted = true;
    }

    public synchronized void stopManager() {

        if (_proximityKitManager == null) return;

        // Stops only a manager that was started, so stopping twice or stopping before startManager
        // is harmless.
        if (_isStarted) {
            _proximityKitManager.stop();
            _isStarted = false;
        }

        // Detaching the callbacks stops the dropped kit manager from still calling the old
        // listener.
        _proximityKitManager.setProximityKitMonitorNotifier(null);
        _proximityKitManager.setProximityKitRangeNotifier(null);
        _proximityKitManager.setProximityKitGeofenceNotifier(null);
        _proximityKitManager       = null;
        _proximityManagerInterface = null;
    }

    /**
     * Hands the same listener, possibly null, to all three notifier slots. It returns early before
     * init.
     */
    private void applyNotifiers() {

        if (_proximityKitManager == null) return;

        _proximityKitManager.setProximityKitMonitorNotifier(_proximityManagerInterface);
        _proximityKitManager.setProximityKitRangeNotifier(_proximityManagerInterface);
        _proximityKitManager.setProximityKitGeofenceNotifier(_proximityManagerInterface);
    }
}
