/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics from Google's play-services-analytics,
 * which can't be had for this build. It keeps the members AppManager calls: one instance per process
 * (getInstance), trackers for a tracking id (newTracker) and the app-level opt-out flag. No hit
 * leaves the device: Tracker logs what it would send.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private volatile boolean mAppOptOut;

    private GoogleAnalytics() {
        mAppOptOut = false;
    }

    /**
     * This stub ignores the context; the library uses it to set itself up.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
