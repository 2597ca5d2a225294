/*
 * Holds one geofence event as an immutable value: its transition type, the affected geofence IDs
 * and an error code. Its predicates classify the type against the Play services Geofence
 * constants.
 */
package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

import java.util.Collections;
import java.util.List;

public class GeofenceTransition {
    /**
     * Marks "no error"; any other code, 0 included, makes isError true.
     */
    private static final int NO_ERROR = -1;

    private final int mType;

    private final List<String> mIds;

    private final int mErrorCode;

    public GeofenceTransition(int type, List<String> ids, int errorCode) {
        mType = type;
        mErrorCode = errorCode;

        // A null list becomes an empty one, so getIds never returns null. A given list is wrapped
        // read-only rather than copied, so later changes by the caller still show through.
        if (ids == null) {
            mIds = Collections.emptyList();
        } else {
            mIds = Collections.unmodifiableList(ids);
        }
    }

    public int getType() {
        return mType;
    }

    public List<String> getIds() {
        return mIds;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isError() {
        return mErrorCode != NO_ERROR;
    }

    public boolean hasError() {
        return isError();
    }

    public boolean didEnter() {
        return mType == Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    public boolean didExit() {
        return mType == Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public boolean isDwelling() {
        return mType == Geofence.GEOFENCE_TRANSITION_DWELL;
    }

    /**
     * True for any type other than enter, exit and dwell; GeofenceService drops such transitions
     * unless they are errors.
     */
    public boolean unknownType() {
        return !didEnter() && !didExit() && !isDwelling();
    }
}
