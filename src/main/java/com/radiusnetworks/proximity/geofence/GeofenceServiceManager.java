/*
 * Builds the app's single GeofenceManager after checking the SDK level and the Google Play
 * services version code in the app's manifest meta-data. It then picks a version-specific
 * GooglePlayAdapter and the matching transition adapter. Geofence callbacks reach GeofenceService
 * through a PendingIntent, and the service calls getGeofenceTransition, which uses whatever
 * adapter newInstance stored in the shared static sTransitions. So getGeofenceManager must succeed
 * before callbacks can be parsed; until then the placeholder returns null. A shared debug logger,
 * toggled by debugOn and debugOff, gates logd output and is also handed to the manager.
 */
package com.radiusnetworks.proximity.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.geofence.v11.EventAdapter;
import com.radiusnetworks.proximity.geofence.v4.LocationAdapter;

public class GeofenceServiceManager {
    private static final String TAG = "GeofenceServiceManager";
    public static final int REQUIRED_MIN_SDK = 9;
    /**
     * Inclusive bounds on the version code accepted without the allow-old flag; the formatted
     * strings only feed the error message.
     */
    public static final int MIN_GOOGLE_PLAY_VERSION = 4242000;
    public static final int MAX_GOOGLE_PLAY_VERSION = 12000000;
    public static final String MIN_GOOGLE_PLAY_VERSION_FORMATTED = "4.2.42";
    public static final String MAX_GOOGLE_PLAY_VERSION_FORMATTED = "< 12.0";

    private static final String MIN_SDK_ERROR_MESSAGE = "Not supported prior to SDK " + REQUIRED_MIN_SDK + ". Method invocation ignored.";
    private static final String SUPPORTED_GOOGLE_VERSION_ERROR_MESSAGE = "Only supported for Google Play Services Library versions " + MIN_GOOGLE_PLAY_VERSION_FORMATTED
            + " through " + MAX_GOOGLE_PLAY_VERSION_FORMATTED;
    private static final String GOOGLE_VERSION_NAME_ERROR_MESSAGE = "Google Play services version must be registered in AndroidManifest.xml.";
    private static final String ALLOWING_UNSUPPORTED_GOOGLE_VERSION_MESSAGE = "Google Play version is not supported. Usage may cause unexpected runtime crashes.";
    private static final String DEPRECATION_MESSAGE = "DEPRECATED: Google Play services version %d will no longer be supported after the next major release.";

    /**
     * Guards the creation of sInstance in getGeofenceManager.
     */
    private static final Object lock = new Object();

    /**
     * Placeholder until newInstance replaces it. It logs and returns null, which GeofenceService
     * treats as nothing to do.
     */
    private static GeofenceTransitionAdapter sTransitions = new GeofenceTransitionAdapter() {
        @Override
        public GeofenceTransition newGeofenceTransition(Intent intent) {
            logd(TAG, "Received request to process geofence intent but adapter is not set: " + intent.toString());
            return null;
        }
    };


    /**
     * Double-checked locking: the first read skips the lock once the manager exists, and the
     * second read inside the lock stops two threads from both building one. Only the first
     * successful call runs the checks, so allowOldGooglePlayServices matters only then. If a
     * GooglePlayServicesException is thrown, sInstance stays null and a later call tries again.
     */
    public static GeofenceManager getGeofenceManager(Context context, boolean allowOldGooglePlayServices) throws GooglePlayServicesException {
        GeofenceManager manager = sInstance;

        if (manager == null) {
            synchronized (lock) {
                manager = sInstance;
                if (manager == null) {
                    manager = sInstance = newInstance(
                            context,
                            checkGeofencingPrerequisites(context, allowOldGooglePlayServices),
                            allowOldGooglePlayServices);
                }
            }
        }

        return manager;
    }

    private static GeofenceManager newInstance(Context context, int playServicesVersionCode, boolean allowOldGooglePlayServices) throws GooglePlayServicesException {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent aimed at
        // GeofenceService. From Android S on, a PendingIntent must declare its mutability, and
        // FLAG_MUTABLE lets the sender fill in extras.
        PendingIntent callbackIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, GeofenceService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        GooglePlayAdapter playAdapter;

        @SuppressWarnings("UnnecessaryLocalVariable")
        int version = getGeofenceManagerVersion(playServicesVersionCode);
        // Example: version code 8115000 falls in bucket 8 and gets the v8 adapters. Buckets 5 and
        // 4 also log a deprecation warning.
        switch (version) {
            case 11:
                playAdapter = new com.radiusnetworks.proximity.geofence.v11.GooglePlayAdapter(context, callbackIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v11.EventAdapter.getInstance();
                break;

            case 8:
                playAdapter = new com.radiusnetworks.proximity.geofence.v8.GooglePlayAdapter(context, callbackIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v8.EventAdapter.getInstance();
                break;

            case 5:
                Log.w(TAG, String.format(DEPRECATION_MESSAGE, playServicesVersionCode));
                playAdapter = new com.radiusnetworks.proximity.geofence.v5.GooglePlayAdapter(context, callbackIntent);
                sTransitions = com.radiusnetworks.proximity.geofence.v5.EventAdapter.getInstance();
                break;

            case 4:
                Log.w(TAG, String.format(DEPRECATION_MESSAGE, playServicesVersionCode));
                playAdapter = new com.radiusnetworks.proximity.geofence.v4.GooglePlayAdapter(context, callbackIntent);
                sTransitions = LocationAdapter.getInstance();
                break;

            // Reached only for codes below 4000000, which the allow-old flag let through. They
            // fall back to the v11 adapters.
            default:
                if (!allowOldGooglePlayServices) {
                    throw new GooglePlayServicesException(GOOGLE_VERSION_NAME_ERROR_MESSAGE);
                }
                playAdapter = new com.radiusnetworks.proximity.geofence.v11.GooglePlayAdapter(context, callbackIntent);
                sTransitions = EventAdapter.getInstance();
        }

        // Passing the shared debug logger means debugOn and debugOff also affect the manager's
        // output.
        return GeofenceManager.getInstanceForApplication(context, playAdapter).
                useAnalyticsLogger(Analytics.getInstanceForApplication(context).getAnalyticsLogger()).
                useDebugLogger(sDebugLogger);
    }

    /**
     * Reads sTransitions at call time, so the result depends on whether newInstance has already
     * run in this process.
     */
    public static GeofenceTransition getGeofenceTransition(Intent intent) {
        return sTransitions.newGeofenceTransition(intent);
    }

    /**
     * The order is SDK level, then a missing version (0), then the range check. Out-of-range codes
     * pass with a warning only when allowOldVersion is true. Example: 13000000 exceeds
     * MAX_GOOGLE_PLAY_VERSION and throws unless it is allowed.
     */
    private static int checkGeofencingPrerequisites(Context context, boolean allowOldVersion) throws GooglePlayServicesException {
        int version = getGooglePlayServicesLibraryVersionCode(context);

        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + version);

        if ((Build.VERSION.SDK_INT < REQUIRED_MIN_SDK)) {
            throw new GooglePlayServicesException(MIN_SDK_ERROR_MESSAGE);
        }
        if (version == 0) { // no version found
            throw new GooglePlayServicesException(GOOGLE_VERSION_NAME_ERROR_MESSAGE);
        } else if ((version < MIN_GOOGLE_PLAY_VERSION) || (version > MAX_GOOGLE_PLAY_VERSION)) {
            if (!allowOldVersion) {
                throw new GooglePlayServicesException(SUPPORTED_GOOGLE_VERSION_ERROR_MESSAGE);
            }
            Log.w(TAG, ALLOWING_UNSUPPORTED_GOOGLE_VERSION_MESSAGE);
        }
        return version;
    }

    /**
     * A missing meta-data bundle, a missing key (getInt yields 0) or a NameNotFoundException all
     * leave 0, which checkGeofencingPrerequisites rejects.
     */
    private static int getGooglePlayServicesLibraryVersionCode(Context context)  {
        int version = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                version = bundle.getInt("com.google.android.gms.version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Off by default. The same instance gates logd here and is given to the manager built in
     * newInstance.
     */
    private static final DebugLogger sDebugLogger = new DebugLogger() {
        private boolean mDebug = false;

        @Override
        public void debugOn() {
            mDebug = true;
        }

        @Override
        public void debugOff() {
            mDebug = false;
        }

        @Override
        public boolean logd() {
            return mDebug;
        }

        @Override
        public void logd(String tag, String message) {
            if (!mDebug) {
                return;
            }
            Log.d(tag, message);
        }
    };

    public static void debugOn() {
        sDebugLogger.debugOn();
    }

    public static void debugOff() {
        sDebugLogger.debugOff();
    }

    public static void logd(String tag, String message) {
        sDebugLogger.logd(tag, message);
    }

    /**
     * Buckets by threshold from highest to lowest, so the first match wins. Example: 12500000
     * returns 11 and 4242000 returns 4. Anything below 4000000 returns 0, which newInstance treats
     * as unsupported.
     */
    private static int getGeofenceManagerVersion(int playServicesVersionCode) {
        if (playServicesVersionCode >= 11000000) {
            return 11;
        }
        if (playServicesVersionCode >= 8000000) {
            return 8;
        }
        if (playServicesVersionCode >= 5000000) {
            return 5;
        }
        if (playServicesVersionCode >= 4000000) {
            return 4;
        }
        return 0;
    }


    /**
     * Volatile so that the unlocked read in getGeofenceManager sees a fully constructed manager.
     */
    private static volatile GeofenceManager sInstance = null;
}
