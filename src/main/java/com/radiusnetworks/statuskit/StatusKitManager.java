/*
 * Ties together a session tracker, an uploader and a network monitor. Each ranged beacon is
 * recorded, and an upload then runs if enough time has passed since the last attempt. The wait is
 * the threshold in seconds times a multiplier. The multiplier grows by one for each upload skipped
 * while offline and resets to one once an upload proceeds. Builder checks the API configuration
 * and assembles the SQLite tracker and the uploader around a single network monitor.
 */
package com.radiusnetworks.statuskit;

import android.content.Context;

import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

public final class StatusKitManager {

    /**
     * 120 seconds.
     */
    public static final int DEFAULT_THRESHOLD_SECONDS = 60 * 2;

    private final SessionTracker mTracker;
    private final NetworkMonitor mNetworkMonitor;
    private final SessionUploader mUploader;
    private final int mThresholdSeconds;
    /**
     * Volatile, so an update made on one thread is seen by the others.
     */
    private volatile int mThresholdMultiplier;

    StatusKitManager(SessionTracker tracker,
                     SessionUploader uploader,
                     NetworkMonitor networkMonitor,
                     int thresholdSeconds) {
        mTracker = tracker;
        mThresholdSeconds = thresholdSeconds;
        mUploader = uploader;
        mNetworkMonitor = networkMonitor;
        mThresholdMultiplier = 1;
    }

    public void rangedBeacon(TrackableBeacon beacon, Calendar rangedAt) {
        mTracker.rangedBeacon(beacon, rangedAt);

        // The upload check comes after recording, so the new sighting can be included.
        bufferedUpload();
    }

    public void uploadEvents() {
        if (mNetworkMonitor.isOffline()) {
            // Example: with a 120-second threshold, one offline skip raises the multiplier to 2,
            // so the next buffered upload waits until 240 seconds after the last real attempt.
            // While no attempt has ever been made, every sighting reaches this point, and each
            // offline one raises the multiplier again.
            mThresholdMultiplier++;
            return;
        }

        mThresholdMultiplier = 1;
        mUploader.uploadEvents(mTracker);
    }

    private void bufferedUpload() {
        if (!isTimeToUpload()) return;

        uploadEvents();
    }

    private boolean isTimeToUpload() {
        final Calendar lastUpload = mUploader.getLastUploadAttempt();
        // A null means no attempt has been made yet, so the first sighting always tries to upload.
        // Otherwise the last attempt must be earlier than now minus the multiplier times the
        // threshold.
        return lastUpload == null || lastUpload.before(secondsAgo(mThresholdMultiplier *
                mThresholdSeconds));
    }

    private Calendar secondsAgo(int noOfSeconds) {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, -noOfSeconds);
        return c;
    }

    public static final class Builder {

        /**
         * Matches a whole string made of zero or more whitespace characters.
         */
        private static final String EMPTY_STRING = "\\A\\s*\\z";
        private final ApiConfig mApiConfig;
        private final Context mContext;
        private boolean mAllowCellularData;
        private Integer mTeamId;
        private int mUploadThresholdSeconds;

        public static ApiConfig asApiConfig(final String url, final String token) {
            // A null gives a NullPointerException, while an empty or all-whitespace value gives an
            // IllegalArgumentException.
            if (url == null || token == null) {
                throw new NullPointerException("url and token cannot be null");
            } else if (isEmpty(url) || isEmpty(token)) {
                throw new IllegalArgumentException("url and token cannot be empty strings");
            }

            return new ApiConfig() {
                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getToken() {
                    return token;
                }
            };
        }

        private static SessionTracker createDatabaseTracker(Context context, Integer teamId) {
            return new SQLiteSessionTrackerImpl(context, teamId);
        }

        private static SessionUploader createQueuedUploader(ApiConfig apiConfig,
                                                            NetworkMonitor networkMonitor) {
            return new SessionUploaderImpl(new StatusKitApi(apiConfig, networkMonitor));
        }

        private static boolean isEmpty(String possibleEmptyString) {
            // Treats null, empty and all-whitespace strings alike.
            return possibleEmptyString == null || possibleEmptyString.matches(EMPTY_STRING);
        }

        public Builder(Context context, ApiConfig apiConfig) {
            mContext = context;
            mApiConfig = apiConfig;

            mTeamId = null;
            // Defaults: no team, cell data allowed, and the 120-second threshold.
            mAllowCellularData = true;
            mUploadThresholdSeconds = DEFAULT_THRESHOLD_SECONDS;
        }

        /**
         * Allow this library to use the cell data network for network traffic if WIFI is not available.
         *
         * @param flag True means that this library will use cell data, false indicates that this library will <b>not</b>
         *             use cell data.
         * @return A reference to this builder.
         */
        public Builder allowCellularData(boolean flag) {
            mAllowCellularData = flag;
            return this;
        }

        public Builder teamId(Integer teamId) {
            mTeamId = teamId;
            return this;
        }

        /**
         * Set the threshold in seconds to upload beacon session data.
         *
         * @param seconds Seconds between upload attempts.
         * @return A reference to this builder.
         */
        public Builder uploadThresholdSeconds(int seconds) {
            mUploadThresholdSeconds = seconds;
            return this;
        }

        public StatusKitManager build() {
            // Checked at build time because an ApiConfig not made by asApiConfig may return null
            // or blank values.
            if (isEmpty(mApiConfig.getToken()) || isEmpty(mApiConfig.getUrl())) {
                throw new UnsupportedOperationException("The API Config is missing settings.");
            }

            // A single monitor is passed to both the uploader's API client and the manager.
            final NetworkMonitor monitor = new NetworkMonitor(mContext, mAllowCellularData);

            return new StatusKitManager(
                    createDatabaseTracker(mContext, mTeamId),
                    createQueuedUploader(mApiConfig, monitor),
                    monitor,
                    mUploadThresholdSeconds);
        }
    }

}
