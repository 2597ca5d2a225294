/*
 * Collects the region sessions, geo region sessions and events recorded up to an upload cutoff,
 * builds them into one JSON body and posts it to the kit's analytics URL off the main thread.
 * handlePostAnalytics sets the mustPostAnalytics flag and queues analyticsPostRunnable on a
 * Handler. The runnable calls doPostAnalytics only while that flag is still set, so repeated
 * requests made before it runs lead to a single post. On success the uploaded records are marked
 * and old data is pruned. On failure the post is rescheduled with a linearly growing delay, and
 * the uploader gives up after ten retries.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.device.DeviceMonitor;
import com.radiusnetworks.proximity.KitConfig;
import com.radiusnetworks.proximity.NetworkMonitor;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.api.AnalyticsAPI;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsUploader {
    private static final String TAG = "AnalyticsUploader";

    /**
     * Set when a post is requested or a retry is scheduled. Cleared when the background task
     * starts or when no URL is configured. It is volatile because doInBackground writes it on a
     * worker thread while the handler thread reads it.
     */
    private volatile boolean mustPostAnalytics = false;
    /**
     * Counts consecutive failed posts and sets the retry delay. Reset to zero on success or when
     * the tenth retry fails.
     */
    private int retryCount = 0;
    /**
     * Thirty seconds in milliseconds. The nth retry waits n times this, so the third retry waits
     * 90000 ms.
     */
    private static final long MIN_POST_WAIT_TIME = 1000 * 30;

    private final Context context;
    private final Analytics analytics;
    private final Handler analyticsPostHandler = new Handler();
    /**
     * Static, so all uploader instances share one worker thread and their uploads run one after
     * another.
     */
    private static final ExecutorService jobExecutor = Executors.newSingleThreadExecutor();

    private final Runnable analyticsPostRunnable = new Runnable() {
        @Override
        public void run() {
            if (mustPostAnalytics) {
                doPostAnalytics();
            }
        }
    };

    AnalyticsUploader(Context context, Analytics analytics) {
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Region and geo sessions go into a single kit entry under "proximity_kit_events", and each
     * event type's array becomes a top-level key. The app and partner ids are added only when
     * something else was added. An empty result therefore means there is nothing to send.
     */
    private JSONObject buildBody(KitConfig kitConfig, DeviceMonitor deviceMonitor, long uploadTime) throws JSONException {
        JSONObject body = new JSONObject();

        JSONArray kitEvents = new JSONArray();
        JSONObject kitEvent = new JSONObject();
        JSONArray regionSessionsJSON = buildRegionSessionsJSON(uploadTime);
        if (regionSessionsJSON.length() > 0) {
            kitEvent.put("region_sessions", regionSessionsJSON);
        }

        JSONArray geoRegionsJSON = buildGeoRegionSessionsJSON(uploadTime);
        if (geoRegionsJSON.length() > 0) {
            kitEvent.put("geo_region_sessions", geoRegionsJSON);
        }

        // kit_id is added only when at least one session array is present, so a kit entry holding
        // just an id is never produced.
        if (kitEvent.length() > 0) {
            kitEvent.put("kit_id", kitConfig.getKitId());
            kitEvents.put(kitEvent);
        }

        if (kitEvents.length() > 0) {
            body.put("proximity_kit_events", kitEvents);
        }

        JSONObject events = buildEventsJSON(uploadTime);
        // Android's org.json keys() returns a raw Iterator, which is why the cast is unchecked.
        @SuppressWarnings("unchecked") Iterator<String> iter = (Iterator<String>) events.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (events.has(key) && events.get(key) instanceof JSONArray) {
                body.put(key, events.get(key));
            }
        }

        if (body.length() > 0) {
            body.put("app_id", deviceMonitor.getAppId());
            body.put("partner_id", kitConfig.getPartnerId());
        }
        logd(TAG, "getAnalyticsJson: " + body.toString());
        return body;
    }

    private JSONArray buildRegionSessionsJSON(long uploadTime) throws JSONException {
        JSONArray regionSessionsJSON = new JSONArray();
        for (RegionSession session : analytics.getRegionSessionsToBeUploaded(uploadTime)) {
            regionSessionsJSON.put(session.toJSON());
        }
        return regionSessionsJSON;
    }

    private JSONArray buildGeoRegionSessionsJSON(long uploadTime) throws JSONException {
        JSONArray geoRegionSessionsJSON = new JSONArray();
        for (GeoRegionSession session : analytics.getGeoRegionsToBeUploaded(uploadTime)) {
            geoRegionSessionsJSON.put(session.toJSON());
        }
        return geoRegionSessionsJSON;
    }

    /**
     * Groups events by type. For example, two events of type "a" and one of type "b" give
     * {"a":[e1,e2],"b":[e3]}.
     */
    private JSONObject buildEventsJSON(long uploadTime) throws JSONException {
        JSONObject eventsJSON = new JSONObject();
        for (Event event : analytics.getEventsToBeUploaded(uploadTime)) {
          String eventType = event.getEventType();
          if (eventsJSON.isNull(eventType)) {
            eventsJSON.put(eventType, new JSONArray());
          }
          eventsJSON.getJSONArray(eventType).put(event.toJSON());
        }
        return eventsJSON;
    }

    void handlePostAnalytics() {
        // A request that arrives while a post is already pending is dropped, because the pending
        // run will pick up its data.
        if (mustPostAnalytics == false) {
            mustPostAnalytics = true;
            analyticsPostHandler.post(analyticsPostRunnable);
        }
    }

    void doPostAnalytics() {
        final ProximityKitManager kit = ProximityKitManager.getInstanceForApplication(context);
        final KitConfig kitConfig = kit.kitConfig();
        final String analyticsURLString = kitConfig.getAnalyticsURL();

        // Clearing the flag lets later requests schedule again, and old data is still pruned even
        // though nothing is sent.
        if (analyticsURLString == null) {
            logd(TAG, "Skipping analytic upload: No analytics URL set.");
            mustPostAnalytics = false;
            analytics.pruneOldData();
            return;
        }

        AsyncTask<Void, Void, Boolean> postAnalyticsTask = new AsyncTask<Void, Void, Boolean>() {

            // cutoff timestamp for the records included in this upload
            private long uploadTime;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Cleared before the body is built, so a request made during this upload queues a
                // new post for records newer than uploadTime.
                mustPostAnalytics = false;
                JSONObject body;
                // Stored in a field so that onPostExecute marks as uploaded exactly the records
                // that were selected with this cutoff.
                uploadTime = System.currentTimeMillis();

                try {
                    body = buildBody(kitConfig, new DeviceMonitor(), uploadTime);
                } catch (JSONException e) {
                    Log.e(TAG, "Error occurred while building analytic data", e);
                    // never retry this request
                    return true;
                }
                // Returning true takes the success branch of onPostExecute: records up to
                // uploadTime are marked uploaded and pruned, and no retry is scheduled.
                if (body.length() == 0) {
                    // No pertinent data -> stop trying to upload analytics
                    return true;
                }

                boolean success = false;
                NetworkMonitor networkMonitor = new NetworkMonitor(context, kitConfig);
                // Returning false here schedules a retry.
                if (networkMonitor.isOffline()) {
                    logd(TAG, "Skipping analytic upload: No available network.");
                    return success;
                }
                JSONObject responseJSON = null;
                try {
                    responseJSON = AnalyticsAPI.postDataJSON(body, analyticsURLString, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error occured while sending data to the server.", e);
                }
                // A null response, including one caused by the exception above, counts as a
                // failure.
                if (responseJSON != null) {
                    success = true;
                    try {
                        // A failure to pretty-print the response (three-space indent) also counts
                        // the whole post as failed.
                        logd("Analytics", "postAnalytics results: " + responseJSON.toString(3));
                    } catch (JSONException e) {
                        success = false;
                        Log.e("Analytics", "postAnalytics FAILED with JSONException. ", e);
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread, the thread that changes retryCount.
                if (success) {
                    retryCount = 0;
                    analytics.markSessionsAndEventsUploaded(uploadTime);
                    analytics.pruneOldData();
                } else {
                    Log.e("Analytics", "postAnalytics FAILED.");
                    if (retryCount < 10) {
                        mustPostAnalytics = true;
                        retryCount++;
                        // The delays grow as 30 s, 60 s and so on, up to 300 s on the tenth retry.
                        analyticsPostHandler.postDelayed(analyticsPostRunnable, retryCount * MIN_POST_WAIT_TIME);
                    } else {
                        // The flag stays false, so the next handlePostAnalytics call starts a
                        // fresh cycle of ten retries. The records remain unmarked.
                        retryCount = 0;
                    }
                }
            }
        };

        // executeOnExecutor exists only from HONEYCOMB onward, so older devices fall back to
        // execute().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            postAnalyticsTask.execute();
        } else {
            postAnalyticsTask.executeOnExecutor(jobExecutor);
        }

    }

    static void logd(String tag, String message) {
        Analytics.logd(tag, message);
    }
}
