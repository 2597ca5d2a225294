/*
 * Wraps the outcome of one HTTP call: either a caught exception, or the status code, status
 * message and error details read from an HttpURLConnection. httpResponse reads the status first,
 * then pulls an error string out of JSON bodies, and finally closes both connection streams. Any
 * exception along the way is kept in the result rather than thrown. Callers use isException,
 * isSuccessful and isError to decide how to handle the result.
 */
package com.radiusnetworks.statuskit.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Response {
    /**
     * Status code for responses that never got an HTTP status, such as those from
     * exceptionResponse; it falls outside both the success and error ranges.
     */
    public static final int NULL_STATUS_CODE = -1;

    private static final String ACCEPT_ENCODING = "UTF-8";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String JSON_ERROR_KEY = "error";
    private static final String UTF_8 = "UTF-8";

    private int mStatusCode = NULL_STATUS_CODE;
    private String mStatusMessage = null;
    private String mErrorDetails = null;
    private Exception mException = null;

    /**
     * Package-private so StatusKitApi can subclass it for its fixed responses.
     */
    Response() {
    }

    public static Response exceptionResponse(Exception e) {
        Response response = new Response();
        response.mException = e;
        return response;
    }

    public static Response httpResponse(HttpURLConnection httpURLConnection) {
        Response response = new Response();

        try{
            // getResponseCode sends the request if needed and may throw an IOException; that
            // exception is stored in mException and the status stays -1.
            response.mStatusCode = httpURLConnection.getResponseCode();
            response.mStatusMessage = httpURLConnection.getResponseMessage();
            response.setErrorDetails(httpURLConnection);
        }catch(Exception e){
            response.mException = e;
        }finally{
            // Runs even after a failure so neither stream is left open.
            closeInputs(httpURLConnection);
        }

        return response;
    }

    /**
     * Each close has its own try because getInputStream throws when the server replied with an
     * error status, and a failure on one stream must not skip the other.
     */
    private static void closeInputs(HttpURLConnection httpURLConnection) {
        try {
            InputStream inputStream = httpURLConnection.getInputStream();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            InputStream errorStream = httpURLConnection.getErrorStream();
            if (errorStream != null) {
                errorStream.close();
            }
        } catch (Exception e) {
        }
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    private void setErrorDetails(HttpURLConnection httpURLConnection) throws Exception {
        String contentType = httpURLConnection.getContentType();

        // startsWith also accepts values with parameters, e.g. "application/json; charset=utf-8".
        // Non-JSON bodies leave mErrorDetails null.
        if (contentType == null || !contentType.startsWith(JSON_CONTENT_TYPE)) {
            return;
        }

        // This call throws if the server returned an error status code,
        // in which case the body is read from the error stream.
        InputStream inputStream = null;
        try {
            inputStream = httpURLConnection.getInputStream();
        } catch (IOException fnfe) {
            inputStream = httpURLConnection.getErrorStream();
        }

        if (inputStream == null) {
            return;
        }

        // available() is only a capacity hint. readLine drops line breaks, so the lines are joined
        // with no separator.
        StringBuilder buffer = new StringBuilder(inputStream.available());
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, UTF_8));

        String inputLine;
        while ((inputLine = in.readLine()) != null)
            buffer.append(inputLine);

        String json = buffer.toString();

        // A body that is not a JSON object throws here, and httpResponse then records the
        // exception while keeping the status it already read.
        JSONObject jsonResponse = new JSONObject(json);

        // E.g. a 422 with body {"error":"bad token"} gives "bad token", while a JSON body without
        // that key is kept whole. This also runs for success statuses.
        if (jsonResponse.has(JSON_ERROR_KEY)) {
            mErrorDetails = jsonResponse.getString(JSON_ERROR_KEY);
        } else {
            mErrorDetails = json;
        }
    }

    public Exception getException() {
        return mException;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public boolean isError() {
        // Covers 4xx and 5xx; the -1 sentinel gives false.
        return 400 <= mStatusCode && mStatusCode < 600;
    }

    public boolean isException() {
        return mException != null;
    }

    public boolean isSuccessful() {
        return 200 <= mStatusCode && mStatusCode < 300;
    }
}
