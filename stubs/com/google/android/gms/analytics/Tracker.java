/*
 * Stand-in for com.google.android.gms.analytics.Tracker from Google's play-services-analytics,
 * which can't be had for this build. send() does not dispatch (there is no server): when the app
 * is not opted out it writes the hit, with its tracking id, to android.util.Log under the tag
 * "GAv4"; when the app is opted out the hit is dropped.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String LOG_TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (params == null) {
            return;
        }
        if (mAnalytics != null && mAnalytics.getAppOptOut()) {
            return;
        }

        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&tid", mTrackingId);

        Log.i(LOG_TAG, "Hit: " + hit);
    }
}
