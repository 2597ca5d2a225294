/*
 * Uploads stored beacon sessions to the configured events URL as one JSON POST and reports the
 * result as a Response. uploadSessions turns the early cases (no iterator, offline, empty
 * iterator, JSON failure) into shared or exception responses before any connection opens.
 * Otherwise it tags the thread's traffic, calls upload, and clears the tag. upload sets the
 * headers, timeouts and body, then hands the connection to Response.httpResponse to read the
 * status and error details.
 */
package com.radiusnetworks.statuskit.api;

import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.api.CommonApi;
import com.radiusnetworks.statuskit.ApiConfig;
import com.radiusnetworks.statuskit.NetworkMonitor;
import com.radiusnetworks.statuskit.db.BeaconSession;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusKitApi {
    private static final String TAG = "StatusKitApi";

    private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json";
    private static final String DEVICE_PLATFORM = "android";
    private static final String DEVICE_PLATFORM_HEADER = "RN-DevicePlatform";
    private static final String EVENT_JSON_KEY = "beacon_status_events";
    private static final String HTTP_POST = "POST";
    static final int ONE_SECOND_MS = 1000;
    static final int THIRTY_SECONDS_MS = 30 * ONE_SECOND_MS;

    /**
     * Shared result for an offline device: the status is -1, but isError is true and isSuccessful
     * false. Because mException stays null, isException is false.
     */
    public static final Response NO_AVAILABLE_NETWORK = new Response() {
        @Override
        public String getErrorDetails() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return Response.NULL_STATUS_CODE;
        }

        @Override
        public String getStatusMessage() {
            return "No Available Network";
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }
    };

    /**
     * Shared result when there is nothing to send; callers see it as a success with status -1 and
     * no error.
     */
    public static final Response NOTHING_TO_UPLOAD = new Response() {
        @Override
        public String getErrorDetails() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return Response.NULL_STATUS_CODE;
        }

        @Override
        public String getStatusMessage() {
            return "Nothing to upload";
        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }
    };

    /**
     * Static and package-private, so a change affects every instance and every later upload.
     * Values are in milliseconds, 30000 by default.
     */
    static int sNetworkConnectTimeout = THIRTY_SECONDS_MS;
    static int sNetworkReadTimeout = THIRTY_SECONDS_MS;

    private final String mEventsUrl;
    private final String mApiToken;
    private final NetworkMonitor mNetworkMonitor;

    /**
     * Throws NullPointerException on a null config or monitor; the URL and token are read once
     * here.
     */
    public StatusKitApi(ApiConfig config, NetworkMonitor networkMonitor) {
        if (config == null) {
            throw new NullPointerException("A Status Kit API configuration is required");
        }
        if (networkMonitor == null) {
            throw new NullPointerException("A network monitor is required");
        }

        mEventsUrl = config.getUrl();
        mApiToken = config.getToken();
        mNetworkMonitor = networkMonitor;
    }

    public Response uploadSessions(Iterator<BeaconSession> sessions) {
        if (sessions == null) {
            // Nothing is a valid value here
            return NOTHING_TO_UPLOAD;
        }

        // Checked before the iterator is read, so an offline call leaves the sessions unconsumed.
        if (mNetworkMonitor.isOffline()) {
            return NO_AVAILABLE_NETWORK;
        }

        JSONObject requestBodyData;

        try {
            // Convert the sessions into a JSON array
            JSONArray jsonSessions = new JSONArray();
            // Drains the whole iterator. If any session's toJSONObject throws JSONException, the
            // loop ends and an exception response is returned.
            while (sessions.hasNext()) {
                jsonSessions.put(sessions.next().toJSONObject());
            }

            if (jsonSessions.length() == 0) {
                // A successful early exit
                return NOTHING_TO_UPLOAD;
            }

            requestBodyData = new JSONObject();
            // Body shape: {"beacon_status_events":[{...}, ...]}.
            requestBodyData.put(EVENT_JSON_KEY, jsonSessions);
        } catch (JSONException e) {
            return Response.exceptionResponse(e);
        }

        // TrafficStats thread tagging exists only from API 14. The tag is cleared in the finally
        // so it does not stay on this thread after a return or throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Tag this thread's network traffic
            TrafficStats.setThreadStatsTag(0x5000E4E7);
        }

        try {
            return upload(requestBodyData);
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Returns an exception response if anything before the status read fails, otherwise the parsed
     * HTTP response. Once the connection is opened, it is disconnected in both cases.
     */
    private Response upload(JSONObject requestBodyData) {
        HttpURLConnection connection = null;
        Response response = null;

        try {
            connection = (HttpURLConnection) new URL(mEventsUrl).openConnection();

            CommonApi.setDebugHeaders(connection);
            CommonApi.setRequiredHeaders(connection, mApiToken);

            connection.setRequestProperty(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
            connection.setRequestProperty(DEVICE_PLATFORM_HEADER, DEVICE_PLATFORM);
            connection.setRequestMethod(HTTP_POST);
            connection.setConnectTimeout(sNetworkConnectTimeout);
            connection.setReadTimeout(sNetworkReadTimeout);
            connection.setDoOutput(true);

            // getOutputStream opens the connection, so every header and setting must be applied
            // above this line. Closing the writer flushes the body.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            writer.write(requestBodyData.toString());
            writer.close();

            // The connection is already open from getOutputStream, so this call is ignored.
            connection.connect();
        } catch (Exception e) {
            // The log line includes the full request body.
            Log.e(TAG, "Failed uploading event data: " + requestBodyData, e);
            response = Response.exceptionResponse(e);
        }

        // connection is null only when the URL could not be opened, and then the exception
        // response is returned as it is.
        if (connection != null) {
            if (response == null) {
                // The status and body are read here, before disconnect releases the connection.
                response = Response.httpResponse(connection);
            }
            connection.disconnect();
        }

        return response;
    }
}
