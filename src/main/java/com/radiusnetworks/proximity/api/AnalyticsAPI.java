package com.radiusnetworks.proximity.api;

import android.net.TrafficStats;
import android.os.Build;

import com.radiusnetworks.api.CommonApi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts analytics to the analytics server. Blocking: call it off the main thread.
 */
public final class AnalyticsAPI {
    private static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json";
    private static final String HTTP_POST = "POST";
    private static final String UTF_8 = "UTF-8";

    private AnalyticsAPI() {
    }

    /**
     * Posts the body as JSON to the URL.
     *
     * @param token sent as the authorization token; left out if null or empty.
     * @return the JSON the server answers with (empty if it sends no body).
     * @throws IOException if the request fails or the server answers with an error status.
     * @throws JSONException if the server's answer is not a JSON object.
     */
    public static JSONObject postDataJSON(JSONObject body, String url, String token)
            throws IOException, JSONException {
        if (body == null) {
            throw new NullPointerException("body cannot be null");
        }
        if (url == null) {
            throw new NullPointerException("url cannot be null");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.setThreadStatsTag(0x5000E4E9);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            CommonApi.setDebugHeaders(connection);
            CommonApi.setAnalyticHeaders(connection);
            CommonApi.setRequiredHeaders(connection, token);
            connection.setRequestProperty(CONTENT_TYPE_HEADER_KEY, CONTENT_TYPE_HEADER_VALUE);
            connection.setRequestMethod(HTTP_POST);
            connection.setConnectTimeout(KitApi.sNetworkConnectTimeout);
            connection.setReadTimeout(KitApi.sNetworkReadTimeout);
            connection.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), UTF_8));
            writer.write(body.toString());
            writer.close();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                String details = KitApi.readAll(connection.getErrorStream());
                throw new IOException("Analytics post to " + url + " failed with HTTP " + status
                        + (details == null ? "" : ": " + details));
            }
            String response = KitApi.readAll(connection.getInputStream());
            if (response == null || response.trim().length() == 0) {
                return new JSONObject();
            }
            return new JSONObject(response);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }
}
