/*
 * Defines the category, action names and extra keys of the local broadcasts GeofenceService sends,
 * and maps a transition to its action.
 */
package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

public final class GeofenceUtils {
    public static final String PACKAGE_PREFIX = "com.radiusnetworks.proximity.geofence";

    public static final String CATEGORY_GEOFENCE_SERVICES = PACKAGE_PREFIX + ".GEOFENCE_SERVICE";

    public static final String GEOFENCE_ENTER =  PACKAGE_PREFIX + ".GEOFENCE_ENTER";
    public static final String GEOFENCE_EXIT =  PACKAGE_PREFIX + ".GEOFENCE_EXIT";
    public static final String GEOFENCE_DWELL = PACKAGE_PREFIX + ".GEOFENCE_DWELL";
    public static final String GEOFENCE_ERROR = PACKAGE_PREFIX + ".GEOFENCE_ERROR";
    public static final String GEOFENCE_UNKNOWN = PACKAGE_PREFIX + ".GEOFENCE_UNKNOWN";

    /**
     * Extra keys: the IDs go as a string list, and the status goes as the int error code on error
     * broadcasts only.
     */
    public static final String GEOFENCE_IDS = PACKAGE_PREFIX + ".GEOFENCE_IDS";
    public static final String GEOFENCE_STATUS = PACKAGE_PREFIX + ".GEOFENCE_STATUS";

    /**
     * Error status wins over type, so an error transition carrying an enter type still maps to
     * GEOFENCE_ERROR. Types outside enter, exit and dwell map to GEOFENCE_UNKNOWN.
     */
    public static String actionNameFor(GeofenceTransition geofenceTransition) {
        if (geofenceTransition.isError()) {
            return GEOFENCE_ERROR;
        }

        switch (geofenceTransition.getType()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return GEOFENCE_ENTER;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return GEOFENCE_EXIT;

            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return GEOFENCE_DWELL;

            default:
                return GEOFENCE_UNKNOWN;
        }
    }
}
