/*
 * Uploads every session last seen up to now through the status API. On success it deletes exactly
 * those sessions, using the same cutoff time. The attempt and success times are kept in memory and
 * handed out as copies.
 */
package com.radiusnetworks.statuskit;

import android.util.Log;

import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

final class SessionUploaderImpl implements SessionUploader {

    private static final String ERROR_FORMAT = "%s (%d): %s";
    private static final String TAG = "SessionUploader";

    private final StatusKitApi mApi;
    private Calendar mLastUploadAttempt;
    private Calendar mLastSuccessfulUpload;

    SessionUploaderImpl(StatusKitApi api) {
        mApi = api;
        mLastSuccessfulUpload = null;
    }

    @Override
    public Calendar getLastSuccessfulUpload() {
        // A clone is returned, so callers cannot change the stored time.
        return mLastSuccessfulUpload == null ? null : (Calendar) mLastSuccessfulUpload.clone();
    }

    @Override
    public Calendar getLastUploadAttempt() {
        return mLastUploadAttempt == null ? null : (Calendar) mLastUploadAttempt.clone();
    }

    @Override
    public void uploadEvents(SessionTracker tracker) {
        Response response;
        // One timestamp serves as both the query cutoff and the delete cutoff. Sessions updated
        // after it are neither sent nor removed.
        final Calendar timeThreshold = Calendar.getInstance();

        // Recorded before the request, so a failed upload still counts as an attempt for the
        // manager's timing.
        mLastUploadAttempt = timeThreshold;
        response = mApi.uploadSessions(tracker.getSessions(timeThreshold));
        if (response.isSuccessful()) {
            mLastSuccessfulUpload = timeThreshold;
            tracker.removeSessions(timeThreshold);
        } else {
            // On failure nothing is deleted, so the same sessions are included in the next
            // attempt.
            Log.e(TAG, formatError(response));
        }
    }

    private String formatError(Response r) {
        return String.format(ERROR_FORMAT,
                r.getStatusMessage(),
                r.getStatusCode(),
                r.getErrorDetails());
    }

}
