/*
 * Keeps process-wide state in static fields and a lazily created singleton, and persists login,
 * device, club, permission, analytics, POS and screen settings in one private SharedPreferences
 * file through typed helpers that return defaults and drop writes until setAppContext has supplied
 * a context. Server URLs join the selected club's domain, or the StartPage resource's when no club
 * is selected, with path resources, and the URL helpers classify web view links by that domain.
 * Changing the context discards cached club, cookie and notification state. The screen methods
 * share a wake lock, a shortened screen timeout restored by a main-thread runnable, and saved
 * brightness values.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/*
 * AppManager
 *
 * The app-wide state, settings and helpers. Settings that must survive a restart are kept in
 * SharedPreferences; server URLs are built from string resources (StartPage and settings.xml)
 * and from the values the server hands back.
 */
public class AppManager {

    /**
     * Used as the log tag and as the prefix of the wake lock tag built in turnDeviceScreenOn.
     */
    private static final String TAG = "AppManager";

    // App targets (BuildConfig.FLAVOR)
    private static final String FLAVOR_CLUBHOUSE_ONLINE = "ClubHouseOnline";
    /**
     * Each is compared with BuildConfig.FLAVOR; a flavor matching none of the three answers false
     * to every target check, and of these only the POS target changes orientation and push
     * notification behaviour in this class.
     */
    private static final String FLAVOR_POS_ON_BROWSER = "POSonBrowser";
    private static final String FLAVOR_INTERNAL = "Internal";

    // SharedPreferences
    private static final String PREFERENCES_NAME = "AppManagerSettings";
    /**
     * Keys in the AppManagerSettings file; renaming one leaves the value already stored under the
     * old name unread on installed devices.
     */
    private static final String KEY_CHO_AUTHENTICATION_ID = "CHOAuthenticationID";
    private static final String KEY_DEVICE_ID = "DeviceID";
    private static final String KEY_DEVICE_TOKEN = "DeviceToken";
    private static final String KEY_FIREBASE_TOKEN = "FirebaseToken";
    private static final String KEY_USER_ID = "UserID";
    private static final String KEY_USER_MEMBER_NUMBER = "UserMemberNumber";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_COMPANY_ID = "CompanyID";
    private static final String KEY_COMPANY_CODE = "CompanyCode";
    private static final String KEY_SELECTED_CLUB = "SelectedClub";
    private static final String KEY_PREFERRED_CLUB_LIST = "PreferredClubList";
    private static final String KEY_LAST_SELECTED_CLUB_INDEX = "LastSelectedClubIndex";
    /**
     * These flags record only that a prompt was answered, not the answer itself, and each reads
     * false until set.
     */
    private static final String KEY_RESPONDED_GOOGLE_ANALYTICS = "HasUserRespondedForGoogleAnalyticsPermission";
    private static final String KEY_RESPONDED_WRITE_SETTINGS = "HasUserRespondedForWriteSettingsPermission";
    private static final String KEY_RESPONDED_AT_BLUETOOTH = "HasUserRespondedForActivityTrackingPermission_Bluetooth";
    private static final String KEY_RESPONDED_AT_LOCATION = "HasUserRespondedForActivityTrackingPermission_Location";
    private static final String KEY_RESPONDED_AT_WRITE_SETTINGS = "HasUserRespondedForActivityTrackingPermission_WriteSettings";
    private static final String KEY_PDF_DOWNLOAD_PERMISSION = "PDFDownloadPermissionStatus";
    private static final String KEY_GOOGLE_ANALYTICS_ALLOWED = "IsAppAllowedForGoogleAnalytics";
    private static final String KEY_GOOGLE_ANALYTICS_CODE_CHO = "GoogleAnalyticsCode_CHO";
    private static final String KEY_GOOGLE_ANALYTICS_CODE_CLUB = "GoogleAnalyticsCode_Club";
    /**
     * Stored as one JSON array string; see getListTrustedHosts and setListTrustedHosts.
     */
    private static final String KEY_TRUSTED_HOSTS = "ListTrustedHosts";
    private static final String KEY_POS_BASE_URL = "JCM_POSonBrowser_BaseUrl";
    private static final String KEY_POS_TERMINAL_ID = "JCM_POSonBrowser_TerminalID";
    private static final String KEY_ACTIVITY_TRACKING_ENABLED = "IsActivityTrackingEnabled";
    private static final String KEY_ENCORE_REST_API_URL = "EncoreRestApiURL";
    private static final String KEY_ENCORE_TENANT_KEY = "EncoreTenantKey";
    private static final String KEY_PROXIMITY_KIT_URL = "ProximityKitURL";
    private static final String KEY_PROXIMITY_KIT_TOKEN = "ProximityKitToken";
    /**
     * Both screen timeout keys live in preferences rather than memory, so a short timeout still
     * marked as changed when the process ends is put back by the next getDeviceScreenTimeout.
     */
    private static final String KEY_ORIGINAL_SCREEN_TIMEOUT = "OriginalScreenTimeout";
    private static final String KEY_SCREEN_TIMEOUT_CHANGED = "ScreenTimeoutChanged";
    /**
     * Suffixed with the user id, so user 42's notifications live under "NotificationList_42" and
     * each user's list is stored apart.
     */
    private static final String KEY_NOTIFICATION_LIST_PREFIX = "NotificationList_";

    // Web view URL markers
    private static final String TARGET_BLANK_PREFIX = "_blank(";
    /**
     * Matched in lower case against the URL path only, after any query and fragment are cut off.
     */
    private static final String CALENDAR_FILE_EXTENSION = ".ics";
    private static final String PDF_FILE_EXTENSION = ".pdf";

    // Screen handling
    private static final int SCREEN_OFF_SHORT_TIMEOUT = 5000;
    /**
     * Passed to acquire in milliseconds, so the wake lock releases itself after one minute even
     * when nothing releases it.
     */
    private static final long SCREEN_WAKE_LOCK_TIMEOUT = 60000;
    /**
     * Cookie expiry in days; addPersistentCookieStoreCookie converts it to milliseconds with long
     * arithmetic.
     */
    private static final int PERSISTENT_COOKIE_LIFETIME_DAYS = 365;

    /**
     * Created on first getSharedInstance call and kept for the life of the process.
     */
    private static AppManager sSharedInstance;

    // Context
    private static Context sAppContext;
    /**
     * Held weakly so an activity passed in is not kept alive after it is destroyed;
     * getMainActivityContext then returns null.
     */
    private static WeakReference<Context> sMainActivityContext;

    // Session state kept in memory
    private static boolean sAllowCheckInWhenAppPaused = false;
    /**
     * Starts true and, like the flags below it, lives only in memory, so a new process starts from
     * these initial values.
     */
    private static boolean sDidFinishLoadingPageOnWebView = true;
    private static boolean sDidTapOnWebView = false;
    private static boolean sDidUserLoginStatusChanged = false;
    /**
     * Starts true, so the server registration is wanted until some caller clears it.
     */
    private static boolean sRegisterNotificationOnServer = true;
    private static boolean sPOSonBrowserAppSuspended = false;
    private static Mapping311 sSelected311Mapping;
    private static List<Club> sClubList = new ArrayList<>();
    /**
     * Null means not yet read from preferences; getPreferredClubList fills it on first use and
     * setAppContext resets it to null.
     */
    private static List<Club> sPreferredClubList;
    private static Club sSelectedClub;
    /**
     * Separates "already read, no club selected" (null club, flag true) from "not read yet", so a
     * missing selection is not re-read from preferences on every call.
     */
    private static boolean sSelectedClubLoaded = false;
    /**
     * Replaced as a whole by setAppSubDomainList; getAppSubDomainList hands out the live list.
     */
    private static List<String> sAppSubDomainList = new ArrayList<>();
    /**
     * Created lazily by getPersistentCookieStore and dropped when the app context changes.
     */
    private static PersistentCookieStore sPersistentCookieStore;

    // Google Analytics
    private static GoogleAnalytics sGoogleAnalytics;
    /**
     * One Tracker per tracking code, so repeated events for the same code reuse the tracker made
     * the first time.
     */
    private static final Map<String, Tracker> sTrackers = new HashMap<>();

    // Screen state
    private static PowerManager.WakeLock sScreenWakeLock;
    /**
     * Created lazily on the main looper; see getScreenHandler.
     */
    private static Handler sScreenHandler;
    /**
     * A single shared instance, so removeCallbacks can cancel a restore that is still pending
     * before another one is posted.
     */
    private static final Runnable sRestoreScreenTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            restoreOriginalScreenTimeout();
        }
    };
    /**
     * The brightness and mode below are captured once, before the first system write, and cleared
     * after they are restored; -1 means not captured or not readable.
     */
    private static boolean sHasSavedOriginalBrightness = false;
    private static int sOriginalScreenBrightness = -1;
    private static int sOriginalScreenBrightnessMode = -1;

    // Instance members
    public Map<String, Object> beaconsRanged = new ConcurrentHashMap<>();
    /**
     * Public and in memory only; nothing in this class reads or persists these beacon fields.
     */
    public JSONArray beaconsFromAPI = new JSONArray();
    public String beacon_APIAccessToken = "";
    public PasscodeActivity.PasscodeInputListener passcodeInputListener;

    /**
     * Cache of the notification list, tagged with the user id it was loaded for so a change of
     * user forces a reload.
     */
    private ArrayList<Notification> _notificationList;
    private Integer _notificationListUserID;

    private AppManager() {
    }

    /**
     * Synchronized so two threads racing on the first call still share one instance.
     */
    public static synchronized AppManager getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new AppManager();
        }
        return sSharedInstance;
    }

    /* ---------------------------------------------------------------- app targets */

    public static boolean isClubHouseOnlineAppTarget() {
        // Calling equals on the constant means a null flavor simply answers false.
        return FLAVOR_CLUBHOUSE_ONLINE.equals(BuildConfig.FLAVOR);
    }

    public static boolean isPOSonBrowserAppTarget() {
        return FLAVOR_POS_ON_BROWSER.equals(BuildConfig.FLAVOR);
    }

    public static boolean isInternalAppTarget() {
        return FLAVOR_INTERNAL.equals(BuildConfig.FLAVOR);
    }

    /**
     * False whenever no app context is set yet; otherwise a boolean resource decides.
     */
    public static boolean shouldGenerateQAScreenshots() {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.GenerateQAScreenshots);
    }

    /* ---------------------------------------------------------------- context */

    public static Context getAppContext() {
        // Null until setAppContext runs; every preference and resource helper treats null as "no
        // data".
        return sAppContext;
    }

    /**
     * The context is reduced to its application context, so an activity passed here is not
     * retained. When the result differs by reference from the stored one, cached club selections,
     * the cookie store and the loaded notifications are dropped so they are re-read through the
     * new context; passing the same application context again keeps them.
     */
    public static synchronized void setAppContext(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        if (context != sAppContext) {
            // Settings cached from another context's preferences no longer apply
            sSelectedClub = null;
            sSelectedClubLoaded = false;
            sPreferredClubList = null;
            sPersistentCookieStore = null;
            if (sSharedInstance != null) {
                // The instance may not exist yet, in which case it has no notification cache to
                // clear.
                sSharedInstance.clearLoadedNotificationList();
            }
        }
        sAppContext = context;
    }

    public static Context getMainActivityContext() {
        // Null both before setMainActivityContext runs and after the activity has been garbage
        // collected.
        return (sMainActivityContext == null) ? null : sMainActivityContext.get();
    }

    public static void setMainActivityContext(Context context) {
        // Passing null clears the reference.
        sMainActivityContext = (context == null) ? null : new WeakReference<>(context);
    }

    public static String getAppDisplayName() {
        Context context = getAppContext();
        if (context == null) {
            return "";
        }
        // Empty string when no context is set, rather than null.
        return context.getString(R.string.app_name);
    }

    public static int getAppOrientationMask() {
        // The POS target is held in landscape, either way round by the sensor; every other target
        // leaves orientation to the activity's own settings.
        if (isPOSonBrowserAppTarget()) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static void setAppStatusBarColor(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        // The translucent status flag is cleared and the system bar background flag added because
        // setStatusBarColor only takes effect under those window flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /* ---------------------------------------------------------------- preferences */

    private static SharedPreferences getPreferences() {
        // Null when no app context is set; each helper below then returns its default or skips the
        // write.
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getPreferenceString(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defaultValue;
        }
        String value = preferences.getString(key, defaultValue);
        // A null stored value is turned into the caller's default, so callers passing a non-null
        // default always get a non-null string.
        return (value == null) ? defaultValue : value;
    }

    private static void setPreferenceString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        // Writing null removes the key, so the next read returns the caller's default;
        // setSelectedClub(null) uses this. apply updates the in-memory preferences at once and
        // writes to disk in the background.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    private static boolean getPreferenceBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences();
        // Returns the default both when no context is set and when the key was never written.
        return (preferences == null) ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    private static void setPreferenceBoolean(String key, boolean value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    private static int getPreferenceInt(String key, int defaultValue) {
        SharedPreferences preferences = getPreferences();
        // Same rule as the boolean reader: the default covers both no context and no stored value.
        return (preferences == null) ? defaultValue : preferences.getInt(key, defaultValue);
    }

    private static void setPreferenceInt(String key, int value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Returns an empty string instead of throwing when no context is set, so URL and font builders
     * get empty parts before setAppContext.
     */
    private static String getResourceString(int resId) {
        Context context = getAppContext();
        if (context == null) {
            return "";
        }
        return context.getString(resId);
    }

    /* ---------------------------------------------------------------- user and device */

    public static String getCHOAuthenticationID() {
        // Empty string when nothing is stored.
        return getPreferenceString(KEY_CHO_AUTHENTICATION_ID, "");
    }

    public static void setCHOAuthenticationID(String authenticationID) {
        // Null is stored as "" rather than removed, so the login check below reads it as logged
        // out.
        setPreferenceString(KEY_CHO_AUTHENTICATION_ID, (authenticationID == null) ? "" : authenticationID);
    }

    public static boolean getIsUserLoggedInStatus() {
        String authenticationID = getCHOAuthenticationID();
        // Logged in only when the stored id is non-empty and is not the two-character string made
        // of two double quotes, which is also treated as an empty id.
        return !authenticationID.isEmpty() && !authenticationID.equals("\"\"");
    }

    public static Integer getUserID() {
        // Zero when unset or no context; the notification methods treat any id of 0 or less as no
        // user.
        return getPreferenceInt(KEY_USER_ID, 0);
    }

    public static void setUserID(Integer userID) {
        // Null is stored as 0 to avoid unboxing a null Integer.
        setPreferenceInt(KEY_USER_ID, (userID == null) ? 0 : userID);
    }

    public static String getUserMemberNumber() {
        return getPreferenceString(KEY_USER_MEMBER_NUMBER, "");
    }

    public static void setUserMemberNumber(String userMemberNumber) {
        // Unlike the authentication id, a null member number removes the key, which later reads
        // back as "".
        setPreferenceString(KEY_USER_MEMBER_NUMBER, userMemberNumber);
    }

    public static String getUsername() {
        return getPreferenceString(KEY_USERNAME, "");
    }

    public static void setUsername(String username) {
        setPreferenceString(KEY_USERNAME, username);
    }

    public static String getCompanyCode() {
        return getPreferenceString(KEY_COMPANY_CODE, "");
    }

    public static void setCompanyCode(String companyCode) {
        // Null removes the stored code.
        setPreferenceString(KEY_COMPANY_CODE, companyCode);
    }

    public static void setCompanyID(Integer companyID) {
        // Null is stored as 0 to avoid unboxing a null Integer.
        setPreferenceInt(KEY_COMPANY_ID, (companyID == null) ? 0 : companyID);
    }

    /**
     * The id is computed once and then read back from preferences: the stored value first, else
     * the system ANDROID_ID, else a random UUID. Synchronized so two first callers cannot store
     * two different ids.
     */
    public static synchronized String getDeviceID() {
        String deviceID = getPreferenceString(KEY_DEVICE_ID, "");
        if (!deviceID.isEmpty()) {
            return deviceID;
        }

        Context context = getAppContext();
        if (context != null) {
            try {
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                deviceID = null;
            }
        }
        if (deviceID == null || deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
        }

        // Stored so every later call returns this same value, including a random UUID.
        setPreferenceString(KEY_DEVICE_ID, deviceID);
        return deviceID;
    }

    /**
     * Avoids repeating the maker in the name: manufacturer "Maker" with model "Maker M1" gives
     * "Maker M1", with model "M1" gives "Maker M1". An empty manufacturer always matches, so the
     * model alone is returned.
     */
    public static String getDeviceInfo() {
        String manufacturer = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER;
        String model = (Build.MODEL == null) ? "" : Build.MODEL;
        // Compared case-insensitively, so "maker m1" under manufacturer "Maker" is also returned
        // unchanged.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    public static String getDeviceSystemVersion() {
        // Empty string instead of null when the release name is missing.
        return (Build.VERSION.RELEASE == null) ? "" : Build.VERSION.RELEASE;
    }

    public static String getDeviceToken() {
        return getPreferenceString(KEY_DEVICE_TOKEN, "");
    }

    public static void setDeviceToken(String deviceToken) {
        setPreferenceString(KEY_DEVICE_TOKEN, (deviceToken == null) ? "" : deviceToken);
    }

    public static String getFirebaseToken() {
        return getPreferenceString(KEY_FIREBASE_TOKEN, "");
    }

    public static void setFirebaseToken(String firebaseToken) {
        setPreferenceString(KEY_FIREBASE_TOKEN, (firebaseToken == null) ? "" : firebaseToken);
    }

    public static boolean isPushNotificationAllowed() {
        // The POS target never reports push notifications as allowed, whatever the system setting.
        if (isPOSonBrowserAppTarget()) {
            return false;
        }
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        // Reflects the system's per-app notification switch.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean shouldRegisterNotificationOnServer() {
        // In memory only, so it is true again after a process restart.
        return sRegisterNotificationOnServer;
    }

    public static void setRegisterNotificationOnServer(boolean registerNotificationOnServer) {
        sRegisterNotificationOnServer = registerNotificationOnServer;
    }

    /**
     * A null argument falls back to the app context; false when there is no context, no
     * connectivity service or no active network.
     */
    public static boolean isConnectedToInternet(Context context) {
        if (context == null) {
            context = getAppContext();
        }
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Having an active network is not enough; it must also report itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /* ---------------------------------------------------------------- permission answers */

    public static boolean getHasUserRespondedForGoogleAnalyticsPermission() {
        // Each permission flag defaults to false until its setter stores an answer.
        return getPreferenceBoolean(KEY_RESPONDED_GOOGLE_ANALYTICS, false);
    }

    public static void setHasUserRespondedForGoogleAnalyticsPermission(boolean hasResponded) {
        setPreferenceBoolean(KEY_RESPONDED_GOOGLE_ANALYTICS, hasResponded);
    }

    public static boolean getHasUserRespondedForWriteSettingsPermission() {
        return getPreferenceBoolean(KEY_RESPONDED_WRITE_SETTINGS, false);
    }

    public static void setHasUserRespondedForWriteSettingsPermission(boolean hasResponded) {
        setPreferenceBoolean(KEY_RESPONDED_WRITE_SETTINGS, hasResponded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_Bluetooth() {
        // The three activity tracking prompts are stored under separate keys, so answering one
        // leaves the others false.
        return getPreferenceBoolean(KEY_RESPONDED_AT_BLUETOOTH, false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_Bluetooth(boolean hasResponded) {
        setPreferenceBoolean(KEY_RESPONDED_AT_BLUETOOTH, hasResponded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_Location() {
        return getPreferenceBoolean(KEY_RESPONDED_AT_LOCATION, false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_Location(boolean hasResponded) {
        setPreferenceBoolean(KEY_RESPONDED_AT_LOCATION, hasResponded);
    }

    public static boolean getHasUserRespondedForActivityTrackingPermission_WriteSettings() {
        return getPreferenceBoolean(KEY_RESPONDED_AT_WRITE_SETTINGS, false);
    }

    public static void setHasUserRespondedForActivityTrackingPermission_WriteSettings(boolean hasResponded) {
        setPreferenceBoolean(KEY_RESPONDED_AT_WRITE_SETTINGS, hasResponded);
    }

    public static boolean getPDFDownloadPermissionStatus() {
        // False until set, so PDF downloads count as not permitted by default.
        return getPreferenceBoolean(KEY_PDF_DOWNLOAD_PERMISSION, false);
    }

    public static void setPDFDownloadPermissionStatus(boolean isAllowed) {
        setPreferenceBoolean(KEY_PDF_DOWNLOAD_PERMISSION, isAllowed);
    }

    /* ---------------------------------------------------------------- web view status */

    public static boolean getDidFinishLoadingPageOnWebViewStatus() {
        // These web view flags live only in memory and are simply handed between callers.
        return sDidFinishLoadingPageOnWebView;
    }

    public static void setDidFinishLoadingPageOnWebViewStatus(boolean didFinishLoading) {
        sDidFinishLoadingPageOnWebView = didFinishLoading;
    }

    public static boolean getDidTapOnWebViewStatus() {
        return sDidTapOnWebView;
    }

    public static void setDidTapOnWebViewStatus(boolean didTap) {
        sDidTapOnWebView = didTap;
    }

    public static boolean getDidUserLoginStatusChanged() {
        return sDidUserLoginStatusChanged;
    }

    public static void setDidUserLoginStatusChanged(boolean didChange) {
        sDidUserLoginStatusChanged = didChange;
    }

    public static boolean getAllowCheckInWhenAppPaused() {
        // Defaults to false and lives only in memory.
        return sAllowCheckInWhenAppPaused;
    }

    public static void setAllowCheckInWhenAppPaused(boolean allowCheckIn) {
        sAllowCheckInWhenAppPaused = allowCheckIn;
    }

    /* ---------------------------------------------------------------- clubs */

    public static List<Club> getClubList() {
        // Returns the live list, so a caller's changes alter the shared state directly.
        return sClubList;
    }

    public static void setClubList(List<Club> clubList) {
        // Null becomes an empty list, so getClubList never returns null; otherwise the caller's
        // list is kept by reference.
        sClubList = (clubList == null) ? new ArrayList<Club>() : clubList;
    }

    /**
     * Read from preferences on first use and cached after that. A JSON error is logged and keeps
     * only the clubs added before it, none when the stored array itself cannot be parsed; the
     * cache is not re-read until setAppContext resets it.
     */
    public static synchronized List<Club> getPreferredClubList() {
        if (sPreferredClubList == null) {
            sPreferredClubList = new ArrayList<>();
            String json = getPreferenceString(KEY_PREFERRED_CLUB_LIST, "");
            if (!json.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject skips entries that are not objects instead of failing the
                        // whole list.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            sPreferredClubList.add(new Club(jsonObject));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sPreferredClubList;
    }

    public static synchronized void setPreferredClubList(List<Club> preferredClubList) {
        // The list is kept by reference and null entries stay in it, but they are left out of what
        // is stored, so they are gone after the next reload.
        sPreferredClubList = (preferredClubList == null) ? new ArrayList<Club>() : preferredClubList;

        JSONArray jsonArray = new JSONArray();
        for (Club club : sPreferredClubList) {
            if (club != null) {
                jsonArray.put(clubToJSON(club));
            }
        }
        setPreferenceString(KEY_PREFERRED_CLUB_LIST, jsonArray.toString());
    }

    /**
     * The stored club is read only once; after that the cached value is returned even when it is
     * null. A parse error leaves no club selected and is not retried until setAppContext clears
     * the loaded flag.
     */
    public static synchronized Club getSelectedClub() {
        if (!sSelectedClubLoaded) {
            sSelectedClubLoaded = true;
            sSelectedClub = null;
            String json = getPreferenceString(KEY_SELECTED_CLUB, "");
            if (!json.isEmpty()) {
                try {
                    sSelectedClub = new Club(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sSelectedClub;
    }

    public static synchronized void setSelectedClub(Club club) {
        sSelectedClub = club;
        sSelectedClubLoaded = true;
        // Null removes the stored selection; marking it loaded stops getSelectedClub from reading
        // preferences again.
        setPreferenceString(KEY_SELECTED_CLUB, (club == null) ? null : clubToJSON(club).toString());
    }

    public static int getLastSelectedClubIndex() {
        // -1 when no index was ever stored.
        return getPreferenceInt(KEY_LAST_SELECTED_CLUB_INDEX, -1);
    }

    public static void setLastSelectedClubIndex(int index) {
        setPreferenceInt(KEY_LAST_SELECTED_CLUB_INDEX, index);
    }

    /**
     * Only company id, domain, name, country and state are written, so a club read back from
     * preferences carries just these fields. A null company id is written as 0, and put with a
     * null value removes the key, so a null domain is simply absent.
     */
    private static JSONObject clubToJSON(Club club) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Club.JSON_KEY_COMPANY_ID, club.getCompanyID() == null ? 0 : club.getCompanyID());
            jsonObject.put(Club.JSON_KEY_DOMAIN, club.getDomain());
            jsonObject.put(Club.JSON_KEY_NAME, club.getName());
            jsonObject.put(Club.JSON_KEY_COUNTRY, club.getCountry());
            jsonObject.put(Club.JSON_KEY_STATE, club.getState());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static Mapping311 getSelected311Mapping() {
        // In memory only; not kept across restarts.
        return sSelected311Mapping;
    }

    public static void setSelected311Mapping(Mapping311 mapping311) {
        sSelected311Mapping = mapping311;
    }

    /* ---------------------------------------------------------------- server URLs */

    private static String getConfiguredStartPage() {
        // The StartPage resource is the fallback source of both domain and scheme when no club is
        // selected.
        return getResourceString(R.string.StartPage);
    }

    // The selected club's domain when a club is selected, else the app's configured domain (host:port)
    public static String getDomain() {
        Club club = getSelectedClub();
        if (club != null && club.getDomain() != null && !club.getDomain().trim().isEmpty()) {
            String clubDomain = club.getDomain().trim();
            if (clubDomain.contains("://")) {
                return getURLAuthority(clubDomain);
            }
            return stripURLPath(clubDomain);
        }
        return getURLAuthority(getConfiguredStartPage());
    }

    private static String getScheme() {
        Club club = getSelectedClub();
        if (club != null && club.getDomain() != null) {
            String scheme = getURLScheme(club.getDomain().trim());
            if (!scheme.isEmpty()) {
                return scheme;
            }
        }
        String scheme = getURLScheme(getConfiguredStartPage());
        return scheme.isEmpty() ? "https" : scheme;
    }

    private static String getServerURL(int pathResId) {
        return getScheme() + "://" + getDomain() + getResourceString(pathResId);
    }

    public static String getStartPage() {
        return getServerURL(R.string.StartPagePath);
    }

    public static String getMobileLoginURL() {
        return getServerURL(R.string.MobileLoginPath);
    }

    public static String getWebService() {
        return getServerURL(R.string.WebServicePath);
    }

    public static String getWebAPI() {
        return getServerURL(R.string.WebAPIPath);
    }

    public static String getWebAPI_Secured() {
        return getServerURL(R.string.WebAPISecuredPath);
    }

    public static String getWebAPI_Auth() {
        return getServerURL(R.string.WebAPIAuthPath);
    }

    private static String getEncoreAPI(int pathResId) {
        String restApiURL = getPreferenceString(KEY_ENCORE_REST_API_URL, "").trim();
        while (restApiURL.endsWith("/")) {
            restApiURL = restApiURL.substring(0, restApiURL.length() - 1);
        }
        return restApiURL + getResourceString(pathResId);
    }

    public static String getEncoreBaseAPI() {
        return getEncoreAPI(R.string.EncoreBaseAPIPath);
    }

    public static String getEncoreActivityTrackingAPI() {
        return getEncoreAPI(R.string.EncoreActivityTrackingAPIPath);
    }

    public static String getEncoreSysAdminAPI() {
        return getEncoreAPI(R.string.EncoreSysAdminAPIPath);
    }

    public static void setEncoreRestApiURL(String restApiURL) {
        // Null is stored as "" so the builders above never see null.
        setPreferenceString(KEY_ENCORE_REST_API_URL, (restApiURL == null) ? "" : restApiURL);
    }

    public static void setEncoreTenantKey(String tenantKey) {
        // Null is stored as "" rather than removed.
        setPreferenceString(KEY_ENCORE_TENANT_KEY, (tenantKey == null) ? "" : tenantKey);
    }

    /* ---------------------------------------------------------------- activity tracking */

    public static boolean getIsActivityTrackingEnabled() {
        // Activity tracking is off until explicitly enabled.
        return getPreferenceBoolean(KEY_ACTIVITY_TRACKING_ENABLED, false);
    }

    public static void setIsActivityTrackingEnabled(boolean isEnabled) {
        setPreferenceBoolean(KEY_ACTIVITY_TRACKING_ENABLED, isEnabled);
    }

    public static String getProximityKitURL() {
        return getPreferenceString(KEY_PROXIMITY_KIT_URL, "");
    }

    public static void setProximityKitURL(String proximityKitURL) {
        // Null is stored as "" rather than removed.
        setPreferenceString(KEY_PROXIMITY_KIT_URL, (proximityKitURL == null) ? "" : proximityKitURL);
    }

    public static String getProximityKitToken() {
        return getPreferenceString(KEY_PROXIMITY_KIT_TOKEN, "");
    }

    public static void setProximityKitToken(String proximityKitToken) {
        setPreferenceString(KEY_PROXIMITY_KIT_TOKEN, (proximityKitToken == null) ? "" : proximityKitToken);
    }

    /* ---------------------------------------------------------------- POS on browser */

    public static String getJCM_POSonBrowser_BaseUrl() {
        return getPreferenceString(KEY_POS_BASE_URL, "");
    }

    public static void setJCM_POSonBrowser_BaseUrl(String baseUrl) {
        // Trimmed on the way in, so the stored base URL has no surrounding spaces.
        setPreferenceString(KEY_POS_BASE_URL, (baseUrl == null) ? "" : baseUrl.trim());
    }

    public static String getJCM_POSonBrowser_TerminalID() {
        return getPreferenceString(KEY_POS_TERMINAL_ID, "");
    }

    public static void setJCM_POSonBrowser_TerminalID(String terminalID) {
        // Trimmed on the way in, like the base URL.
        setPreferenceString(KEY_POS_TERMINAL_ID, (terminalID == null) ? "" : terminalID.trim());
    }

    // The POS page for this terminal; empty while the base URL or the terminal id is not set
    public static String getJCM_POSonBrowser_Url() {
        // Trimmed again here as well, so an untrimmed value written some other way still builds
        // the same URL.
        String baseUrl = getJCM_POSonBrowser_BaseUrl().trim();
        String terminalID = getJCM_POSonBrowser_TerminalID().trim();
        if (baseUrl.isEmpty() || terminalID.isEmpty()) {
            return "";
        }

        if (!baseUrl.contains("://")) {
            String scheme = getURLScheme(getConfiguredStartPage());
            baseUrl = (scheme.isEmpty() ? "https" : scheme) + "://" + baseUrl;
        }

        String separator;
        // The separator depends on what the base already holds: ".../p" takes "?", ".../p?a=1"
        // takes "&", and a base already ending in "?" or "&" takes nothing.
        if (baseUrl.endsWith("?") || baseUrl.endsWith("&")) {
            separator = "";
        } else if (baseUrl.contains("?")) {
            separator = "&";
        } else {
            separator = "?";
        }

        String encodedTerminalID;
        try {
            // Form encoding with UTF-8, so a space in the terminal id becomes "+" and reserved
            // characters become percent escapes.
            encodedTerminalID = URLEncoder.encode(terminalID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedTerminalID = terminalID;
        }

        // The parameter name comes from a string resource, so ".../p?a=1" with terminal "T 1"
        // gives ".../p?a=1&" + that name + "=T+1".
        return baseUrl + separator + getResourceString(R.string.POSonBrowserTerminalIDParameter) + "=" + encodedTerminalID;
    }

    public static boolean getJCM_POSonBrowser_isAppSuspendedStatus() {
        // In memory only; false again after a process restart.
        return sPOSonBrowserAppSuspended;
    }

    public static void setJCM_POSonBrowser_isAppSuspendedStatus(boolean isSuspended) {
        sPOSonBrowserAppSuspended = isSuspended;
    }

    /* ---------------------------------------------------------------- trusted hosts */

    public static List<String> getListTrustedHosts() {
        // A fresh list is built on each call, so callers may change it freely. Entries keep their
        // stored order, empty ones are dropped and duplicates kept once; non-string entries come
        // back through optString as their string form.
        List<String> trustedHosts = new ArrayList<>();
        String json = getPreferenceString(KEY_TRUSTED_HOSTS, "");
        if (!json.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String host = jsonArray.optString(i);
                    if (!host.isEmpty() && !trustedHosts.contains(host)) {
                        trustedHosts.add(host);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trustedHosts;
    }

    public static void setListTrustedHosts(List<String> trustedHosts) {
        JSONArray jsonArray = new JSONArray();
        if (trustedHosts != null) {
            // The LinkedHashSet drops duplicates while keeping the first occurrence's order; null
            // and empty hosts are skipped before storing.
            for (String host : new LinkedHashSet<>(trustedHosts)) {
                if (host != null && !host.isEmpty()) {
                    jsonArray.put(host);
                }
            }
        }
        setPreferenceString(KEY_TRUSTED_HOSTS, jsonArray.toString());
    }

    /* ---------------------------------------------------------------- web view URLs */

    public static List<String> getAppSubDomainList() {
        // The live list; setAppSubDomainList swaps in a new one instead of changing this one.
        return sAppSubDomainList;
    }

    // The club's domains from GetDomainList: plain strings, or objects that carry the domain
    public static void setAppSubDomainList(JSONArray jsonArray) {
        // Each entry becomes one trimmed domain: objects go through getDomainFromJSONObject, other
        // non-null values through toString. Blank values and duplicates after trimming are
        // skipped, so ["a.com", {"Domain":"b.com"}, " a.com "] gives [a.com, b.com]. A null array
        // leaves the list empty.
        List<String> subDomainList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.opt(i);
                String domain = null;
                if (item instanceof JSONObject) {
                    domain = getDomainFromJSONObject((JSONObject) item);
                } else if (item != null && item != JSONObject.NULL) {
                    domain = item.toString();
                }
                if (domain != null && !domain.trim().isEmpty() && !subDomainList.contains(domain.trim())) {
                    subDomainList.add(domain.trim());
                }
            }
        }
        // Callers still holding the old list keep seeing the old entries.
        sAppSubDomainList = subDomainList;
    }

    private static String getDomainFromJSONObject(JSONObject jsonObject) {
        // The listed keys are tried in order and the first non-empty value wins.
        String[] keys = {"domain", "Domain", "DomainName", "domainName", "url", "URL", "Url", "host", "Host"};
        for (String key : keys) {
            String value = jsonObject.optString(key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        // With none of those keys, the first non-empty string value in the order keys() yields
        // them is used; nested objects and numbers are ignored; null when nothing fits.
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            Object value = jsonObject.opt(iterator.next());
            if (value instanceof String && !((String) value).isEmpty()) {
                return (String) value;
            }
        }
        return null;
    }

    // Links with target="_blank" are rewritten to "_blank(" + their URL, which CHOWebViewClient opens in the browser
    public static void evaluateWebViewForLinkTargetBlank(WebView webView) {
        // Nothing to do without a web view.
        if (webView == null) {
            return;
        }
        String javascript = "(function(){"
                + "var links=document.querySelectorAll('a[target=\"_blank\"]');"
                + "for(var i=0;i<links.length;i++){"
                + "var link=links[i];"
                + "var href=link.getAttribute('href');"
                + "if(!href||href.indexOf('" + TARGET_BLANK_PREFIX + "')===0||href.toLowerCase().indexOf('javascript:')===0||href.charAt(0)==='#')continue;"
                + "link.setAttribute('href','" + TARGET_BLANK_PREFIX + "'+link.href);"
                + "link.removeAttribute('target');"
                + "}"
                + "})();";
        // The null callback discards the script's result; WebView methods such as
        // evaluateJavascript must be called on the UI thread.
        webView.evaluateJavascript(javascript, null);
    }

    public static boolean isWebViewURL_containsTargetBlank(String url) {
        // The marker may sit anywhere in the URL, but the URL must be longer than the marker
        // itself, so "_blank(" alone answers false.
        return url != null && url.contains(TARGET_BLANK_PREFIX) && url.length() > TARGET_BLANK_PREFIX.length();
    }

    public static boolean isWebViewURL_containsCalendarDownload(String url) {
        // Delegates to urlPathHasExtension with ".ics".
        return urlPathHasExtension(url, CALENDAR_FILE_EXTENSION);
    }

    public static boolean isWebViewURL_containsPDFAttachmentDownload(String url) {
        // Delegates to urlPathHasExtension with ".pdf".
        return urlPathHasExtension(url, PDF_FILE_EXTENSION);
    }

    public static boolean isWebViewURL_containsETSpaymentIntegrationDomain(String url) {
        // The payment domain comes from a resource; both an empty host and an empty resource
        // answer false, and otherwise the host must equal it or end with "." plus it.
        String host = getURLHost(url);
        String paymentDomain = getResourceString(R.string.ETSPaymentIntegrationDomain).trim().toLowerCase();
        if (host.isEmpty() || paymentDomain.isEmpty()) {
            return false;
        }
        return hostMatchesDomain(host, paymentDomain);
    }

    // Whether the URL is on the app's domain (the selected club's or the configured one)
    public static boolean isWebViewURL_internalDomain(String url) {
        // URLs without "://" have an empty authority and never count as internal.
        String authority = getURLAuthority(url);
        if (authority.isEmpty()) {
            return false;
        }
        String domain = getDomain().toLowerCase();
        // Exact host:port equality is the quick case; "club.example.com" against
        // "club.example.com" is true.
        if (authority.equals(domain)) {
            return true;
        }

        // Otherwise hosts must match exactly, and a port on only one side is accepted:
        // "club.example.com:8443" against "club.example.com" is true, while ports 8443 against
        // 9000 is false.
        if (!hostOfAuthority(authority).equals(hostOfAuthority(domain))) {
            return false;
        }
        String port = portOfAuthority(authority);
        String domainPort = portOfAuthority(domain);
        return port.isEmpty() || domainPort.isEmpty() || port.equals(domainPort);
    }

    // Whether the URL is on the app's domain or on one of the club's domains (or their sub domains)
    public static boolean isWebViewURL_subDomain(String url, List<String> subDomainList) {
        // The app's own domain is accepted first, so a null or empty list still allows internal
        // URLs.
        if (isWebViewURL_internalDomain(url)) {
            return true;
        }
        String host = getURLHost(url);
        if (host.isEmpty() || subDomainList == null) {
            return false;
        }
        for (String subDomain : subDomainList) {
            if (subDomain == null) {
                continue;
            }
            String subDomainHost = subDomain.trim().toLowerCase();
            // Each entry is reduced to a bare lower-case host, from a full URL or from
            // "host[:port]/path"; leading "*" and "." are then removed, so "*.example.com" matches
            // both "example.com" and "a.example.com".
            subDomainHost = subDomainHost.contains("://") ? getURLHost(subDomainHost) : hostOfAuthority(stripURLPath(subDomainHost));
            while (subDomainHost.startsWith("*") || subDomainHost.startsWith(".")) {
                subDomainHost = subDomainHost.substring(1);
            }
            // Empty entries are skipped, so an entry of just "*" does not match every host.
            if (!subDomainHost.isEmpty() && hostMatchesDomain(host, subDomainHost)) {
                return true;
            }
        }
        return false;
    }

    // Removes the target blank marker, the scheme and "www." from the start of a URL
    public static String removeWebViewURLprefixes(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.startsWith(TARGET_BLANK_PREFIX)) {
            result = result.substring(TARGET_BLANK_PREFIX.length());
        }
        String[] prefixes = {"https://", "http://", "www."};
        for (String prefix : prefixes) {
            if (result.regionMatches(true, 0, prefix, 0, prefix.length())) {
                result = result.substring(prefix.length());
            }
        }
        return result;
    }

    /**
     * A match needs equality or a dot boundary, so "a.example.com" matches "example.com" but
     * "notexample.com" does not.
     */
    private static boolean hostMatchesDomain(String host, String domain) {
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static boolean urlPathHasExtension(String url, String extension) {
        if (url == null) {
            return false;
        }
        String path = url.toLowerCase();
        int end = path.length();
        int queryIndex = path.indexOf('?');
        int fragmentIndex = path.indexOf('#');
        if (queryIndex >= 0) {
            end = Math.min(end, queryIndex);
        }
        if (fragmentIndex >= 0) {
            end = Math.min(end, fragmentIndex);
        }
        path = path.substring(0, end);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.endsWith(extension);
    }

    /**
     * Returns the lower-cased text before the first "://", empty for null, for no "://", or when
     * "://" opens the string.
     */
    private static String getURLScheme(String url) {
        if (url == null) {
            return "";
        }
        int index = url.indexOf("://");
        if (index <= 0) {
            return "";
        }
        return url.substring(0, index).toLowerCase();
    }

    // host[:port] of a URL, lower case; empty when the URL has none
    private static String getURLAuthority(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim();
        if (value.startsWith(TARGET_BLANK_PREFIX)) {
            value = value.substring(TARGET_BLANK_PREFIX.length());
        }
        int index = value.indexOf("://");
        if (index < 0) {
            return "";
        }
        String authority = stripURLPath(value.substring(index + 3));
        int userInfoIndex = authority.lastIndexOf('@');
        if (userInfoIndex >= 0) {
            authority = authority.substring(userInfoIndex + 1);
        }
        return authority.toLowerCase();
    }

    private static String getURLHost(String url) {
        // Returns the authority without its port.
        return hostOfAuthority(getURLAuthority(url));
    }

    /**
     * Cuts at the earliest of "/", "?" and "#", so "h.com?x/y" gives "h.com" and a string with
     * none of them is returned whole.
     */
    private static String stripURLPath(String value) {
        int end = value.length();
        for (char separator : new char[]{'/', '?', '#'}) {
            int index = value.indexOf(separator);
            if (index >= 0) {
                end = Math.min(end, index);
            }
        }
        return value.substring(0, end);
    }

    /**
     * A bracketed IPv6 authority keeps its brackets ("[::1]:80" gives "[::1]"); otherwise
     * everything from the last colon is dropped ("h.com:80" gives "h.com"). An opening bracket
     * without a closing one returns the input unchanged.
     */
    private static String hostOfAuthority(String authority) {
        if (authority.startsWith("[")) {
            int index = authority.indexOf(']');
            return (index > 0) ? authority.substring(0, index + 1) : authority;
        }
        int index = authority.lastIndexOf(':');
        return (index >= 0) ? authority.substring(0, index) : authority;
    }

    private static String portOfAuthority(String authority) {
        // A port exists only when the last colon comes after the last "]": "[::1]" gives "",
        // "[::1]:80" gives "80", and "h.com" gives "" because both searches return -1.
        int bracketIndex = authority.lastIndexOf(']');
        int index = authority.lastIndexOf(':');
        return (index > bracketIndex) ? authority.substring(index + 1) : "";
    }

    /* ---------------------------------------------------------------- cookies */

    public static synchronized PersistentCookieStore getPersistentCookieStore() {
        // Without a context null is returned and nothing is cached, so a later call after
        // setAppContext still creates the store.
        if (sPersistentCookieStore == null) {
            Context context = getAppContext();
            if (context == null) {
                return null;
            }
            sPersistentCookieStore = new PersistentCookieStore(context);
        }
        return sPersistentCookieStore;
    }

    public static void addPersistentCookieStoreCookie(String name, String value) {
        PersistentCookieStore cookieStore = getPersistentCookieStore();
        // Empty names and values are ignored, as is a missing store.
        if (cookieStore == null || name == null || name.isEmpty() || value == null || value.isEmpty()) {
            return;
        }

        BasicClientCookie cookie = new BasicClientCookie(name, value);
        // The cookie is scoped to the app's domain without its port, so "club.example.com:8443"
        // gives domain "club.example.com".
        cookie.setDomain(hostOfAuthority(getDomain().toLowerCase()));
        cookie.setPath("/");
        // The long factors matter: 365 days is 31,536,000,000 ms, beyond the int maximum of
        // 2,147,483,647, so int arithmetic would overflow.
        cookie.setExpiryDate(new Date(System.currentTimeMillis() + PERSISTENT_COOKIE_LIFETIME_DAYS * 24L * 60L * 60L * 1000L));
        cookieStore.addCookie(cookie);
    }

    public static void clearPersistentCookieStore() {
        // Does nothing when no store can be created because no context is set.
        PersistentCookieStore cookieStore = getPersistentCookieStore();
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    // Copies the web view's cookies for the app's domain into the persistent cookie store used by HTTPRequest
    public static void loadCookies() {
        CookieManager cookieManager;
        try {
            // Any exception while getting the cookie manager ends the copy without touching the
            // store.
            cookieManager = CookieManager.getInstance();
        } catch (Exception e) {
            Log.d(TAG, "loadCookies: no cookie manager");
            return;
        }

        // Cookies are read for the scheme plus domain URL and split on ";". Only the first "="
        // separates name from value, so "t=x=y" gives name "t" and value "x=y"; entries with no
        // "=" or an empty name are skipped.
        String cookies = cookieManager.getCookie(getScheme() + "://" + getDomain());
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies.split(";")) {
                int index = cookie.indexOf('=');
                if (index <= 0) {
                    continue;
                }
                String name = cookie.substring(0, index).trim();
                String value = cookie.substring(index + 1).trim();
                addPersistentCookieStoreCookie(name, value);
            }
        }

        // flush writes the web view's cookies to persistent storage.
        cookieManager.flush();
    }

    // Value of the named cookie in a "name=value; name2=value2" cookie string; empty when it isn't there
    public static String getCookieValue(String cookies, String cookieName) {
        // Names are compared exactly after trimming and the first match wins: in "a=1; b=2" the
        // cookie "b" gives "2"; a matching name with no "=" gives "".
        if (cookies == null || cookieName == null) {
            return "";
        }
        for (String cookie : cookies.split(";")) {
            int index = cookie.indexOf('=');
            String name = (index >= 0) ? cookie.substring(0, index).trim() : cookie.trim();
            if (name.equals(cookieName)) {
                return (index >= 0) ? cookie.substring(index + 1).trim() : "";
            }
        }
        return "";
    }

    /* ---------------------------------------------------------------- notifications */

    public static int getNotificationCount() {
        // Counting goes through getNotificationList, so it loads the current user's stored list
        // when needed.
        return getSharedInstance().getNotificationList().size();
    }

    // The current user's notifications, loaded from the stored list when needed
    public synchronized ArrayList<Notification> getNotificationList() {
        Integer userID = getUserID();
        // Reloads when nothing is cached, nothing was tagged, or the user id changed since
        // loading; after a logout that stores 0, the next call loads an empty list.
        if (_notificationList == null || _notificationListUserID == null || !_notificationListUserID.equals(userID)) {
            loadNotificationList();
        }
        return _notificationList;
    }

    public synchronized void setNotificationList(ArrayList<Notification> notificationList) {
        // The list is kept by reference and tagged with the current user; it is only written to
        // preferences by updateUserNotificationList.
        _notificationList = (notificationList == null) ? new ArrayList<Notification>() : notificationList;
        _notificationListUserID = getUserID();
    }

    // Reads the current user's stored notification list
    public synchronized void loadNotificationList() {
        Integer userID = getUserID();
        ArrayList<Notification> notificationList = new ArrayList<>();

        // Ids of 0 or less have no stored list, so the cache becomes empty for them.
        if (userID > 0) {
            String json = getPreferenceString(KEY_NOTIFICATION_LIST_PREFIX + userID, "");
            if (!json.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            notificationList.add(Notification.fromJSON(jsonObject));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The cache and its user tag are always replaced together, even when nothing could be
        // read.
        _notificationList = notificationList;
        _notificationListUserID = userID;
    }

    // Saves the notification list for the current user
    public synchronized void updateUserNotificationList() {
        Integer userID = getUserID();
        // Without a user id above 0 nothing is saved.
        if (userID <= 0) {
            return;
        }

        // Going through getNotificationList means a list cached for a different user is replaced
        // by this user's stored list before writing, so it is not saved under this user's key.
        ArrayList<Notification> notificationList = getNotificationList();
        JSONArray jsonArray = new JSONArray();
        for (Notification notification : notificationList) {
            if (notification != null) {
                jsonArray.put(notification.toJSON());
            }
        }
        // The whole list is rewritten as one JSON array; null entries are left out.
        setPreferenceString(KEY_NOTIFICATION_LIST_PREFIX + userID, jsonArray.toString());
    }

    private synchronized void clearLoadedNotificationList() {
        // Called from setAppContext, so the next getNotificationList reloads through the new
        // context.
        _notificationList = null;
        _notificationListUserID = null;
    }

    /* ---------------------------------------------------------------- Google Analytics */

    public static boolean getIsAppAllowedForGoogleAnalytics() {
        // Analytics is off until the user allows it.
        return getPreferenceBoolean(KEY_GOOGLE_ANALYTICS_ALLOWED, false);
    }

    public static void setIsAppAllowedForGoogleAnalytics(boolean isAllowed) {
        setPreferenceBoolean(KEY_GOOGLE_ANALYTICS_ALLOWED, isAllowed);
    }

    public static String getGoogleAnalyticsCode_CHO() {
        return getPreferenceString(KEY_GOOGLE_ANALYTICS_CODE_CHO, "");
    }

    public static void setGoogleAnalyticsCode_CHO(String trackingCode) {
        // Trimmed on the way in; null is stored as "".
        setPreferenceString(KEY_GOOGLE_ANALYTICS_CODE_CHO, (trackingCode == null) ? "" : trackingCode.trim());
    }

    public static String getGoogleAnalyticsCode_Club() {
        return getPreferenceString(KEY_GOOGLE_ANALYTICS_CODE_CLUB, "");
    }

    public static void setGoogleAnalyticsCode_Club(String trackingCode) {
        setPreferenceString(KEY_GOOGLE_ANALYTICS_CODE_CLUB, (trackingCode == null) ? "" : trackingCode.trim());
    }

    public static synchronized void initGoogleAnalytics() {
        // The opt-out mirrors the stored allow flag each time this runs, so calling it again
        // re-applies the current flag.
        sGoogleAnalytics = GoogleAnalytics.getInstance(getAppContext());
        sGoogleAnalytics.setAppOptOut(!getIsAppAllowedForGoogleAnalytics());
    }

    private static synchronized GoogleAnalytics getGoogleAnalytics() {
        // Initialized on first use, so trackers can be made without an explicit
        // initGoogleAnalytics call.
        if (sGoogleAnalytics == null) {
            initGoogleAnalytics();
        }
        return sGoogleAnalytics;
    }

    public static void setUserOptOutForGoogleAnalytics(boolean optOut) {
        // Changes the running opt-out without touching the stored allow flag, which
        // initGoogleAnalytics reapplies.
        getGoogleAnalytics().setAppOptOut(optOut);
    }

    private static synchronized Tracker getTracker(String trackingCode) {
        // Trackers are cached by code, so each distinct code gets one Tracker for the life of the
        // process.
        Tracker tracker = sTrackers.get(trackingCode);
        if (tracker == null) {
            tracker = getGoogleAnalytics().newTracker(trackingCode);
            sTrackers.put(trackingCode, tracker);
        }
        return tracker;
    }

    // Sends the event to the CHO and the club trackers, only when the user allowed Google Analytics
    public static void sendGoogleAnalyticsEventTracking(String domain, String category, String action, String label, int value) {
        if (!getIsAppAllowedForGoogleAnalytics()) {
            return;
        }

        // The set holds the CHO code first, then the club code, and collapses them when both are
        // the same, so the event goes out once rather than twice; empty codes are skipped below.
        LinkedHashSet<String> trackingCodes = new LinkedHashSet<>();
        trackingCodes.add(getGoogleAnalyticsCode_CHO());
        trackingCodes.add(getGoogleAnalyticsCode_Club());

        for (String trackingCode : trackingCodes) {
            if (trackingCode.isEmpty()) {
                continue;
            }
            Map<String, String> hit = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .set("&dh", domain)
                    .build();
            getTracker(trackingCode).send(hit);
        }
    }

    /* ---------------------------------------------------------------- views and fonts */

    public static int dp2px(int dp) {
        Context context = getAppContext();
        // Without a context the system resources are used; at density 2.0, 24 dp gives 48 px, and
        // at 1.5, 15 dp gives 22.5, rounded to 23.
        Resources resources = (context == null) ? Resources.getSystem() : context.getResources();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    private static Typeface getFont(int familyResId, int style) {
        // An empty family name, including when no context is set, falls back to the default
        // typeface in the requested style.
        String family = getResourceString(familyResId);
        if (family.isEmpty()) {
            return Typeface.defaultFromStyle(style);
        }
        return Typeface.create(family, style);
    }

    public static Typeface get311Font() {
        // The family names come from string resources; only the left menu user font is bold.
        return getFont(R.string.Font311, Typeface.NORMAL);
    }

    public static Typeface getLeftMenuFont() {
        return getFont(R.string.FontLeftMenu, Typeface.NORMAL);
    }

    public static Typeface getLeftMenuUserFont() {
        return getFont(R.string.FontLeftMenuUser, Typeface.BOLD);
    }

    // Redraws one row of the list if it is on screen
    public static void updateListView(ListView listView, Adapter adapter, Integer position) {
        // Null arguments and positions outside the adapter's range are ignored.
        if (listView == null || adapter == null || position == null) {
            return;
        }
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // Rows off screen are skipped; they are bound again when scrolled into view.
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            return;
        }
        // Child indexes count from the first visible row: with row 10 first on screen, position 12
        // is child 2.
        View rowView = listView.getChildAt(position - firstVisiblePosition);
        if (rowView != null) {
            // Passing the row as the convert view lets the adapter rebind it in place; the
            // returned view is not used.
            adapter.getView(position, rowView, listView);
        }
    }

    /**
     * Null, blank contents or a null format give null, as do contents the writer rejects; a
     * WriterException goes to the caller. The UTF-8 hint is added only for QR codes. The bitmap
     * takes the matrix's size, which is not guaranteed to equal the requested width and height.
     */
    public static Bitmap generateCodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null || contents.trim().isEmpty() || format == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }

        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            // contents the format can't encode
            e.printStackTrace();
            return null;
        }

        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();
        // One ARGB int per module in row order, index y * width + x, so a 300 by 300 matrix uses
        // 90,000 ints.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /* ---------------------------------------------------------------- screen */

    public static boolean canWriteToSystemSettings() {
        // False without a context; otherwise the system's permission for this app to change system
        // settings decides.
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        return Settings.System.canWrite(context);
    }

    // Reads the device's screen timeout and keeps it as the one to restore
    public static int getDeviceScreenTimeout(Activity activity) {
        Context context = (activity != null) ? activity : getAppContext();
        if (context == null) {
            return -1;
        }

        // A short timeout left behind by an earlier run is not the device's own
        if (getPreferenceBoolean(KEY_SCREEN_TIMEOUT_CHANGED, false)) {
            // Restoring first means the read below sees the device's own timeout rather than the
            // short one, so the saved original is not overwritten with the short value.
            restoreOriginalScreenTimeout();
        }

        int screenTimeout = -1;
        try {
            screenTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(TAG, "getDeviceScreenTimeout: setting not found");
        }

        // Only a positive reading replaces the saved original; a missing setting returns -1 and
        // leaves the saved value as it was.
        if (screenTimeout > 0) {
            setPreferenceInt(KEY_ORIGINAL_SCREEN_TIMEOUT, screenTimeout);
        }
        return screenTimeout;
    }

    // Wakes the screen up (used while checking in at a beacon)
    public static synchronized void turnDeviceScreenOn() {
        Context context = getAppContext();
        if (context == null) {
            return;
        }

        // A pending restore is cancelled and run at once, so turning the screen on just after
        // turnDeviceScreenOff does not leave the short timeout in place.
        getScreenHandler().removeCallbacks(sRestoreScreenTimeoutRunnable);
        restoreOriginalScreenTimeout();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        try {
            if (sScreenWakeLock == null) {
                // The lock is made once and not reference counted, so one release frees it however
                // many times it was acquired; each acquire restarts the one-minute limit. A
                // missing wake lock permission surfaces as the SecurityException logged below.
                sScreenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":ScreenOn");
                sScreenWakeLock.setReferenceCounted(false);
            }
            sScreenWakeLock.acquire(SCREEN_WAKE_LOCK_TIMEOUT);
        } catch (SecurityException e) {
            Log.d(TAG, "turnDeviceScreenOn: " + e.getMessage());
        }
    }

    // Lets the screen go off again: releases the wake lock and, where the app may write system settings,
    // shortens the screen timeout for a moment before restoring the device's own
    public static synchronized void turnDeviceScreenOff(Context context) {
        // The wake lock goes first, so the screen can go off on its normal timeout even when the
        // app may not write system settings.
        releaseScreenWakeLock();

        if (!canWriteToSystemSettings()) {
            return;
        }
        ContentResolver contentResolver = getContentResolver(context);
        if (contentResolver == null) {
            return;
        }

        // The saved original is preferred; with none saved, the live setting is read and saved
        // before the short timeout replaces it. Without a known positive original nothing is
        // changed, so no timeout is written that could not be put back.
        int originalTimeout = getPreferenceInt(KEY_ORIGINAL_SCREEN_TIMEOUT, -1);
        if (originalTimeout <= 0) {
            originalTimeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1);
            if (originalTimeout > 0) {
                setPreferenceInt(KEY_ORIGINAL_SCREEN_TIMEOUT, originalTimeout);
            }
        }
        if (originalTimeout <= 0) {
            return;
        }

        try {
            // The changed flag is stored before the restore is posted, so a restore that runs
            // early, or in a later process, still finds it. The restore fires 7,000 ms later,
            // 2,000 ms after the 5,000 ms short timeout would have elapsed.
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_SHORT_TIMEOUT);
            setPreferenceBoolean(KEY_SCREEN_TIMEOUT_CHANGED, true);
            getScreenHandler().removeCallbacks(sRestoreScreenTimeoutRunnable);
            getScreenHandler().postDelayed(sRestoreScreenTimeoutRunnable, SCREEN_OFF_SHORT_TIMEOUT + 2000);
        } catch (SecurityException e) {
            Log.d(TAG, "turnDeviceScreenOff: " + e.getMessage());
        }
    }

    // Puts the screen back as the device had it (wake lock, timeout, brightness)
    public static synchronized void resetScreenStatusAndTimeout(Activity activity) {
        // The wake lock is released, any pending restore cancelled and the timeout restored at
        // once, then brightness is put back.
        releaseScreenWakeLock();
        getScreenHandler().removeCallbacks(sRestoreScreenTimeoutRunnable);
        restoreOriginalScreenTimeout();
        setDeviceOriginalScreenBrightness(activity);
    }

    private static synchronized Handler getScreenHandler() {
        if (sScreenHandler == null) {
            // On the main looper, so the restore runnable runs on the main thread whatever thread
            // posted it.
            sScreenHandler = new Handler(Looper.getMainLooper());
        }
        return sScreenHandler;
    }

    private static synchronized void releaseScreenWakeLock() {
        // Checking isHeld makes the call do nothing when no lock is held.
        if (sScreenWakeLock != null && sScreenWakeLock.isHeld()) {
            sScreenWakeLock.release();
        }
    }

    private static synchronized void restoreOriginalScreenTimeout() {
        // Runs from the posted runnable as well as directly; nothing happens unless a short
        // timeout was marked as written.
        if (!getPreferenceBoolean(KEY_SCREEN_TIMEOUT_CHANGED, false)) {
            return;
        }
        int originalTimeout = getPreferenceInt(KEY_ORIGINAL_SCREEN_TIMEOUT, -1);
        ContentResolver contentResolver = getContentResolver(null);
        // When the original is unknown, there is no resolver or the app may no longer write
        // settings, the flag is cleared without writing. A SecurityException instead returns early
        // and keeps the flag, so a later call tries again.
        if (originalTimeout > 0 && contentResolver != null && canWriteToSystemSettings()) {
            try {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, originalTimeout);
            } catch (SecurityException e) {
                Log.d(TAG, "restoreOriginalScreenTimeout: " + e.getMessage());
                return;
            }
        }
        setPreferenceBoolean(KEY_SCREEN_TIMEOUT_CHANGED, false);
    }

    private static ContentResolver getContentResolver(Context context) {
        // A null context falls back to the app context; null when neither exists.
        if (context == null) {
            context = getAppContext();
        }
        return (context == null) ? null : context.getContentResolver();
    }

    // Brightness 0..255 for the activity's window; the system brightness too where the app may write system settings
    public static void setDeviceScreenBrightness(int brightness, Activity activity) {
        // Clamped to 0..255 (300 gives 255, -5 gives 0) and scaled to the window's 0..1 range, so
        // 128 becomes about 0.502. The window value applies only while this activity's window is
        // shown.
        int value = Math.max(0, Math.min(255, brightness));

        if (activity != null && activity.getWindow() != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = value / 255f;
            window.setAttributes(layoutParams);
        }

        if (!canWriteToSystemSettings()) {
            return;
        }
        ContentResolver contentResolver = getContentResolver(activity);
        if (contentResolver == null) {
            return;
        }
        try {
            // The original level and mode are captured once, before the first system write, so
            // later calls do not replace them with a level this method set. Switching to manual
            // mode makes the system use the written level instead of its automatic adjustment.
            synchronized (AppManager.class) {
                if (!sHasSavedOriginalBrightness) {
                    sOriginalScreenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1);
                    sOriginalScreenBrightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
                    sHasSavedOriginalBrightness = true;
                }
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value);
        } catch (SecurityException e) {
            Log.d(TAG, "setDeviceScreenBrightness: " + e.getMessage());
        }
    }

    // Gives the screen back the brightness it had before setDeviceScreenBrightness
    public static void setDeviceOriginalScreenBrightness(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE hands the window back to the system brightness; this is
            // done even when nothing was saved.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(layoutParams);
        }

        synchronized (AppManager.class) {
            // Without a saved original there is nothing to write back to system settings.
            if (!sHasSavedOriginalBrightness) {
                return;
            }
            ContentResolver contentResolver = getContentResolver(activity);
            if (contentResolver != null && canWriteToSystemSettings()) {
                try {
                    // Only values that were actually read (not -1) are written back. A
                    // SecurityException returns early and keeps them for a later try; otherwise,
                    // or when the app may not write settings, the saved values are cleared.
                    if (sOriginalScreenBrightness >= 0) {
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, sOriginalScreenBrightness);
                    }
                    if (sOriginalScreenBrightnessMode >= 0) {
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, sOriginalScreenBrightnessMode);
                    }
                } catch (SecurityException e) {
                    Log.d(TAG, "setDeviceOriginalScreenBrightness: " + e.getMessage());
                    return;
                }
            }
            sHasSavedOriginalBrightness = false;
            sOriginalScreenBrightness = -1;
            sOriginalScreenBrightnessMode = -1;
        }
    }
}
