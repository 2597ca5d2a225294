/*
 * Sends a tracker's sessions and remembers the times of upload attempts and successes.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;

interface SessionUploader {

    Calendar getLastSuccessfulUpload();

    Calendar getLastUploadAttempt();

    void uploadEvents(SessionTracker tracker);
}
