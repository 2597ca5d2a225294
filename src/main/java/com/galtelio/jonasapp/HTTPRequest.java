/*
 * Sends asynchronous GET and POST requests, using a new AsyncHttpClient for each call, TLS from
 * getSslContext and strict hostname checking. The shorter overloads fill in null headers, a null
 * cookie store and, for POST, form parameters, then delegate to the full get or post. The full
 * methods add any headers, copy the parameter map into the request, turn the endpoint name into a
 * full URL with getAbsoluteUrl, and pass the response to the caller's handler.
 */
package com.galtelio.jonasapp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class HTTPRequest {

    public static void get(Context context, String httpurl, Map<String, Object> params, AsyncHttpResponseHandler handler) {
        get(context, httpurl, params, null, null, handler);
    }

    public static void get(Context context, String httpurl, Map<String, Object> params, PersistentCookieStore cookie, AsyncHttpResponseHandler handler) {
        get(context, httpurl, params, null, cookie, handler);
    }

    /**
     * params must be non-null, since its entries are read without a check; headers may be null, in
     * which case no headers are added.
     */
    public static void get(Context context, String httpurl, Map<String, Object> params, Map<String, String> headers, PersistentCookieStore cookie, AsyncHttpResponseHandler handler) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookie);

        // The strict verifier rejects a server certificate whose names don't match the requested
        // host.
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                client.addHeader(entry.getKey(), entry.getValue());
            }
        }

        RequestParams param = new RequestParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            param.put(entry.getKey(), entry.getValue());
        }
        // The request runs asynchronously, so this returns at once and the outcome arrives through
        // handler.
        client.get(getAbsoluteUrl(context, httpurl), param, handler);
    }

    public static void post(Context context, String httpurl, Map<String, Object> params, AsyncHttpResponseHandler handler) {
        post(context, httpurl, params, false, null, null, handler);
    }

    public static void post(Context context, String httpurl, Map<String, Object> params, PersistentCookieStore cookie, AsyncHttpResponseHandler handler) {
        post(context, httpurl, params, false, null, cookie, handler);
    }

    /**
     * When isQueryString is true, the parameters go into the URL and no form body is sent;
     * otherwise they are posted as RequestParams.
     */
    public static void post(Context context, String httpurl, Map<String, Object> params, boolean isQueryString, Map<String, String> headers, PersistentCookieStore cookie, AsyncHttpResponseHandler handler) {


        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookie);

        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                client.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (isQueryString) {
            String paramNVP = "";
            String queryString = getAbsoluteUrl(context, httpurl) + "?";
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object obj = entry.getValue();
                // Only non-null String values are kept and other types are dropped. Values are
                // URL-encoded as UTF-8 but keys are not, e.g. {q: "a b", n: 5} gives ...?q=a+b
                // with n left out, and pairs follow the map's iteration order.
                if (obj != null && obj instanceof String) {
                    String key = entry.getKey();
                    String value = obj.toString();
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The first pair gets no leading ampersand, so with no String values the URL
                    // ends in a bare question mark.
                    if (paramNVP.length() == 0) {
                        paramNVP = paramNVP + key + "=" + value;
                    } else {
                        paramNVP = paramNVP + "&" + key + "=" + value;
                    }
                }
            }
            queryString = queryString + paramNVP;
            client.post(queryString, null, handler);
        } else {
            String url = getAbsoluteUrl(context, httpurl);
            RequestParams param = new RequestParams();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                param.put(entry.getKey(), entry.getValue());
            }
            client.post(url, param, handler);
        }
    }


    /**
     * Builds a new context on every call, so each client gets its own TLS context.
     */
    public static SSLContext getSslContext() {
        // TLS context using the platform's default trust managers
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Null key and trust manager arrays make init fall back to the provider's installed
            // defaults.
            sc.init(null, null, new java.security.SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sc;
    }

    /**
     * Maps an endpoint name to a full URL by prefixing the matching AppManager base. Names must
     * match exactly and case-sensitively, and any unlisted name falls through to getWebService,
     * e.g. "token" gives getEncoreBaseAPI() + "token", while "Other" gives getWebService() +
     * "Other". endpoint must be non-null, since equals is called on it.
     */
    private static String getAbsoluteUrl(Context context, String endpoint) {
        String url = null;
        if (endpoint.equals("Get311MappingList") || endpoint.equals("GetDomainList") || endpoint.equals("GetCompanySetting")) {
            url = AppManager.getWebAPI() + endpoint;
        }else if (endpoint.equals("token")) {
            url = AppManager.getEncoreBaseAPI() + endpoint;
        }else if (endpoint.equals("checkin")) {
            url = AppManager.getEncoreActivityTrackingAPI() + endpoint;
        }else if (endpoint.equals("devices")) {
            url = AppManager.getEncoreSysAdminAPI() + endpoint;
        }else if (endpoint.equals("GetClubs") || endpoint.equals("Authenticate")) {
            url = AppManager.getWebAPI_Secured() + endpoint;
        }else if (endpoint.equals("IssuePasscode") || endpoint.equals("ValidatePasscode")) {
            url = AppManager.getWebAPI_Auth() + endpoint;
        }else {
            url = AppManager.getWebService() + endpoint;
        }
        return url;
    }

}
