/*
 * Fetches one kit over HTTP GET and keeps the outcome in fields: the status code, the raw body,
 * the parsed kit and any exception. request() resets them and sends the request with the shared
 * headers and timeouts. It reads the body from the normal or error stream according to the status
 * and parses it only on 200. The static timeouts and readAll are also used by AnalyticsAPI.
 */
package com.radiusnetworks.proximity.api;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.api.CommonApi;
import com.radiusnetworks.device.DeviceMonitor;
import com.radiusnetworks.proximity.model.Kit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a kit from the kit server. {@link #request()} does the blocking HTTP call; use
 * {@link KitAsynchApi} to run it off the main thread.
 */
public class KitApi {
    private static final String TAG = "KitApi";
    private static final String HTTP_GET = "GET";
    private static final String UTF_8 = "UTF-8";
    static final int THIRTY_SECONDS_MS = 30 * 1000;

    /**
     * Package-level and not final, so the kit fetch and the analytics post both read the current
     * value, in milliseconds (30,000 by default).
     */
    static int sNetworkConnectTimeout = THIRTY_SECONDS_MS;
    static int sNetworkReadTimeout = THIRTY_SECONDS_MS;

    private final String url;
    private final String token;

    /**
     * -1 means no status was received, for instance when the connection could not be opened.
     */
    private int responseCode = -1;
    private String responseString = null;
    private Kit responseKit = null;
    private Exception exception = null;

    public KitApi(String url, String token, Context context) {
        this.url = url;
        this.token = token;
        if (context != null) {
            DeviceMonitor.setAppContext(context);
        }
    }

    /**
     * Fetches the kit. On a 200 response the body is parsed into the kit; any failure to
     * connect, read or parse is kept as the exception.
     */
    public void request() {
        // Cleared so that a repeated call never reports the previous call's result.
        responseCode = -1;
        responseString = null;
        responseKit = null;
        exception = null;

        // Tags this thread's sockets for Android's traffic statistics; the finally block clears
        // the tag so it does not stick to later work on the same thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.setThreadStatsTag(0x5000E4E8);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            CommonApi.setDebugHeaders(connection);
            CommonApi.setAnalyticHeaders(connection);
            CommonApi.setRequiredHeaders(connection, token);
            connection.setRequestMethod(HTTP_GET);
            connection.setConnectTimeout(sNetworkConnectTimeout);
            connection.setReadTimeout(sNetworkReadTimeout);

            responseCode = connection.getResponseCode();
            InputStream in;
            // Statuses of 400 and up carry their body on the error stream, where getInputStream
            // would throw instead. getErrorStream may be null, which readAll turns into a null
            // string.
            if (responseCode >= 400) {
                in = connection.getErrorStream();
            } else {
                in = connection.getInputStream();
            }
            responseString = readAll(in);

            // Only 200 is parsed: a 204, for example, keeps its body string but leaves the kit
            // null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseKit = Kit.valueOf(responseString);
            }
        } catch (Exception e) {
            // A caught failure keeps whatever was set before it: if parsing fails, the code stays
            // 200 and the body is kept, with the kit null and the exception set.
            Log.e(TAG, "Failed fetching the kit from " + url, e);
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 4,096-char chunks and closes it even if reading fails. A
     * null stream gives null, not an empty string.
     */
    static String readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            StringBuilder buffer = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
            char[] chunk = new char[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.append(chunk, 0, read);
            }
            return buffer.toString();
        } finally {
            inputStream.close();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the HTTP status code, or -1 if no response was received.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    /**
     * @return the kit parsed from a 200 response, else null.
     */
    public Kit getResponseKit() {
        return responseKit;
    }

    public Exception getException() {
        return exception;
    }
}
