package com.radiusnetworks.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.radiusnetworks.device.DeviceMonitor;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Common API class to encapsulate all the common elements of the Radius
 * Proximity Server services.
 *
 */
public final class CommonApi
{
    /**
     * Custom headers used for getting additional information out of the
     * API.
     */
    private static final String DEVICE_PLATFORM_HEADER = "RN-DevicePlatform";
    private static final String SYS_TIME_HEADER = "RN-SysTime";
    private static final String SYS_TIMEZONE_HEADER = "RN-SysTimeZone";
    private static final String SYS_LOCALE_HEADER = "RN-SysLocale";
    private static final String DEVICE_MODEL_HEADER = "RN-DeviceModel";
    private static final String DEVICE_VERSION_HEADER = "RN-DeviceVersion";
    private static final String BLUETOOTH_ENABLED_HEADER = "RN-BluetoothEnabled";
    private static final String BLUETOOTH_AUTH_HEADER = "RN-BluetoothAuthorizationStatus";
    private static final String APP_VERSION_HEADER = "RN-AppVersion";
    private static final String APP_ID_HEADER = "RN-AppID";
    private static final String FRAMEWORK_VERSION_HEADER = "RN-FrameworkVersion";

    /**
     * These headers are always sent up.
     */
    private static final String AUTH_HEADER = "Authorization";
    private static final String ACCEPT_HEADER = "Accept";

    /**
     * These values are used for the header values when appropriate.
     */
    private static final String TOKEN_AUTH = "Token token=%s";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Sent as a constant; nothing in this class reads an actual authorization state.
     */
    private static final String BLUETOOTH_AUTH_STATUS = "true";

    /**
     * Method to add analytic headers to the specified connection.
     */
    public static void setAnalyticHeaders(final HttpURLConnection conn)
    {
        // Failfast check.
        if (null == conn)
        {
            // Fails before any header is added, so the connection is never left half-populated.
            throw new NullPointerException("conn cannot be null");
        }

        // Each instance reads the same static values. App id and version stay at their defaults
        // until DeviceMonitor.setAppContext has run.
        DeviceMonitor monitor = new DeviceMonitor();
        // Add platform header.
        conn.addRequestProperty(DEVICE_PLATFORM_HEADER, monitor.getPlatform());

        // Add Bluetooth availability header.
        conn.addRequestProperty(BLUETOOTH_ENABLED_HEADER,
                Boolean.toString(isBluetoothEnabled()));

        // Add Bluetooth authorization status header.
        conn.addRequestProperty(BLUETOOTH_AUTH_HEADER, BLUETOOTH_AUTH_STATUS);

        // Add the app version header.
        conn.addRequestProperty(APP_VERSION_HEADER, monitor.getAppVersion());
    }

    /**
     * This method encapsulate all the custom debug headers in one place.
     *
     * @param conn The connection in to which to append headers.
     */
    public static void setDebugHeaders(final HttpURLConnection conn)
    {
        // Failfast check.
        if (null == conn)
        {
            throw new NullPointerException("conn cannot be null");
        }
        DeviceMonitor monitor = new DeviceMonitor();
        // setRequestProperty replaces any existing value, so calling this twice leaves one value
        // per header. The add* methods elsewhere append a second value instead. The time is epoch
        // milliseconds.
        conn.setRequestProperty(SYS_TIME_HEADER,
            Long.toString(System.currentTimeMillis()));
        conn.setRequestProperty(SYS_TIMEZONE_HEADER,
                TimeZone.getDefault().getID());
        // Locale.toString() gives forms such as "en_US".
        conn.setRequestProperty(SYS_LOCALE_HEADER,
                Locale.getDefault().toString());
        conn.setRequestProperty(DEVICE_MODEL_HEADER, monitor.getModel());
        conn.setRequestProperty(DEVICE_VERSION_HEADER, monitor.getBuild());
    }

    /**
     * The methods sets all the required headers for making a call to a Radius
     * Proximity Server endpoint.
     *
     * @param conn The connection in to which to append headers.
     * @param credential The token to send up for authorization purposes. If
     *                   null or empty, the header is not included in the request.
     */
    public static void setRequiredHeaders(final HttpURLConnection conn,
                                   final String credential)
    {
        // Failfast check.
        if (null == conn)
        {
            throw new NullPointerException("conn cannot be null");
        }

        DeviceMonitor monitor = new DeviceMonitor();
        // Add the token header.
        if (null != credential && credential.length() > 0)
        {
            // For example, credential "abc" gives "Token token=abc". A null or empty credential
            // sends no Authorization header at all.
            conn.addRequestProperty(AUTH_HEADER, String.format(TOKEN_AUTH,
                    credential));
        }

        // Add the accept header.
        conn.addRequestProperty(ACCEPT_HEADER, APPLICATION_JSON);

        // Add the app ID header.
        conn.addRequestProperty(APP_ID_HEADER, monitor.getAppId());

        // Add the framework version header.
        conn.addRequestProperty(FRAMEWORK_VERSION_HEADER,
                monitor.getFrameworkVersion());
    }

    @SuppressWarnings("deprecation")
    private static boolean isBluetoothEnabled()
    {
        // BluetoothAdapter does not exist before ECLAIR, so older devices report Bluetooth as
        // disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
        {
            return false;
        }
        // Null on devices without Bluetooth. Both null and a switched-off adapter count as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter && adapter.isEnabled())
        {
            return true;
        }
        return false;
    }
}
