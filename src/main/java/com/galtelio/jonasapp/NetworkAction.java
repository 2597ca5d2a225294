/*
 * Wraps each server call as a NetworkAction subclass that stores its request parameters in the
 * constructor and sends them when startRequest is given a NetworkActionInterface listener.
 * startRequest passes the application context, a fixed resource name and the persistent cookie
 * store to HTTPRequest.get or post. It then forwards the raw response text to the listener's
 * success or failure overload, tagged with a label string. Get311MappingList, Authenticate,
 * GetClubs, IssuePasscode and ValidatePasscode first check connectivity and, when offline, show a
 * dialog instead of sending anything. Authenticate and ValidatePasscode also copy the
 * authentication cookie into the WebView CookieManager before reporting success.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;

import java.util.Map;

public class NetworkAction
{
    /**
     * Request parameters set by each subclass constructor and passed unchanged to HTTPRequest;
     * null when an instance is built through the no-argument constructor.
     */
    Map<String, Object> _params;
    /**
     * Extra HTTP headers; only the two-argument constructors of CheckInEncoreActivityTracking and
     * GetAllBeacons set them. Elsewhere null is sent, or the overload without headers is used.
     */
    Map<String, String> _httpHeaders;
    /**
     * Defaults to 0; only GetDomainList and GetGoogleAnalyticsTrackingCodes pass it back, through
     * the four-argument callback overloads.
     */
    int _requestCode;

    /**
     * Built on the first offline check and reused by later checks on the same instance. Because
     * the builder keeps its first listener, Dismiss reports to the listener and resource name
     * captured on that first offline call.
     */
    AlertDialog.Builder _alertError;

    /**
     * Implicitly called by every subclass constructor, leaving all fields at their defaults before
     * the subclass assigns them.
     */
    public NetworkAction(){}

    public NetworkAction (Map<String, Object> params, Map<String, String> httpHeaders)
    {
        _params = null;
        _httpHeaders = null;
    }

    /**
     * Sends nothing in the base class; each subclass overrides it with its own resource and
     * callbacks.
     */
    public void startRequest(final NetworkActionInterface networkActionInterface){}

    /**
     * GET request, sent only after the connectivity check passes.
     */
    public static class Get311MappingList extends NetworkAction
    {
        public Get311MappingList (Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // When offline, handleNoInternetConnection shows the dialog and returns false, so no
            // request is made. The listener's failure callback then fires only when the user taps
            // Dismiss.
            boolean isConnectedToInternet = super.handleNoInternetConnection(AppManager.getAppContext(), "Get311MappingList", networkActionInterface);
            if (!isConnectedToInternet) return;

            // The persistent cookie store lets cookies from earlier responses, such as the
            // authentication cookie, go along with this request.
            HTTPRequest.get(AppManager.getAppContext(), "Get311MappingList", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "Get311MappingList", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "Get311MappingList");
                }
            });
        }
    }

    /**
     * POST with the boolean flag true and no extra headers; on success it also captures the
     * authentication cookie.
     */
    public static class Authenticate extends NetworkAction
    {
        public Authenticate (Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            boolean isConnectedToInternet = super.handleNoInternetConnection(AppManager.getAppContext(), "Authenticate", networkActionInterface);
            if (!isConnectedToInternet) return;

            HTTPRequest.post(AppManager.getAppContext(), "Authenticate", _params, true, null,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
                    {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            networkActionInterface.networkActionFailure(responseString, "Authenticate", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString)
                        {
                            // Runs before the success callback, so the cookies are already written
                            // and reloaded when the listener reacts to the login result.
                            setCHOAuthCookie(headers);

                            networkActionInterface.networkActionSuccess(responseString, "Authenticate");
                        }
                    });
        }
    }

    /**
     * Same POST form as Authenticate, but without any cookie handling on success.
     */
    public static class GetClubs extends NetworkAction
    {
        public GetClubs (Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            boolean isConnectedToInternet = super.handleNoInternetConnection(AppManager.getAppContext(), "GetClubs", networkActionInterface);
            if (!isConnectedToInternet) return;

            HTTPRequest.post(AppManager.getAppContext(), "GetClubs", _params, true, null,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
                    {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            networkActionInterface.networkActionFailure(responseString, "GetClubs", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString)
                        {
                            networkActionInterface.networkActionSuccess(responseString, "GetClubs");
                        }
                    });
        }
    }

    /**
     * Has no connectivity check, so an offline attempt reaches the listener through onFailure
     * rather than through the offline dialog. The resource name and label are both
     * "GetCompanySetting".
     */
    public static class GetCompanySettings extends NetworkAction
    {
        public GetCompanySettings(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.get(AppManager.getAppContext(), "GetCompanySetting", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "GetCompanySetting", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "GetCompanySetting");
                }
            });
        }
    }

    public static class GetDomainList extends NetworkAction
    {
        public GetDomainList(Map<String, Object> params)
        {
            _params = params;
        }

        /**
         * Use this constructor when the listener has to tell several domain-list responses apart;
         * the one-argument form reports a requestCode of 0.
         */
        public GetDomainList(Map<String, Object> params, int requestCode)
        {
            _params = params;
            _requestCode = requestCode;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.get(AppManager.getAppContext(), "GetDomainList", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // The requestCode is captured from the field when the callback runs, and both
                    // outcomes use the overloads that carry it.
                    networkActionInterface.networkActionFailure(responseString, "GetDomainList", throwable, _requestCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "GetDomainList", _requestCode);
                }
            });
        }
    }

    /**
     * Calls the same "GetCompanySetting" resource, with the same label, as GetCompanySettings. A
     * listener can tell the two apart only by the requestCode, since this class uses the
     * four-argument callbacks.
     */
    public static class GetGoogleAnalyticsTrackingCodes extends NetworkAction
    {
        public GetGoogleAnalyticsTrackingCodes(Map<String, Object> params)
        {
            _params = params;
        }

        public GetGoogleAnalyticsTrackingCodes(Map<String, Object> params, int requestCode)
        {
            _params = params;

            _requestCode = requestCode;
        }
        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // No connectivity check runs before this GET request.
            HTTPRequest.get(AppManager.getAppContext(), "GetCompanySetting", _params, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "GetCompanySetting", throwable, _requestCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "GetCompanySetting", _requestCode);
                }
            });
        }
    }

    /**
     * POST through the HTTPRequest overload without the boolean flag or a headers argument; it
     * also has no connectivity check.
     */
    public static class GetMobileMenuItems extends NetworkAction
    {
        public GetMobileMenuItems(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "GetMobileMenuItems", _params,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
                    {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "GetMobileMenuItems", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "GetMobileMenuItems");
                }
            });
        }
    }

    /**
     * POST with the boolean flag false, sent only after the connectivity check passes.
     */
    public static class IssuePasscode extends NetworkAction
    {
        public IssuePasscode(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            boolean isConnectedToInternet = super.handleNoInternetConnection(AppManager.getAppContext(), "IssuePasscode", networkActionInterface);
            if (!isConnectedToInternet) return;

            HTTPRequest.post(AppManager.getAppContext(), "IssuePasscode", _params,
                    false, null, AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "IssuePasscode", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "IssuePasscode");
                }
            });
        }
    }

    /**
     * Same five-argument POST form as GetMobileMenuItems, with no connectivity check.
     */
    public static class RegisterPushNotification extends NetworkAction
    {
        public RegisterPushNotification(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "RegisterPushNotification", _params,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "RegisterPushNotification", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "RegisterPushNotification");
                }
            });
        }
    }

    /**
     * Mirrors RegisterPushNotification, differing only in the resource name and label.
     */
    public static class UnRegisterPushNotification extends NetworkAction
    {
        public UnRegisterPushNotification(Map<String, Object> params)
        {
            _params = params;
        }
        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "UnRegisterPushNotification", _params,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "UnRegisterPushNotification", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "UnRegisterPushNotification");
                }
            });
        }
    }

    /**
     * Combines the connectivity check and the flag-false POST of IssuePasscode with the cookie
     * capture of Authenticate.
     */
    public static class ValidatePasscode extends NetworkAction
    {
        public ValidatePasscode(Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            boolean isConnectedToInternet = super.handleNoInternetConnection(AppManager.getAppContext(), "ValidatePasscode", networkActionInterface);
            if (!isConnectedToInternet) return;

            HTTPRequest.post(AppManager.getAppContext(), "ValidatePasscode", _params, false, null,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "ValidatePasscode", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    // As in Authenticate, the cookies are stored before the listener is told the
                    // request succeeded.
                    setCHOAuthCookie(headers);

                    networkActionInterface.networkActionSuccess(responseString, "ValidatePasscode");
                }
            });
        }
    }

    /**
     * Returns the current connectivity state. When offline, it also shows an error dialog before
     * returning false, and callers return immediately on false.
     */
    private boolean handleNoInternetConnection(Context context, final String resourceName,
                                               final NetworkActionInterface networkActionInterface)
    {
        // check if user is connected to internet
        boolean isConnectedToInternet = AppManager.isConnectedToInternet(context);

        if (!isConnectedToInternet)
        {
            if (_alertError == null)
                _alertError = new AlertDialog.Builder((Context)networkActionInterface)
                    .setTitle("Connection error")
                    .setMessage("Your device appears to be offline.\nPlease check your internet connection and try again.")
                    .setCancelable(true)
                    .setPositiveButton("Dismiss",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Reports failure through the three-argument overload with a null
                                // response and a null throwable, so the listener must accept both
                                // being null.
                                networkActionInterface.networkActionFailure(null, resourceName, null);
                            }
                        });

            // Runs on every offline call, creating and showing a new dialog from the cached
            // builder each time.
            _alertError.show();
        }

        return isConnectedToInternet;
    }

    /**
     * Looks through the response headers for the ".ASPXFORMSAUTH" cookie. When found, it writes
     * that cookie and three device cookies for AppManager's domain into the WebView CookieManager,
     * then calls AppManager.loadCookies.
     */
    private static void setCHOAuthCookie(Header[] headers)
    {
        // Iterates over the headers array directly, so it must be non-null.
        for (Header h : headers)
        {
            // make sure we store the auth cookie
            if (h.getName().equalsIgnoreCase("Set-Cookie"))
            {
                // getElements parses the header value into name/value elements, so one Set-Cookie
                // header can contain several cookies to check.
                int numElements = h.getElements().length;
                for (int i = 0; i < numElements; i++)
                {
                    HeaderElement element = h.getElements()[i];
                    if (element.getName().equals(".ASPXFORMSAUTH"))
                    {
                        String authToken = element.getValue();

                        String domain = AppManager.getDomain();

                        String deviceToken = AppManager.getDeviceToken();
                        String deviceID = AppManager.getDeviceID();
                        Integer allowPushNotification = AppManager.isPushNotificationAllowed() ? 1 : 0;

                        CookieManager cm = CookieManager.getInstance();
                        // The auth token is written exactly as received, while the three values
                        // below are wrapped in double quotes.
                        cm.setCookie(domain, ".ASPXFORMSAUTH=" + authToken);
                        cm.setCookie(domain, "PushNotificationDeviceToken=" + "\"" + deviceToken + "\"");
                        cm.setCookie(domain, "DeviceID=" + "\"" + deviceID + "\"");
                        // The push setting is written as "1" when push notifications are allowed
                        // and "0" otherwise.
                        cm.setCookie(domain, "AllowPushNotification=" + "\"" + allowPushNotification.toString() + "\"");

                        // Runs only after all four cookies are set, so it sees the new token
                        // together with the device values.
                        AppManager.loadCookies();

                        // Leaves only the inner loop; the outer loop keeps scanning, so another
                        // Set-Cookie header carrying the same cookie would rewrite it.
                        break; // don't need to search anymore
                    }
                }
            }
        }
    }

    /**
     * POST to the "checkin" resource with the flag true and the optional headers; the listener
     * sees the label "CheckInEncoreActivityTracking", not the resource name.
     */
    public static class CheckInEncoreActivityTracking extends NetworkAction
    {
        public CheckInEncoreActivityTracking (Map<String, Object> params)
        {
            _params = params;
        }

        public CheckInEncoreActivityTracking (Map<String, Object> params, Map<String, String> httpHeaders)
        {
            _params = params;
            _httpHeaders = httpHeaders;
        }


        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // _httpHeaders is null when the one-argument constructor was used.
            HTTPRequest.post(AppManager.getAppContext(), "checkin", _params, true, _httpHeaders,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    networkActionInterface.networkActionFailure(responseString, "CheckInEncoreActivityTracking", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString)
                {
                    networkActionInterface.networkActionSuccess(responseString, "CheckInEncoreActivityTracking");
                }
            });
        }
    }

    /**
     * GET to the "devices" resource through the overload that takes headers; callbacks are
     * labelled "GetAllBeacons".
     */
    public static class GetAllBeacons extends NetworkAction
    {
        public GetAllBeacons (Map<String, Object> params)
        {
            _params = params;
        }

        public GetAllBeacons (Map<String, Object> params, Map<String, String> httpHeaders)
        {
            _params = params;
            _httpHeaders = httpHeaders;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            // Passes _httpHeaders, which stays null unless the two-argument constructor was used.
            HTTPRequest.get(AppManager.getAppContext(), "devices", _params, _httpHeaders,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
                    {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            networkActionInterface.networkActionFailure(responseString, "GetAllBeacons", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString)
                        {
                            networkActionInterface.networkActionSuccess(responseString, "GetAllBeacons");
                        }
                    });
        }
    }

    /**
     * POST to the "token" resource through the five-argument overload; callbacks are labelled
     * "GetAuthenticationToken", and no connectivity check runs first.
     */
    public static class GetAuthenticationToken extends NetworkAction
    {
        public GetAuthenticationToken (Map<String, Object> params)
        {
            _params = params;
        }

        @Override
        public void startRequest(final NetworkActionInterface networkActionInterface)
        {
            HTTPRequest.post(AppManager.getAppContext(), "token", _params,
                    AppManager.getPersistentCookieStore(), new TextHttpResponseHandler()
                    {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            networkActionInterface.networkActionFailure(responseString, "GetAuthenticationToken", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString)
                        {
                            networkActionInterface.networkActionSuccess(responseString, "GetAuthenticationToken");
                        }
                    });
        }
    }
}
