package com.radiusnetworks.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

/**
 * Class that encapsulates the identity and device data of the end-user device.
 */
public class DeviceMonitor
{
    private static final String LEGACY_CK_DEVICE_ID_FILE = "device_id";
    private static final String LEGACY_PK_APP_ID_KEY = "radius_proximity_device_id";

    private static final String APP_ID_KEY = "rn_framework_app_id";
    /**
     * Random for each process. It is the id used before setAppContext runs, and it becomes the
     * stored id only when nothing valid is stored yet.
     */
    private static final String APP_ID_BASE = UUID.randomUUID().toString();
    private static final String FRAMEWORK_PREFERENCE_FILE = "rn_framework_app_info";

    /* package */ static volatile Context appContext;

    private static final String TAG = "DeviceMonitor";
    private static String DEVICE_MODEL;
    private static final String UNKNOWN_VALUE_PLACEHOLDER = "unknown";
    private static final Object lock = new Object();
    /**
     * For example, RELEASE "7.0", DISPLAY "ABC1" and INCREMENTAL "42" give "7.0+ABC1-42".
     */
    private static final String DEVICE_BUILD = Build.VERSION.RELEASE + "+"
            + Build.DISPLAY + "-" + Build.VERSION.INCREMENTAL;
    /**
     * "unknown-unknown-unknown". It must be declared before appVersion, which reads it during
     * static initialization.
     */
    private static final String UNKNOWN_APP_VERSION = formatAppVersion(null, null, null);
    private static final String DEVICE_PLATFORM = "android";
    private static volatile String appId = APP_ID_BASE;
    private static volatile String appVersion = UNKNOWN_APP_VERSION;

    /**
     * The prefix test is case-sensitive. Brand "acme", manufacturer "Acme" and model "Acme X1"
     * give "acme Acme X1". Model "X1" gives the same string.
     */
    static 
    {
        // Brand followed by the model, with the manufacturer in between unless
        // the model already starts with it.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) 
        {
            DEVICE_MODEL = Build.BRAND + " " + model;
        } 
        else 
        {
            DEVICE_MODEL = Build.BRAND + " " + manufacturer + " " + model;
        }
    }

    /**
     * Meant to be called by main application on startup so that framework has
     * access to the preference files and can format APP ID and APP Version
     *
     * @param context The startup context from which we can retrieve both the handle to the
     *                preferences as well as package info.
     */
    public static void setAppContext(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("context cannot be null");
        }

        // this is just to avoid a little sync overhead as it should always be initialized
        // on a single thread on application startup.
        if (appContext != null)
        {
            return;
        }

        // Double-checked locking: the second null check stops two threads from both initializing.
        synchronized (lock)
        {
            if (appContext == null)
            {
                Context applicationContext = context.getApplicationContext();
                // Must run before generateAppId, which reads the id that cleanLegacyIds copies
                // into the framework file.
                cleanLegacyIds(applicationContext);
                generateAppId(applicationContext);
                generateAppVersion(applicationContext);
                // Assigned last. The field is volatile, so a thread that sees it non-null also
                // sees appId and appVersion already set.
                appContext = applicationContext;
            }
        }
    }

    /* package */ static void reset()
    {
        // Clearing appContext makes the next setAppContext redo the whole initialization. This
        // method does not take the lock.
        appId = APP_ID_BASE;
        appContext = null;
        appVersion = UNKNOWN_APP_VERSION;
    }

    private static void cleanLegacyIds(Context appContext)
    {
        // The legacy id is copied before the legacy key is removed below; the reverse order would
        // lose it.
        initLegacyId(appContext);
        // deleteSharedPreferences exists only from API 24, so older devices keep the legacy file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            appContext.deleteSharedPreferences(LEGACY_CK_DEVICE_ID_FILE);
        }
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit().remove(LEGACY_PK_APP_ID_KEY).commit();
    }

    /**
     * Null parts become "unknown". For example, ("com.x", "12", null) gives "com.x-12-unknown".
     */
    private static String formatAppVersion(String packageName, String versionCode, String versionName)
    {
        packageName = packageName == null? UNKNOWN_VALUE_PLACEHOLDER : packageName;
        versionCode = versionCode == null? UNKNOWN_VALUE_PLACEHOLDER : versionCode;
        versionName = versionName == null? UNKNOWN_VALUE_PLACEHOLDER : versionName;
        return packageName + "-" + versionCode + "-" + versionName;
    }

    private static void generateAppId(Context context)
    {
        String storedId = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(FRAMEWORK_PREFERENCE_FILE, Context.MODE_PRIVATE);
        try
        {
            String uuid = sharedPreferences.getString(APP_ID_KEY, null);
            if (uuid != null)
            {
                // Round-tripping through UUID normalizes the text. A malformed value throws, is
                // logged, and falls back to APP_ID_BASE, which then overwrites it.
                storedId = UUID.fromString(uuid).toString();
            }
        } catch (Exception e)
        {
            Log.e(TAG, "Error occurred while getting app id", e);
        }

        if (storedId == null)
        {
            storedId = APP_ID_BASE;
        }
        appId = storedId;

        // Written back on every start, which makes a freshly generated id persistent. If the write
        // fails, the next process gets a different random id.
        if (!sharedPreferences.edit().putString(APP_ID_KEY, appId).commit())
        {
            Log.w(TAG, "App ID could not be written to persistent storage.");
        }
    }

    private static void generateAppVersion(Context context)
    {
        String packageName = context.getPackageName();
        String versionCode = null;
        String versionName = null;

        try
        {
            // On NameNotFoundException, versionCode and versionName stay null, which gives
            // "<package>-unknown-unknown".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Invalid package name: " + packageName, e);
        }

        appVersion = formatAppVersion(packageName, versionCode, versionName);
    }

    /**
     * Copies the legacy device id from the default preferences into the framework
     * preference file, unless an app id is already stored there.
     */
    private static void initLegacyId(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FRAMEWORK_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // An id already in the framework file wins, and the legacy value is ignored. If the legacy
        // key is missing, putString(null) removes the key, and generateAppId then falls back to
        // APP_ID_BASE.
        if (sharedPreferences == null || sharedPreferences.contains(APP_ID_KEY))
        {
            return;
        }
        // Failures are swallowed, so a missing legacy id never blocks startup.
        try
        {
            sharedPreferences.edit()
                    .putString(APP_ID_KEY, PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(LEGACY_PK_APP_ID_KEY, null)).commit();
        } catch (Exception e)
        {
        }
    }

    public String getAppId()
    {
        return appId;
    }

    /**
     * @return {@code "<package>-<versionCode>-<versionName>"} of the calling application
     */
    public String getAppVersion() { return appVersion; }

    public String getBuild()
    {
        return DEVICE_BUILD;
    }

    public String getModel()
    {
        return DEVICE_MODEL;
    }

    public String getPlatform()
    {
        return DEVICE_PLATFORM;
    }

    /**
     * A check to see if BLE is available on this device
     *
     * @return true if BLE is available, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isBleAvailable()
    {
        // The volatile field is read once, so the check and the use see the same context.
        Context appContext = DeviceMonitor.appContext;
        if (appContext == null)
        {
            throw new IllegalStateException("Application context has not been set");
        }
        // Requires API 18 or above and the BLE system feature. It throws if setAppContext has not
        // run, even on older APIs.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                appContext.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns the version of the RN Framework.
     */
    public String getFrameworkVersion()
    {
        return "0.14.0";
    }
}
