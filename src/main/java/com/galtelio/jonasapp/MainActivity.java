/*
 * Runs the app's main screen: a side drawer menu and one shared BrowserFragment that shows web
 * pages. onCreate wires the menu taps, the header buttons and an optional screenshot automation,
 * then adds the fragment. onResume calls fetchDataFromServer, and its GetMobileMenuItems response
 * in networkActionSuccess rebuilds mMenuItemsList, stores the user details in AppManager and
 * starts or stops beacon activity tracking. On the POS target the menu is instead a fixed two-item
 * list and the server fetch is skipped. Beacon ranging callbacks count ticks per beacon in
 * AppManager.beaconsRanged and chain three timed requests whose responses are stored back in
 * AppManager. Push notification intents from launch, onNewIntent or the local broadcast receiver
 * are routed by type to alert dialogs that can load a URL in the fragment.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.sjl.foreground.Foreground;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends BaseActivity implements NetworkActionInterface, Foreground.Listener, ProximityManagerInterface {

    private static final String TAG = "MainActivity";
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult only branches on the location settings code, so the result for this code
     * goes no further than super.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 200;
    /**
     * Request code for the runtime location permission asked by requestLocationAccessPermission;
     * onRequestPermissionsResult records that the user answered and, on a grant, goes on to check
     * whether location services are turned on.
     */
    private static final int REQUEST_CHECK_LOCATION_ACCESS_PERMISSION = 105;

    /**
     * Request code used by onCreate when mImplementLocationManager is set; a grant for it starts
     * location updates on locationManager.
     */
    private static final int REQUEST_CODE_UPDATE_LOCATION_PERMISSION = 13;
    /**
     * Public so the notification dialog can tag its GetDomainList request; both the success and
     * the failure overloads that carry a requestCode call checkNotificationURLIfSubDomain when
     * they see this value, so the notification URL is opened either way.
     */
    public static final int REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST = 2;

    /**
     * Static, so it outlives the activity: getBrowserView creates it once and every later call,
     * including from a re-created activity, returns the same fragment object.
     */
    private static BrowserFragment mBrowserView = null;
    /**
     * Gates the location permission request in onCreate and stopUpdatingLocation in onStop;
     * locationManager is only assigned through setupLocationManager when this is true.
     */
    private boolean mImplementLocationManager = false;
    private CustomLocationManager locationManager;
    /**
     * Guards startActivityTracking and stopActivityTracking so repeated calls from each menu
     * refresh do nothing until the state actually changes.
     */
    private boolean mProximityManager_isRunning = false;
    private ProximityManager mProximityManager;
    /**
     * Position in mMenuItemsList of the next item the logo-tap automation will visit; it is reset
     * to 0 when a menu response arrives in automation mode after the login status changed.
     */
    private Integer mAutomation_menuItemIndex = 0; // Click to navigate menu items
    /**
     * Makes logo taps alternate: a tap that navigates sets this, and the next tap only scrolls the
     * page and clears it.
     */
    private boolean mAutomation_scrollWebviewPageToBottom = false; // Click to scroll webview page to bottom
    /**
     * When any of these three test flags is true, onCreate starts that screen and returns before
     * setContentView, so none of the menu, fragment or push setup below runs.
     */
    private boolean mTestChooseLocationPage = false;
    private boolean mTestAddPhotoPage = false;
    private boolean mTestMemberCardPage = false;
    /**
     * These three dialogs are built once and kept; each prompt method skips showing when its field
     * is already set, so each dialog appears at most once per activity instance.
     */
    private AlertDialog mAlertLocationServicePermission;
    private AlertDialog mAlertBluetoothServicePermission;
    private AlertDialog mAlertWriteSettingsPermission;
    /**
     * The notification most recently handled by a handleNotification_ method;
     * checkNotificationURLIfSubDomain reads its URL later, after the domain list request returns.
     */
    private Notification mNotif;
    private View mMenuButton;
    private TextView mTxtUsername;
    /**
     * Row that is drawn highlighted; it must stay in sync with the isSelected flag of the matching
     * SideMenuItem and must be a valid index into mMenuItemsList whenever toggleMenuItemIfSelected
     * is called with it.
     */
    private Integer mSelectedRowIndex;
    private Fragment mCurrentFragment;
    private SideMenuListAdapter mMenuItemsAdapter;
    private DrawerLayout mDrawer;
    public List<SideMenuItem> mMenuItemsList;
    private ListView mMenuItemsListView;
    /**
     * Handle returned when this activity registers with Foreground in onCreate; onDestroy unbinds
     * it.
     */
    private Foreground.Binding _mForegroundListenerBinding;
    /**
     * Built in setupPushNotifications, registered for three actions in onResume and removed in
     * onPause, so broadcasts are only processed while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "test onActivityResult");

        // Only the location settings prompt is forwarded; its result code tells the location
        // manager whether the user turned location services on.
        if (requestCode == CustomLocationManager.REQUEST_CHECK_SETTINGS)
        {
            locationManager.handleUserResponseFromLocationServicesPrompt(resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "test onCreate");
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();
        // The application context is handed to AppManager before getSharedInstance and every other
        // AppManager call in this method.
        AppManager.setAppContext(appContext);

        AppManager appManager = AppManager.getSharedInstance();

        AppManager.setAppStatusBarColor(this);
        AppManager.setMainActivityContext(this);
        AppManager.getDeviceScreenTimeout(this);

        // Registered this early so the listener exists even when a test flag below ends onCreate;
        // onDestroy unbinds it unconditionally.
        addForegroundListener();
        AppManager.initGoogleAnalytics();

        if (AppManager.isInternalAppTarget())
        {
            HTTPSTrustManager.allowAllSSL();
        }

        boolean hasUserRespondedForGoogleAnalyticsPermission = AppManager.getHasUserRespondedForGoogleAnalyticsPermission();

        // The prompt keeps appearing on each launch until the user presses either button, since
        // both buttons set the responded flag.
        if (hasUserRespondedForGoogleAnalyticsPermission == false)
        {
            promptUserForGoogleAnalyticsPermission();
        }

        if (mTestChooseLocationPage == true)
        {
            startActivity(new Intent(this, ChooseLocationActivity.class));
            return;
        }
        else if (mTestAddPhotoPage == true)
        {
            startActivity(new Intent(this, AddPhotoActivity.class));
            return;
        }
        else if (mTestMemberCardPage == true)
        {
            startActivity(new Intent(this, MemberCardActivity.class));
            return;
        }

        // Every findViewById below depends on this layout, so this must stay ahead of them.
        setContentView(R.layout.main);

        // Setting the register flag first lets registerPushNotificationTokenInCHO, which returns
        // early when shouldRegisterNotificationOnServer is false, actually post a changed token
        // during setupPushNotifications.
        appManager.setRegisterNotificationOnServer(true);
        this.setupPushNotifications();

        // Created empty here; the POS path or the menu response fills it, and later click handlers
        // and highlight methods index into it.
        mMenuItemsList = new ArrayList<>();
        //Initialize variables
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuItemsListView = (ListView) findViewById(R.id.LeftMenuList);
        // Single-choice mode lets the list hold one checked row, matching the one highlighted
        // index kept in mSelectedRowIndex.
        mMenuItemsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mMenuItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                // Tapping any menu item will cause the drawer to close without delay
                mDrawer.closeDrawer(GravityCompat.START);

                // The menu action runs 500 ms after the drawer starts closing; position and view
                // are captured as finals for this delayed runnable.
                mDrawer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The row view's tag must hold its SideMenuItem; the cast fails for any
                        // row without one.
                        SideMenuItem menuItem = (SideMenuItem) view.getTag();
                        String function = menuItem.getFunction();
                        String menuItemValue = menuItem.getValue();
                        String menuItemText = menuItem.getText();

                        AppManager.sendGoogleAnalyticsEventTracking(AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + menuItemText, null, 0);

                        // Function values are compared lowercased and trimmed; only native,
                        // internal and external have branches, and any other value goes straight
                        // to the highlight code after the switch.
                        function = function.toLowerCase().trim();

                        switch (function)
                        {
                            case "native":
                                menuItemValue = menuItemValue.toLowerCase().trim();

                                // Menu text is mapped to an option number in two steps; for
                                // example a value of " Member Barcode" trims and lowercases to
                                // member barcode and gives 3. An unknown value keeps -1, matches
                                // no case, breaks out and falls through to highlighting the tapped
                                // row.
                                int opt = -1;
                                switch (menuItemValue)
                                {
                                    case "member barcode":
                                        opt = 3;
                                        break;
                                    case "settings":
                                        opt = 6;
                                        break;
                                    case "notifications":
                                        opt = 5;
                                        break;
                                    case "notification":
                                        opt = 4;
                                        break;
                                    case "login":
                                        opt = 0;
                                        break;
                                    case "logout":
                                        opt = 1;
                                        break;
                                    case "report a problem":
                                        opt = 2;
                                        break;
                                }

                                switch (opt)
                                {
                                    // Setting the flag again lets the token be registered with the
                                    // server once the login page signs the user in.
                                    case 0:
                                        // Login
                                        AppManager.setRegisterNotificationOnServer(true);
                                        String loginURL = AppManager.getMobileLoginURL();
                                        mBrowserView.loadURL(loginURL);
                                        break;
                                    case 1:
                                        // Logout
                                        logoutUser();
                                        AppManager.setRegisterNotificationOnServer(true);

                                        if (AppManager.isClubHouseOnlineAppTarget())
                                        {
                                            displayLoginPage();
                                        }
                                        else
                                        {
                                            fetchDataFromServer(); // And refresh side menu
                                            String startPageURL = AppManager.getStartPage();
                                            mBrowserView.loadURL(startPageURL);
                                        }

                                        break;
                                    case 2:
                                        // Report a problem
                                        Intent chooseLocationIntent = new Intent(MainActivity.this, ChooseLocationActivity.class);
                                        startActivity(chooseLocationIntent);

                                        toggleMenuItemIfSelected(false, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                                        toggleMenuItemIfSelected(true, mSelectedRowIndex); // need to clear out the selected menu item on the side menu
                                        return;
                                    case 3:
                                        // Member barcode
                                        Intent memberCardIntent = new Intent(MainActivity.this, MemberCardActivity.class);
                                        startActivity(memberCardIntent);

                                        toggleMenuItemIfSelected(false, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                                        toggleMenuItemIfSelected(true, mSelectedRowIndex); // need to clear out the selected menu item on the side menu
                                        return;
                                    case 4:
                                    case 5:
                                        // Notification(s)
                                        Intent notificationsIntent = new Intent(MainActivity.this, NotificationsActivity.class);
                                        startActivity(notificationsIntent);

                                        toggleMenuItemIfSelected(false, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                                        toggleMenuItemIfSelected(true, mSelectedRowIndex); // need to clear out the selected menu item on the side menu
                                        return;
                                    case 6:

                                        // Settings only opens on the POS target; on other targets
                                        // the tap returns without any highlight change, since the
                                        // tapped row was never marked.
                                        if (AppManager.isPOSonBrowserAppTarget() == false)
                                        {
                                            return;
                                        }

                                        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                        startActivity(settingsIntent);

                                        toggleMenuItemIfSelected(false, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, position);
                                        AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                                        toggleMenuItemIfSelected(true, mSelectedRowIndex); // need to clear out the selected menu item on the side menu
                                        return;
                                }

                                break;
                            case "internal":
                                // Internal items load into the shared fragment and then fall
                                // through to the highlight code below.
                                mBrowserView.loadURL(menuItemValue);
                                break;
                            case "external":

                                // External items open in another app through ACTION_VIEW and, like
                                // the native screens, keep the highlight on the page still shown
                                // in the fragment.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItemValue));
                                MainActivity.this.startActivity(browserIntent);

                                toggleMenuItemIfSelected(false, position);
                                AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, position);
                                AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                                toggleMenuItemIfSelected(true, mSelectedRowIndex); // need to clear out the selected menu item on the side menu
                                return;
                        }

                        // We only animate when highlighting internal navigation menu items
                        toggleMenuItemIfSelected(true, position);

                        // mSelectedRowIndex is an Integer compared with the int position by value.
                        // For example, with row 0 highlighted, tapping internal row 3 marks row 3,
                        // redraws and unmarks row 0, then stores 3; tapping row 3 again leaves the
                        // index unchanged.
                        if (mSelectedRowIndex != position)
                        {
                            AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex);

                            // Set the post position unlighted and reset the current index to register ref to new selected item
                            toggleMenuItemIfSelected(false, mSelectedRowIndex);
                            mSelectedRowIndex = position;
                        }
                    }
                }, 500);
            }
        });

        mMenuButton = findViewById(R.id.HeaderHamburger);
        mMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the drawer; in QA screenshot mode it also closes itself after 6000 ms so
                // the next screenshot shows the page.
                mDrawer.openDrawer(GravityCompat.START);

                if (AppManager.shouldGenerateQAScreenshots())
                {
                    mDrawer.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDrawer.closeDrawer(GravityCompat.START);
                        }
                    }, 6000);
                }
            }
        });

        // Prevent others from using this feature
        if (AppManager.shouldGenerateQAScreenshots())
        {
            ImageView imgHeaderLogo = (ImageView) findViewById(R.id.HeaderLogo);
            imgHeaderLogo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The flags below are part of an automation procedure for autonavigating through the menu items
                    // which will be used to support in photo screengrabs

                    // If this boolean flag is true, it means we are scrolling the page to bottom for last interaction
                    // as well as an indicator to set flag to false so that we can go back to menu navigation mode
                    if (mAutomation_scrollWebviewPageToBottom == true)
                    {
                        mAutomation_scrollWebviewPageToBottom = false;

                        // Executing this javascript line will only work if there is a div tag that has a data-role of page (ex. <div data-role="page">)
                        String javascript = "jQuery(function(){jQuery('html, body').animate({scrollTop: 10000}, 'slow');jQuery('[data-role=\"page\"]').animate({scrollTop:10000   }, 'slow');});";
                        mBrowserView.loadJavascript(javascript);

                        return;
                    }

                    // If we are at the last index from our menu items, we stop executing this feature
                    if (mAutomation_menuItemIndex >= mMenuItemsList.size()) return;

                    SideMenuItem menuItem = mMenuItemsList.get(mAutomation_menuItemIndex);
                    String menuItemValue = menuItem.getValue().toLowerCase().trim();
                    String function = menuItem.getFunction().toLowerCase().trim();

                    switch (function)
                    {
                        case "native":

                            // Only login is given an action; member barcode and report a problem
                            // get values with no case, so those items advance the index without
                            // navigating or setting the scroll flag.
                            int value = -1;
                            switch (menuItemValue)
                            {
                                case "member barcode":
                                    value = 2;
                                    break;
                                case "login":
                                    value = 0;
                                    break;
                                case "report a problem":
                                    value = 1;
                                    break;
                            }

                            switch (value)
                            {
                                case 0:
                                    // We need to scroll the page to bottom later on so set this flag to true
                                    mAutomation_scrollWebviewPageToBottom = true;

                                    // Login
                                    String loginURL = AppManager.getMobileLoginURL();
                                    mBrowserView.loadURL(loginURL);
                                    break;
                            }

                            break;
                        case "internal":
                            // We need to scroll the page to bottom later on so set this flag to true
                            mAutomation_scrollWebviewPageToBottom = true;

                            // The raw value is used here rather than the lowercased copy, so the
                            // URL keeps its original case.
                            String internalWebviewURL = menuItem.getValue();
                            mBrowserView.loadURL(internalWebviewURL);
                            break;
                        case "external":
                            // Don't need to perform any action when external menu item is encountered during navigation

                            // We need to scroll the page to bottom later on so set this flag to true
                            mAutomation_scrollWebviewPageToBottom = true;
                            break;
                    }

                    // Advances on every navigating tap, including native items with no action, so
                    // each item is visited once.
                    mAutomation_menuItemIndex++;
                }
            });
        }

        // mSelectedRowIndex is set to 0 before the fragment is added, and the persistent cookie
        // store is rebuilt from the stored auth value before any page loads.
        initVariables();
        setupPersistentCookieStore();
        setupFragments();

        // The POS target runs fullscreen with the header hidden, builds its fixed menu locally and
        // prepares the error view that onResume shows while settings are missing; it never
        // requests menu data from the server.
        if (AppManager.isPOSonBrowserAppTarget())
        {
            // Set browser fragment as fullscreen without notification bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Hide the header wrapper
            FrameLayout headerFrameLayout = (FrameLayout) findViewById(R.id.HeaderFrameLayout);
            headerFrameLayout.setVisibility(View.GONE);

            generatePOSMenuItems();
            reloadSideMenuHeaderView();
            reloadSideMenuList();

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ContentFrameLayout);
            super.setupViewForPageNotFoundError(linearLayout);
        }
        else
        {
            // A ClubHouseOnline user who is not logged in gets the login screen started on top of
            // this one; the rest of setup still runs underneath.
            if (AppManager.isClubHouseOnlineAppTarget())
            {
                boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();

                // Login to the chas if not logged in yet
                if (isUserLoggedIn == false)
                {
                    displayLoginPage();
                }
            }

            if (mImplementLocationManager)
            {
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                // The permission request is asynchronous, so setupLocationManager runs before the
                // user answers and the grant callback then starts updates on the manager set up
                // here.
                requestPermissions(new String[]{permission}, REQUEST_CODE_UPDATE_LOCATION_PERMISSION);
                // On the startUpdatingLocation, begin tracking new location info

                setupLocationManager();
            }

            // Start the background task to fetch Google Analytics 3 seconds later
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fetchGoogleAnalyticsTrackingCodes();
                }
            }, 3000);
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only a second press reaches the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "test onDestroy");
        // Unbinds the Foreground listener added in onCreate, which always ran because it precedes
        // the test-flag returns.
        removeForegroundListener();
        AppManager.resetScreenStatusAndTimeout(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG, "test onNewIntent");

        // Handles a notification intent delivered to this already-running activity; only the
        // choshowmessage action is acted on.
        if (intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();

            if (action.equals("choshowmessage"))
            {
                this.handleIntent_CHOShowMessage(intent);
            }
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "test onPause");

        // Unregister Push Notification Intent-Filter filter
        // stop receiving GCM Push notification when in background
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "test onPostCreate");
        // Handles the intent that launched the activity, such as a tapped notification that
        // started the app, once creation has finished.
        Intent gcmIntent = getIntent();

        if (gcmIntent != null && gcmIntent.getAction() != null)
        {
            String action = gcmIntent.getAction();

            if (action.equals("choshowmessage"))
            {
                this.handleIntent_CHOShowMessage(gcmIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // This function is invoked when the activity needs to request a list of permissions
        // The request to ask the user to turn on a global permission parameter (such as location services)
        // is not in the scope of this function. Refer to other internal functions for handling that

        switch (requestCode)
        {
            case REQUEST_CODE_UPDATE_LOCATION_PERMISSION:

                // An empty grantResults array, as given when the request is interrupted, is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Start tracking Location updates here (allow location to be set now)
                    locationManager.startUpdatingLocation();
                }

                break;

            case REQUEST_CHECK_LOCATION_ACCESS_PERMISSION:

                // No need to prompt again next time the activity transitions from the (background to the foreground)
                AppManager.setHasUserRespondedForActivityTrackingPermission_Location(true);

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Prompt the user in case location services has been previously turned off
                    promptUserForLocationServicesPermission();
                }
                else
                {
                    String message = "Since location access has not been granted, this app will not be able to use your current location to determine where you are when coming in contact with proximity beacons. However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                    new AlertDialog.Builder(this)
                            .setTitle("Functionality Limited")
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", null)
                            .show();
                }

                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resuming is where each target refreshes its content; the push receiver is registered at
        // the end for every target.
        Log.d(TAG, "test onResume");

        if (AppManager.isPOSonBrowserAppTarget())
        {
            boolean isAppSuspended = AppManager.getJCM_POSonBrowser_isAppSuspendedStatus();

            // A suspended POS app loads the stored POS URL once and clears the flag, so the next
            // resume goes through the normal reload check.
            if (isAppSuspended)
            {
                String appSuspendURL = AppManager.getJCM_POSonBrowser_Url();
                mBrowserView.loadURL(appSuspendURL);
                AppManager.setJCM_POSonBrowser_isAppSuspendedStatus(false);
            }
            else
            {
                boolean hasReloaded = this.reloadPOSWebViewURL();

                // Display page error message view when settings are not yet configured
                String baseURL = AppManager.getJCM_POSonBrowser_BaseUrl();
                String terminalID = AppManager.getJCM_POSonBrowser_TerminalID();

                // Empty base URL or terminal ID shows the error view; it is removed only when the
                // URL actually changed and was reloaded. For example, with both settings filled
                // and an unchanged URL, whichever view is showing stays.
                if (baseURL.isEmpty() || terminalID.isEmpty())
                {
                    this.displayViewForPageNotFoundError();
                }
                else if (hasReloaded == true)
                {
                    this.removeDisplayedViewForPageNotFoundError();
                }
            }
        }
        else if (AppManager.isClubHouseOnlineAppTarget())
        {
            // A ClubHouseOnline user who is logged out is not refreshed here, since onCreate has
            // already sent them to the login screen.
            boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();

            if (isUserLoggedIn)
            {
                // Resume from background scenario when user is logged in
                this.fetchDataFromServer();
            }
        }
        else
        {
            this.fetchDataFromServer();
        }

        // Register additional Push Notification Intent-Filter filter
        // to allow this app to receive and to process GCM Push Notification if this app is active
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("choshowmessage"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.w(TAG, "test onStart");
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        Log.w(TAG, "test onStop");

        // locationManager is only assigned when this flag is true, so the guard keeps this call
        // tied to that setup.
        if (mImplementLocationManager)
        {
            locationManager.stopUpdatingLocation();
        }
    }

    @Override
    public void onBecameBackground()
    {
        // App has went to the background
        Log.d(TAG, "onBecameBackground");
    }

    @Override
    public void onBecameForeground()
    {
        Log.d(TAG, "onBecameForeground");
        // Called by the Foreground library each time the whole app returns to the foreground, not
        // on every activity resume.
        boolean isUserLoggedIn = AppManager.getIsUserLoggedInStatus();

        // We should only send out this event if user is logged in
        if ((AppManager.isClubHouseOnlineAppTarget()) && isUserLoggedIn == false)
        {
            return;
        }

        // Update the opt out flag (set to true when app is not allowed for privacy permission)
        // and resend the app open event
        AppManager.setUserOptOutForGoogleAnalytics(!AppManager.getIsAppAllowedForGoogleAnalytics());

        AppManager.sendGoogleAnalyticsEventTracking(AppManager.getDomain(), "Mobile App Opens", "App Opened", null, 0);
    }

    private void addForegroundListener()
    {
        _mForegroundListenerBinding = Foreground.get(getApplication()).addListener(this);
    }

    private void removeForegroundListener()
    {
        _mForegroundListenerBinding.unbind();
    }

    /**
     * Lazily creates the shared fragment with the start page from string resources as its first
     * URL; later calls ignore the context and return the same instance.
     */
    public static BrowserFragment getBrowserView(Context context)
    {
        if (mBrowserView == null)
        {
            Bundle args = new Bundle();
            String startPage = context.getResources().getString(R.string.StartPage);
            args.putString("webViewURLToLoad", startPage);

            mBrowserView = new BrowserFragment();
            mBrowserView.setArguments(args);
        }

        return mBrowserView;
    }

    @Override
    public void didEnterRegion(ProximityKitBeaconRegion proximityKitBeaconRegion)
    {

    }

    @Override
    public void didExitRegion(ProximityKitBeaconRegion proximityKitBeaconRegion)
    {

    }

    @Override
    public void didEnterGeofence(ProximityKitGeofenceRegion proximityKitGeofenceRegion)
    {

    }

    @Override
    public void didExitGeofence(ProximityKitGeofenceRegion proximityKitGeofenceRegion)
    {

    }

    @Override
    public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion proximityKitBeaconRegion)
    {

    }

    @Override
    public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion proximityKitGeofenceRegion)
    {

    }

    /**
     * Keeps a tick count per beacon in AppManager.beaconsRanged: a beacon that is not in the map
     * triggers one check-in sequence and is stored with 1, and it leaves the map only after enough
     * consecutive empty rangings, so a beacon that stays in range does not check in again.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> collection, ProximityKitBeaconRegion proximityKitBeaconRegion)
    {
        if (collection.size() == 0)
        {
            // The region's three ids form the same key format used for detected beacons; if the
            // region's ids differ from the beacon's, the lookup finds nothing and the method
            // returns.
            String deviceCode1 = proximityKitBeaconRegion.getId1().toString();
            String deviceCode2 = proximityKitBeaconRegion.getId2().toString();
            String deviceCode3 = proximityKitBeaconRegion.getId3().toString();

            // Did not detect any beacon
            String beaconKey = deviceCode1 + "_" + deviceCode2 + "_" + deviceCode3;
            AppManager appManager = AppManager.getSharedInstance();
            Map<String, Object> beaconsRanged = appManager.beaconsRanged;
            Integer tickTimes = beaconsRanged.get(beaconKey) == null ? 0 : (Integer) beaconsRanged.get(beaconKey);

            // A count of 0 means the beacon is not tracked, so an empty ranging has nothing to
            // age.
            if (tickTimes == 0) return;

            boolean allowCheckInWhenAppPaused = AppManager.getAllowCheckInWhenAppPaused();

            tickTimes++;

            // With check-in allowed while paused, one empty ranging removes the beacon (1 to 2);
            // otherwise it takes five empty rangings in a row (1 to 6). Any detection in between
            // resets the count to 1.
            if ((allowCheckInWhenAppPaused == true && tickTimes >= 2) || tickTimes >= 6)
            {
                // Purge this beaconKey and tickTimes from beaconsRanged map
                beaconsRanged.remove(beaconKey);
            }
            else
            {
                beaconsRanged.put(beaconKey, tickTimes);
            }

            return;
        }

        // Detected a beacon
        AppManager appManager = AppManager.getSharedInstance();
        Map<String, Object> beaconsRanged = appManager.beaconsRanged;
        Iterator<ProximityKitBeacon> iterator = collection.iterator();
        // Only the first beacon in the collection is used; any others in the same ranging pass are
        // ignored.
        ProximityKitBeacon proximityKitBeacon = iterator.next();

        // Get the beacon UUID
        String deviceCode1 = proximityKitBeacon.getId1().toString();
        String deviceCode2 = proximityKitBeacon.getId2().toString();
        String deviceCode3 = proximityKitBeacon.getId3().toString();
        String beaconKey = deviceCode1 + "_" + deviceCode2 + "_" + deviceCode3;

        // Get the device code by accessing the beacon meta-data alias attribute
        Map<String, ?> beaconAttrs = proximityKitBeacon.getAttributes();
        // The alias attribute is the device code sent in the check-in; it can be null, which the
        // check-in method turns into an empty code and then stops.
        String deviceCode = (String) beaconAttrs.get("alias");
        final String beaconRanged_Alias = deviceCode; // we need this to be declared as a finalized variable for access from inside inner class

        Integer tickTimes = beaconsRanged.get(beaconKey) == null ? 0 : (Integer) beaconsRanged.get(beaconKey);

        // Only a beacon absent from the map starts the sequence; storing 1 right away keeps the
        // next rangings from starting it again.
        if (tickTimes == 0)
        {
            Integer newTickTimes = tickTimes + 1;

            beaconsRanged.put(beaconKey, newTickTimes);

            // We want to turn on the screen before we proceed with API actions
            // After performing API actions, we want to turn off the screen afterward
            AppManager.turnDeviceScreenOn();

            // Handlers created inside runOnUiThread bind to the main looper. The 0, 3000 and 6000
            // ms delays space out token, beacon list and check-in, but nothing waits on a
            // response: a step that runs before the data it needs has been stored returns without
            // sending its request.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            beacon_GetAuthenticationToken();
                        }
                    }, 0);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            beacon_GetAllBeacons();
                        }
                    }, 3000);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            beacon_CheckInEncoreActivityTracking(beaconRanged_Alias);
                        }
                    }, 6000);
                }
            });
        }
        else
        {
            // A beacon already in the map is set back to 1, restarting the empty-ranging countdown
            // without a new check-in.
            Integer newTickTimes = 1;

            beaconsRanged.put(beaconKey, newTickTimes);
        }
    }

    @Override
    public void networkActionSuccess(String response, String identifier)
    {
        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + identifier + "|");

        // The authentication token response carries an access token
        if (!"GetAuthenticationToken".equals(identifier))
        {
            Log.d(TAG, "networkActionSuccess onSuccess responseString:" + response + "|");
        }

        // Dispatch is by the identifier of each NetworkAction; identifiers with no case are
        // ignored.
        switch (identifier)
        {
            case "RegisterPushNotification":
                // Do nothing
                break;

            case "UnRegisterPushNotification":
                // Do nothing
                break;

            case "GetCompanySetting":

                try
                {
                    JSONObject            responseObject = new JSONObject(response);
                    // optInt and optString give 0 and an empty string for missing fields, so a
                    // response without them still overwrites the stored company values.
                    Integer   companyId     = responseObject.optInt("companyId");
                    String companyCode    = responseObject.optString("companyCode");

                    AppManager.setCompanyID(companyId);
                    AppManager.setCompanyCode(companyCode);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;

            case "GetAuthenticationToken":

                try
                {
                    JSONObject responseObject = new JSONObject(response);
                    String     jsonAccessToken = responseObject.optString("access_token");
                    // Stored on the shared AppManager instance, where beacon_GetAllBeacons and
                    // beacon_CheckInEncoreActivityTracking read it.
                    AppManager.getSharedInstance().beacon_APIAccessToken = jsonAccessToken;

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;

            case "GetAllBeacons":

                try
                {
                    JSONArray jsonArray = new JSONArray(response);
                    // Replaces the whole stored list; the check-in step searches this array for
                    // the beacon's code.
                    AppManager.getSharedInstance().beaconsFromAPI = jsonArray;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;

            case "CheckInEncoreActivityTracking":
                // Turns off the screen that the ranging callback turned on before starting the
                // beacon requests.
                AppManager.turnDeviceScreenOff(this);
                break;

            case "GetMobileMenuItems":

                boolean   didUserLoginStatusChanged = AppManager.getDidUserLoginStatusChanged();
                boolean isUserLoggedIn               = AppManager.getIsUserLoggedInStatus();
                boolean                   isAutomationMode          = AppManager.shouldGenerateQAScreenshots();

                // In automation mode a login change restarts the logo-tap walk from the first item
                // of the new menu.
                if (isAutomationMode && didUserLoginStatusChanged)
                {
                    mAutomation_menuItemIndex = 0;
                }

                // Clearing the flag limits this block to the first menu response after a login:
                // the domain list is requested without a request code, so its response only stores
                // the list, and the analytics codes are fetched.
                if (didUserLoginStatusChanged && isUserLoggedIn)
                {
                    AppManager.setDidUserLoginStatusChanged(false);

                    // Fetch the list of whitelisted domain URLs that can be shown in webview
                    String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
                    String methodKey = "ASPXFORMSAUTH";

                    Map<String, Object> params = new HashMap<>();
                    params.put(methodKey, aspxFormsAuthValue);

                    NetworkAction.GetDomainList networkAction = new NetworkAction.GetDomainList(params);
                    networkAction.startRequest(this);

                    fetchGoogleAnalyticsTrackingCodes();
                }

                // Company settings are requested on every menu response while logged in, so the
                // company code used by check-ins stays current.
                if (isUserLoggedIn)
                {
                    getCompanySettings();
                }

                String jsonString  = "";
                InputStream inputStream = null;

                try
                {
                    // This is not the result of json formatted response from server
                    inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                StringXMLParser stringXMLParser = new StringXMLParser();

                try
                {
                    jsonString  = stringXMLParser.parse(inputStream);
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                // If XML parsing failed, jsonString is still empty, the JSONObject constructor
                // below throws, and the old menu list is kept while the side menu is still
                // reloaded after the catch.
                Log.d(TAG, "jsonString:" + jsonString  + "|");

                try
                {
                    JSONObject responseObject = new JSONObject(jsonString);
                    Integer   userId             = responseObject.optInt("userid");
                    String userMemberNumber = responseObject.optString("membernumber");
                    String username         = responseObject.optString("username");

                    Log.d(TAG, "username:" + username + "|");
                    Log.d(TAG, "userMemberNumber:" + userMemberNumber + "|");
                    Log.d(TAG, "userId:" + userId.toString() + "|");

                    // Cleared after the user fields are read but before menuItems is fetched; a
                    // response without menuItems therefore leaves the list empty, which the
                    // ClubHouseOnline check below reports as the app being unavailable.
                    mMenuItemsList.clear(); // remove all existing menu items from previous list

                    // Get the menu items array
                    JSONArray arrayMenuItems = responseObject.getJSONArray("menuItems");
                    Integer    numOfMenuItems = arrayMenuItems.length();

                    for (int index = 0; index < numOfMenuItems; index++)
                    {
                        JSONObject menuItem    = arrayMenuItems.getJSONObject(index);
                        String icon          = menuItem.optString("Icon");
                        String text          = menuItem.optString("Text");
                        String value         = menuItem.optString("Value");
                        String  isExternalLinkString = menuItem.optString("IsExternalLink"); // this is in string format
                        boolean isExternalLinkBoolean = false;

                        // Only the exact string 1 marks an external link; values such as true or 0
                        // give false.
                        if (isExternalLinkString.isEmpty() == false && isExternalLinkString.equals("1"))
                        {
                            isExternalLinkBoolean = true;
                        }

                        Log.d(TAG, "icon:" + icon + "|");
                        Log.d(TAG, "text:" + text + "|");
                        Log.d(TAG, "value:" + value + "|");
                        Log.d(TAG, "isExternalLink:" + isExternalLinkBoolean + "|");

                        if (isAutomationMode)
                        {
                            // In automation mode items whose text is logout are dropped, so the
                            // logo-tap walk never reaches a logout item.
                            if (text.toLowerCase().trim().equals("logout")) continue;

                            mMenuItemsList.add(new SideMenuItem(icon, text, value, isExternalLinkBoolean));
                        }
                        else
                        {
                            mMenuItemsList.add(new SideMenuItem(icon, text, value, isExternalLinkBoolean));
                        }
                    }

                    AppManager.setUserID(userId);
                    AppManager.setUserMemberNumber(userMemberNumber);
                    AppManager.setUsername(username);

                    // Beacon configuration is applied only outside automation mode and only for a
                    // logged-in user; otherwise the stored values and the tracking state are left
                    // as they were.
                    if (isAutomationMode == false)
                    {
                        if (isUserLoggedIn)
                        {
                            JSONObject beaconObject = responseObject.optJSONObject("BackOffice_Mobile_Info");

                            // Sets the beacon activity tracking information that was returned from the API on this club
                            if (beaconObject != null)
                            {
                                AppManager.setIsActivityTrackingEnabled(true);
                                AppManager.setEncoreRestApiURL(beaconObject.optString("clubLocalAPI_URL"));
                                AppManager.setEncoreTenantKey(beaconObject.optString("tenantKey"));
                                AppManager.setProximityKitURL(beaconObject.optString("proximKitURL"));
                                AppManager.setProximityKitToken(beaconObject.optString("proximKitToken"));
                            }
                            else
                            {
                                // A response without BackOffice_Mobile_Info clears every beacon
                                // setting, so proximityKit_startSyncWithServer would find an empty
                                // URL and not start.
                                AppManager.setIsActivityTrackingEnabled(false);
                                AppManager.setEncoreRestApiURL("");
                                AppManager.setEncoreTenantKey("");
                                AppManager.setProximityKitURL("");
                                AppManager.setProximityKitToken("");
                            }

                            if (AppManager.getIsActivityTrackingEnabled())
                            {
                                this.startActivityTracking();
                            }
                            else
                            {
                                this.stopActivityTracking();
                            }
                        }
                    }

                    // Ensure that we have loaded the notification list from the server
                    AppManager appManager = AppManager.getSharedInstance();
                    appManager.loadNotificationList();

                    // The list was rebuilt, so the highlight goes back to the first row.
                    mSelectedRowIndex = 0;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // In here, it's the desired time to update the sidemenu items
                if (AppManager.isClubHouseOnlineAppTarget())
                {
                    // Do menu items exist?
                    boolean hasMobileSetup = doesMobileContentExist();

                    if (hasMobileSetup)
                    {
                        reloadSideMenuHeaderView();
                        reloadSideMenuList();
                    }
                    else
                    {
                        new AlertDialog.Builder(this)
                            .setTitle(null)
                            .setMessage("The app is no longer available. Please contact your club.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    logoutUser(); // Perform this again just to ensure user has really logged out and to prevent AppManager getIsUserLoggedInStatus from reporting back true
                                    displayLoginPage();
                                }
                            })
                            .show();
                    }
                }
                else
                {
                    // Other targets always rebuild the header and list, even when the menu is
                    // empty.
                    reloadSideMenuHeaderView();
                    reloadSideMenuList();
                }

                break;
        }
    }

    @Override
    public void networkActionFailure(String response, String identifier, Throwable throwable)
    {
        Log.d(TAG, "networkActionFailure onFailure identifier:" + identifier + "|");
        Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");

        switch (identifier)
        {
            case "RegisterPushNotification":
                // Do nothing
                break;

            case "UnRegisterPushNotification":
                // Do nothing
                break;

            case "GetAuthenticationToken":

                break;

            case "GetAllBeacons":

                break;

            case "CheckInEncoreActivityTracking":

                // The screen is turned off on a failed check-in as well, matching the success
                // path.
                AppManager.turnDeviceScreenOff(this);
                break;

            case "GetMobileMenuItems":
                break;
        }
    }

    /**
     * Overload for requests started with a request code; the code tells this activity why the
     * request was made.
     */
    @Override
    public void networkActionSuccess(String response, String identifier, int requestCode)
    {
        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + identifier + "|");
        Log.d(TAG, "networkActionSuccess onSuccess responseString:" + response + "|");

        switch (identifier)
        {
            case "GetDomainList":

                try
                {
                    // The domain list is stored only when it parses; on a parse error the
                    // previously stored list stays in use for the sub-domain check below.
                    JSONArray jsonArray = new JSONArray(response);
                    AppManager.setAppSubDomainList(jsonArray);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (requestCode == MainActivity.REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST)
                {
                    checkNotificationURLIfSubDomain();
                }

                break;

            case "GetCompanySetting":

                // Here the GetCompanySetting body is read for the analytics tracking codes rather
                // than the company ID and code.
                this.saveGoogleAnalyticsTrackingCodesFromAPIresponse(response);
                break;
        }
    }

    @Override
    public void networkActionFailure(String response, String identifier, Throwable throwable, int requestCode)
    {
        Log.d(TAG, "networkActionFailure onFailure identifier:" + identifier + "|");
        Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");

        switch (identifier)
        {
            case "GetDomainList":

                // On failure the notification URL is still checked, against whatever domain list
                // AppManager already holds.
                if (requestCode == MainActivity.REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST)
                {
                    checkNotificationURLIfSubDomain();
                }

                break;

            case "GetCompanySetting":

                // Do nothing
                break;
        }
    }

    @Override
    public void networkActionSuccess(String response)
    {

    }

    @Override
    public void networkActionFailure(String response, Throwable throwable)
    {

    }

    /**
     * Requests a bearer token with a password grant; the access_token field of the response is
     * stored in networkActionSuccess.
     */
    private void beacon_GetAuthenticationToken()
    {
        Map<String, Object> paramsToPost = new HashMap<>();
        paramsToPost.put("username", "YOUR_BEACON_API_USERNAME");
        paramsToPost.put("password", "YOUR_BEACON_API_PASSWORD");
        paramsToPost.put("grant_type", "password");

        NetworkAction.GetAuthenticationToken networkAction = new NetworkAction.GetAuthenticationToken(paramsToPost);
        networkAction.startRequest(this);
    }

    private void beacon_GetAllBeacons()
    {
        String beaconAuthToken = AppManager.getSharedInstance().beacon_APIAccessToken;

        // Returns without a request until a token is stored, so if the token response takes longer
        // than the 3000 ms delay, the beacon list keeps its previous contents.
        if (beaconAuthToken.isEmpty())
        {

            return;
        }

        String methodKey = "deviceType";
        String methodValue = "Beacon";

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put(methodKey, methodValue);

        // The token is sent as a bearer Authorization header; the check-in request builds the same
        // header.
        String encodedQueryAuthenticationHeaderValue = "bearer " + beaconAuthToken;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", encodedQueryAuthenticationHeaderValue);

        NetworkAction.GetAllBeacons networkAction = new NetworkAction.GetAllBeacons(queryParams, headers);
        networkAction.startRequest(this);
    }

    /**
     * Linear search of the server's beacon list, comparing each QuickAccessCode exactly, case
     * included. For example, the code AB12 matches a QuickAccessCode of AB12 but not ab12. A JSON
     * error on any item stops the search and returns false.
     */
    private boolean checkBeaconIfExistsFromEncoreWithDeviceCode(String beaconDeviceCode, JSONArray beaconsFromAPI)
    {
        try
        {
            Integer numItems = beaconsFromAPI.length();

            for (int x = 0; x < numItems; x++)
            {
                JSONObject currentItem     = beaconsFromAPI.getJSONObject(x);
                String quickAccessCode = currentItem.optString("QuickAccessCode");

                if (quickAccessCode.equals(beaconDeviceCode))
                {
                    return true;
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    private void beacon_CheckInEncoreActivityTracking(String beaconDeviceCode)
    {
        AppManager appMgr = AppManager.getSharedInstance();
        String beaconAuthToken = appMgr.beacon_APIAccessToken;

        // Token and beacon list must both be present; either one can still be missing when this
        // runs 6000 ms after detection.
        if (beaconAuthToken.isEmpty())
        {
            return;
        }

        JSONArray beaconsFromAPI = appMgr.beaconsFromAPI;

        if (beaconsFromAPI == null || beaconsFromAPI.length() == 0)
        {
            return;
        }

        // a beacon without an alias has an empty device code
        String beaconDeviceCodeFinal = beaconDeviceCode == null ? "" : beaconDeviceCode.toUpperCase();

        // The code was upper-cased above, so only entries whose QuickAccessCode is upper case can
        // match. An empty code can match an entry with no QuickAccessCode, since optString gives
        // an empty string, but the empty check below still stops it.
        boolean exists = this.checkBeaconIfExistsFromEncoreWithDeviceCode(beaconDeviceCodeFinal, beaconsFromAPI);

        // Device code does not exist even in Encore
        if (exists == false) return;

        String companyCode = AppManager.getCompanyCode();
        String userMemberCode = AppManager.getUserMemberNumber();

        // Value is invalid if even one of them has an empty string
        if (beaconDeviceCodeFinal.isEmpty() || companyCode.isEmpty() || userMemberCode.isEmpty()) return;

        String methodKey1 = "deviceCode";
        String methodKey2 = "companyCode";
        String methodKey3 = "memberCode";

        Map<String, Object> params = new HashMap<>();
        params.put(methodKey1, beaconDeviceCodeFinal);
        params.put(methodKey2, companyCode);
        params.put(methodKey3, userMemberCode);

        String encodedQueryAuthenticationHeaderValue = "bearer " + beaconAuthToken;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", encodedQueryAuthenticationHeaderValue);

        NetworkAction.CheckInEncoreActivityTracking networkAction = new NetworkAction.CheckInEncoreActivityTracking(params, headers);
        networkAction.startRequest(this);
    }

    private void checkNotificationURLIfSubDomain()
    {
        // Reads the URL from the notification stored when the dialog was shown; mNotif must still
        // hold that notification when the domain list response arrives.
        String notifURL = mNotif.getURL();
        boolean isSubDomain = AppManager.isWebViewURL_subDomain(notifURL, AppManager.getAppSubDomainList());

        if (isSubDomain)
        {
            try
            {
                // Pass the session cookies to the sub domain before loading it in the webview
                String host = new URL(notifURL).getHost();
                String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
                String deviceToken = AppManager.getDeviceToken();
                String deviceID = AppManager.getDeviceID();

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(host, ".ASPXFORMSAUTH=" + aspxFormsAuthValue);
                cookieManager.setCookie(host, "PushNotificationDeviceToken=\"" + deviceToken + "\"");
                cookieManager.setCookie(host, "DeviceID=\"" + deviceID + "\"");
                AppManager.loadCookies();

                mBrowserView.loadURL(notifURL);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Open URLs outside the club sub domains on an external browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notifURL)));
        }
    }

    public void displayLoginPage()
    {
        // Starts the login screen on top of this activity; this activity stays in the back stack.
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void didTapActionButton()
    {
        super.didTapActionButton();

        // On the POS target the base class action button also opens the settings screen.
        if (AppManager.isPOSonBrowserAppTarget())
        {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    private boolean doesMobileContentExist()
    {
        // A null or empty menu list counts as no mobile content.
        if (mMenuItemsList == null) return false;

        if (mMenuItemsList.size() > 0)
        {
            return true;
        }

        return false;
    }

    public void fetchDataFromServer()
    {
        // POS builds its menu locally, so it never requests menu data.
        if (AppManager.isPOSonBrowserAppTarget()) return; // Don't run this on POS

        // The web view cache is cleared before each menu fetch.
        mBrowserView.clearWebViewCache();

        // The getMobileMenuItems response loads the notification list as well as the menu items
        String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
        String methodKey = "ASPXFORMSAUTH";

        Map<String, Object> params = new HashMap<>();
        params.put(methodKey, aspxFormsAuthValue);

        NetworkAction.GetMobileMenuItems networkAction = new NetworkAction.GetMobileMenuItems(params);
        networkAction.startRequest(this);
    }

    private void getCompanySettings()
    {
        String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
        String methodKey     = "ASPXFORMSAUTH";

        Map<String, Object> params = new HashMap<>();
        params.put(methodKey, aspxFormsAuthValue);

        // The response arrives under the GetCompanySetting identifier, which both success
        // overloads handle.
        NetworkAction.GetCompanySettings networkAction = new NetworkAction.GetCompanySettings(params);
        networkAction.startRequest(this);
    }

    private void generatePOSMenuItems()
    {
        // Build the fixed side menu used by the POS target
        mMenuItemsList.clear();

        // The order matters: reloadPOSWebViewURL treats item 0 as the page shown, so Home must
        // stay first. The Settings item's value settings is what the native branch of the menu
        // click handler maps to the settings screen.
        String initialURL = AppManager.getStartPage();

        mMenuItemsList.add(new SideMenuItem("Home.png", "Home", initialURL, false));
        mMenuItemsList.add(new SideMenuItem("Page.png", "Settings", "settings", false));
        // POS has no signed-in user, so the user fields are reset and the menu header shows no
        // name.
        AppManager.setUserID(0);
        AppManager.setUserMemberNumber(null);
        AppManager.setUsername(null);
    }

    public void fetchGoogleAnalyticsTrackingCodes()
    {
        String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();

        // Sends nothing unless analytics is allowed and an auth value is stored, so it is harmless
        // to call before login.
        if (AppManager.getIsAppAllowedForGoogleAnalytics())
        {
            if (aspxFormsAuthValue != null && aspxFormsAuthValue.isEmpty() == false)
            {
                String methodKey = "ASPXFORMSAUTH";
                Map<String, Object> params = new HashMap<>();
                params.put(methodKey, aspxFormsAuthValue);

                NetworkAction.GetGoogleAnalyticsTrackingCodes networkAction = new NetworkAction.GetGoogleAnalyticsTrackingCodes(params);
                networkAction.startRequest(this);
            }
        }
    }

    private void handleIntent_CHOShowMessage(Intent intent)
    {
        Log.d(TAG, "handleIntent_CHOShowMessage");

        // An intent without extras holds no notification, so nothing is shown.
        if (intent == null) return;
        if (intent.getExtras() == null) return;

        // A notification intent was selected but we destroyed the app, then relaunched back into the app by
        // selecting the app icon (not the notification intent). In this case, we should not show the notification detail

        // User must be logged in to receive a push notification on tapping it, but supply a check here to ensure that
        Notification notification = new Notification(intent);
        Integer      userId                      = AppManager.getUserID();
        // The notification is shown only when the stored user ID is positive and equals the ID
        // carried by the notification. For example, after logout the stored ID is 0, so no dialog
        // appears.
        boolean hasUserLoggedIn           = userId.equals(notification.getUserID()) && userId > 0;

        if (hasUserLoggedIn)
        {
            processNotification(notification);
        }
    }

    private void handleIntent_ErrorOccured(Intent intent)
    {
        Log.d(TAG, "handleIntent_ErrorOccured");
    }

    private void handleIntent_GCMRegistrationError(Intent intent)
    {
        Log.d(TAG, "handleIntent_GCMRegistrationError");
    }

    private void handleIntent_GCMRegistrationSuccess(Intent intent)
    {
        Log.d(TAG, "handleIntent_GCMRegistrationSuccess");
        // Set the Device Token from the registration and send request
        // to register the device as a mobile device in the club house
        if (intent == null) return;

        // The token from the registration intent is stored first;
        // registerPushNotificationTokenInCHO then sends it only if its own conditions hold.
        String token = intent.getStringExtra("token");
        AppManager.setDeviceToken(token);

        this.registerPushNotificationTokenInCHO();
    }

    public void handleNotification_ContentOnly(final Notification notif, final Context context)
    {
        // Assigned before the null check, so a null notification also clears the stored one.
        mNotif = notif;

        if (notif == null) return;

        String notifTitle = notif.getTitle();
        String notifMessage = notif.getText(); // Show this as an alert view
        int dialogPositiveButtonText = android.R.string.ok;
        boolean isDialogCancellable = true;

        // Always check for a non-empty notification message first before doing this
        if (notifMessage == null || notifMessage.isEmpty()) return;

        if (notifTitle == null || notifTitle.isEmpty())
        {
            // Set the title to "Club Notification"
            notifTitle = "Club Notification";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(notifTitle)
                .setMessage(notifMessage)
                .setCancelable(isDialogCancellable)
                .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        builder.show();
    }

    public void handleNotification_ContentWithURL(final Notification notif, final Context context)
    {
        mNotif = notif;

        if (notif == null) return;

        String notifTitle = notif.getTitle();
        String notifMessage = notif.getText(); // Show this as an alert view
        final String notifURL = notif.getURL(); // Access this URL when viewing notification in alert view
        String  dialogPositiveButtonText = notif.getActionButtonLabel();
        boolean isDialogCancellable = true;

        // A URL is required here, but the message may be empty; the button label falls back to
        // Access URL.
        if (notifURL == null || notifURL.isEmpty()) return;

        if (notifTitle == null || notifTitle.isEmpty())
        {
            // Set the title to "Club Notification"
            notifTitle = "Club Notification";
        }
        if (dialogPositiveButtonText == null || dialogPositiveButtonText.isEmpty()) dialogPositiveButtonText = "Access URL";

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(notifTitle)
                .setMessage(notifMessage)
                .setCancelable(isDialogCancellable)
                .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only URLs outside the internal domain need the sub-domain list; that
                        // request carries REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST, and the
                        // response ends in checkNotificationURLIfSubDomain, which loads the URL
                        // here or opens it in another app.
                        final boolean isClubDomain = AppManager.isWebViewURL_internalDomain(notifURL);

                        // Fetch the domain list first to check whether the URL is on a club sub domain
                        if (isClubDomain == false)
                        {
                            String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
                            String methodKey = "ASPXFORMSAUTH";

                            Map<String, Object> params = new HashMap<>();
                            params.put(methodKey, aspxFormsAuthValue);

                            NetworkAction.GetDomainList networkAction = new NetworkAction.GetDomainList(params, MainActivity.REQUEST_CODE_CHECK_NOTIFICATION_FOR_DOMAIN_LIST);
                            networkAction.startRequest(MainActivity.this);

                            return;
                        }

                        // Close the currently opened on Notifications screen if user tapped the Notification item from there
                        if (context instanceof NotificationsActivity)
                        {
                            ((NotificationsActivity) context).finish();
                        }

                        mBrowserView.loadURL(notifURL);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        builder.show();
    }

    public void handleNotification_PasswordReset(final Notification notification, final Context context)
    {
        mNotif = notification;

        if (notification == null) return;

        String notifTitle = notification.getTitle();
        String notifMessage = notification.getText(); // Show this as an alert view
        final String notifURL = notification.getURL(); // Access this URL when viewing notification in alert view
        int     dialogPositiveButtonText = android.R.string.ok;
        boolean isDialogCancellable = true;

        // Unlike the other notification dialogs, no fallback title is set here; a missing title
        // shows the dialog without one.
        if (notifURL == null || notifURL.isEmpty()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(notifTitle)
                .setMessage(notifMessage)
                .setCancelable(isDialogCancellable)
                .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBrowserView.loadURL(notifURL);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

        builder.show();
    }

    /**
     * Finds the first internal item whose lowercased value contains the page URL after AppManager
     * strips its prefixes, sends a navigation event and moves the highlight there; the function is
     * compared as stored, not lowercased as in the click handler.
     */
    public void highlightSideMenuItem(String url)
    {
        if (url == null || url.isEmpty()) return;
        if (mMenuItemsList.isEmpty()) return;

        String filteredURL = AppManager.removeWebViewURLprefixes(url.toLowerCase());
        // The index counts every item, internal or not, so it stays aligned with list positions.
        Integer index = 0;

        for(SideMenuItem menuItem : mMenuItemsList)
        {
            if (menuItem.getFunction().equals("internal"))
            {
                String  menuItemURL = menuItem.getValue().toLowerCase();
                boolean hasMatchedMenuItem = menuItemURL.contains(filteredURL);

                if (hasMatchedMenuItem)
                {
                    String actionName = menuItem.getText();
                    AppManager.sendGoogleAnalyticsEventTracking(AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + actionName, null, 0);

                    // This index here is the new selected menu item to update to lighted state
                    toggleMenuItemIfSelected(false, mSelectedRowIndex);
                    AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, mSelectedRowIndex); // remove the previously selected item if any

                    mSelectedRowIndex = index;
                    toggleMenuItemIfSelected(true, mSelectedRowIndex);
                    AppManager.updateListView(mMenuItemsListView, mMenuItemsAdapter, index);

                    return;
                }
            }

            index++;
        }
    }

    private void initVariables()
    {
        mSelectedRowIndex = 0;
    }

    /**
     * Returns true only after opening the matched external item's URL in another app; no match, an
     * empty URL or an empty menu returns false.
     */
    public boolean launchSideMenuItemOnExternalBrowser(String url)
    {
        if (url == null || url.isEmpty()) return false;
        if (mMenuItemsList.isEmpty()) return false;

        String filteredURL = AppManager.removeWebViewURLprefixes(url.toLowerCase());

        for(SideMenuItem menuItem : mMenuItemsList)
        {
            if (menuItem.getFunction().equals("external"))
            {
                String  menuItemURL = menuItem.getValue().toLowerCase();
                boolean hasMatchedMenuItem = menuItemURL.contains(filteredURL);

                if (hasMatchedMenuItem)
                {
                    String actionName = menuItem.getText();
                    AppManager.sendGoogleAnalyticsEventTracking(AppManager.getDomain(), "Mobile App Navigation Touches", "Tapped " + actionName, null, 0);

                    // The URL passed in is opened as given, not the menu item's value.
                    Intent intentWebView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this.startActivity(intentWebView);

                    return true;
                }
            }
        }

        return false;
    }

    public void loadInitialWebViewURL()
    {
        // Does nothing until getBrowserView has created the shared fragment.
        if (mBrowserView == null) return;

        String startPage = AppManager.getStartPage();
        mBrowserView.loadURL(startPage);
    }

    private void logoutUser()
    {
        // Set the default values in a user logout scenario
        AppManager.setCHOAuthenticationID("");
        AppManager appManager = AppManager.getSharedInstance();

        appManager.updateUserNotificationList(); // Run this first before resetting any property attribute to NULL or blank values
        AppManager.setUserID(0);
        AppManager.setUserMemberNumber(null);
        AppManager.setUsername(null);
        appManager.getNotificationList().clear();
        // stopActivityTracking is a no-op unless tracking is running; when it is, it also clears
        // the beacon data in AppManager.
        this.stopActivityTracking(); // Internally resets the beacon datasource properties as well

        if (AppManager.isClubHouseOnlineAppTarget())
        {
            AppManager.setSelectedClub(null);
        }

        // Set the forever cookie
        String domain = AppManager.getDomain();
        String deviceToken = AppManager.getDeviceToken();
        String deviceID = AppManager.getDeviceID();
        // Stored as 1 or 0 and sent as the AllowPushNotification cookie.
        Integer allowPushNotificationValue = 0;

        if (AppManager.isPushNotificationAllowed())
        {
            allowPushNotificationValue = 1;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // Every cookie is removed, then only the device token, device ID and push setting are set
        // again on the app domain, so the device stays known to the site after logout while the
        // session cookie is gone.
        cookieManager.removeAllCookies(null);
        cookieManager.setCookie(domain, "PushNotificationDeviceToken=\"" + deviceToken + "\"");
        cookieManager.setCookie(domain, "DeviceID=\"" + deviceID + "\"");
        cookieManager.setCookie(domain, "AllowPushNotification=\"" + allowPushNotificationValue.toString() + "\"");
        AppManager.loadCookies();
        AppManager.clearPersistentCookieStore();

        // Unregister push notification from the user session
        this.unregisterPushNotificationFromCHO();
    }

    private void saveGoogleAnalyticsTrackingCodesFromAPIresponse(String response)
    {
        // Empty responses are ignored; missing codes in a parsed response are stored as empty
        // strings.
        if (TextUtils.isEmpty(response)) return;

        try
        {
            JSONObject responseObject     = new JSONObject(response);
            String globalGACode     = responseObject.optString("globalGACode");
            String clubGACode = responseObject.optString("clubGACode");

            AppManager.setGoogleAnalyticsCode_CHO(globalGACode);
            AppManager.setGoogleAnalyticsCode_Club(clubGACode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void processNotification(Notification notification)
    {
        String type = notification.getType();

        // Notifications whose type is not alert, url or resetpassword show nothing.
        switch (type)
        {
            case "alert":
                handleNotification_ContentOnly(notification, this);
                break;
            case "url":
                handleNotification_ContentWithURL(notification, this);
                break;
            case "resetpassword":
                handleNotification_PasswordReset(notification, this);
                break;
        }
    }

    private void promptUserForGoogleAnalyticsPermission()
    {
        String  dialogTitle              = "Google Analytics";
        String  dialogMessage            = "The " + AppManager.getAppDisplayName() + " app would like to collect usage data. It allows your club to provide content better suited to the needs of its Members.";
        String  dialogPositiveButtonText = "Allow";
        String  dialogNegativeButtonText = "Don't Allow";
        // The dialog cannot be cancelled, so the user must choose; both buttons mark the question
        // answered and set the opt-out flag to the opposite of the stored permission.
        boolean isDialogCancellable      = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setCancelable(isDialogCancellable)
                .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppManager.setIsAppAllowedForGoogleAnalytics(true);
                        // Allowing also fetches the tracking codes right away instead of waiting
                        // for the next launch.
                        fetchGoogleAnalyticsTrackingCodes();

                        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);

                        // We'll update the opt out flag from here because this can be easily determined by
                        // the isAppAllowedForGoogleAnalytics flag here
                        AppManager.setUserOptOutForGoogleAnalytics(!AppManager.getIsAppAllowedForGoogleAnalytics());
                    }
                })
                .setNegativeButton(dialogNegativeButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppManager.setIsAppAllowedForGoogleAnalytics(false);

                        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);

                        // We'll update the opt out flag from here because this can be easily determined by
                        // the isAppAllowedForGoogleAnalytics flag here
                        AppManager.setUserOptOutForGoogleAnalytics(!AppManager.getIsAppAllowedForGoogleAnalytics());
                    }
                });

        builder.show();
    }

    private void promptUserForActivityTrackingPermission_Bluetooth()
    {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The dialog appears only when Bluetooth is off and the user has not answered before; OK
        // turns the adapter on directly through BluetoothAdapter.enable rather than opening a
        // system screen.
        boolean                isBluetoothEnabled   = mBluetoothAdapter.isEnabled();
        boolean                               hasPrompted        = AppManager.getHasUserRespondedForActivityTrackingPermission_Bluetooth();

        // Bluetooth is not enabled and we have not asked user if they'd like to enable it
        if (hasPrompted == false && isBluetoothEnabled == false)
        {
            // Display the global authorization window for just once to allow ScanManager to scan for surrounding beacons
            String  dialogTitle              = "Bluetooth Disabled";
            String   dialogMessage            = "Turn on Bluetooth to allow \"" + AppManager.getAppDisplayName() + "\" app to connect to proximity beacons at the club and allow for unattended check in";
            String   dialogPositiveButtonText = "OK";
            int     dialogNegativeButtonText = android.R.string.cancel;
            boolean isDialogCancellable      = false;

            if (mAlertBluetoothServicePermission == null)
            {
                mAlertBluetoothServicePermission = new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(isDialogCancellable)
                        .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No need to prompt again next time the activity transitions from the (background to the foreground)
                                AppManager.setHasUserRespondedForActivityTrackingPermission_Bluetooth(true);

                                mBluetoothAdapter.enable();
                            }
                        })
                        .setNegativeButton(dialogNegativeButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AppManager.setHasUserRespondedForActivityTrackingPermission_Bluetooth(true);
                            }
                        })
                        .show();
            }
        }
    }

    private void promptUserForActivityTrackingPermission_Location()
    {
        boolean hasPromptedForBeaconAccuracy = AppManager.getHasUserRespondedForActivityTrackingPermission_Location();

        // Have not prompted to authorize location access yet?
        if (hasPromptedForBeaconAccuracy == false)
        {
            // requestLocationAccessPermission returns false when the permission is already
            // granted, so only the location services check remains; on true, the permission
            // callback does that check after the user answers.
            boolean hasRequestedAccess = this.requestLocationAccessPermission();

            // Location access is already granted, so only check the location services
            if (hasRequestedAccess == false) this.promptUserForLocationServicesPermission();
        }
    }

    private void promptUserForActivityTrackingPermission_WriteSettings()
    {
        boolean hasPromptedForSystemSettingsChange = AppManager.getHasUserRespondedForActivityTrackingPermission_WriteSettings();
        boolean canWriteToSystemSettings = AppManager.canWriteToSystemSettings();

        // Shown only when the app cannot yet write system settings and the user has not answered;
        // Open Settings opens the system write-settings screen for this app's package.
        if (hasPromptedForSystemSettingsChange == false && canWriteToSystemSettings == false)
        {
            // Display the global authorization window for just once to allow the Activity Tracking feature to modify system settings
            String  dialogTitle              = "";
            String   dialogMessage            = "\"" + AppManager.getAppDisplayName() + "\" app needs to be able to modify system settings to enable Activity Tracking feature.";
            String   dialogPositiveButtonText = "Open Settings";
            int     dialogNegativeButtonText = android.R.string.cancel;
            boolean isDialogCancellable      = false;

            if (mAlertWriteSettingsPermission == null)
            {
                mAlertWriteSettingsPermission = new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(isDialogCancellable)
                        .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No need to prompt again next time the activity transitions from the (background to the foreground)
                                AppManager.setHasUserRespondedForActivityTrackingPermission_WriteSettings(true);

                                // Opening the Settings UI allows the user to manually give permissions to the app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                            }
                        })
                        .setNegativeButton(dialogNegativeButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AppManager.setHasUserRespondedForActivityTrackingPermission_WriteSettings(true);
                            }
                        })
                        .show();
            }
        }
    }

    private void promptUserForLocationServicesPermission()
    {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is off, the dialog offers the location source
        // settings screen.
        boolean         isLocationServiceAvailable   = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isLocationServiceAvailable == false)
        {
            // Display the access authorization window to allow ScanManager to scan for surrounding beacons
            // and lay out its proximity position (near or nearby)
            String dialogTitle              = "Location Services Disabled";
            String dialogMessage            = "Turn on Location Services to allow \"" + AppManager.getAppDisplayName() + "\" app use your current location to determine where you are when coming in contact with proximity beacons";
            String dialogPositiveButtonText = "Settings";
            int    dialogNegativeButtonText = android.R.string.cancel;
            boolean   isDialogCancellable      = false;

            if (mAlertLocationServicePermission == null)
            {
                mAlertLocationServicePermission = new AlertDialog.Builder(this)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(isDialogCancellable)
                        .setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No need to prompt again next time the activity transitions from the (background to the foreground)
                                AppManager.setHasUserRespondedForActivityTrackingPermission_Location(true);

                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(dialogNegativeButtonText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AppManager.setHasUserRespondedForActivityTrackingPermission_Location(true);
                            }
                        })
                        .show();
            }
        }
    }

    public void proximityKit_startSyncWithServer()
    {
        // An existing manager means sync already started, so a second call does nothing.
        if (mProximityManager != null) return;

        // Get the ProximityKit data from getMobileMenuItems response
        String proximityKit_URL          = AppManager.getProximityKitURL();
        String proximityKit_SecurityToken = AppManager.getProximityKitToken();

        // The URL and token come from the BackOffice_Mobile_Info block of the menu response; empty
        // values leave sync off.
        if(proximityKit_URL.isEmpty() || proximityKit_SecurityToken.isEmpty()) return;

        mProximityManager = ProximityManager.getInstance();
        // This activity is passed as the manager's listener, so ranging results arrive in
        // didRangeBeaconsInRegion.
        mProximityManager.init(AppManager.getAppContext(), this, proximityKit_URL, proximityKit_SecurityToken);
        mProximityManager.setProximityManagerInterface(this);
        mProximityManager.startManager();
    }

    public void proximityKit_stopSyncWithServer()
    {
        if (mProximityManager != null)
        {
            mProximityManager.stopManager();
            // Setting the field to null lets a later proximityKit_startSyncWithServer create and
            // start a new manager.
            mProximityManager = null;
        }
    }

    private void registerPushNotificationTokenInCHO()
    {
        String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();

        // Three conditions must hold before the token is posted: a stored auth value, push
        // allowed, and the register-on-server flag.
        if (aspxFormsAuthValue == null || aspxFormsAuthValue.isEmpty()) return;
        if (AppManager.isPushNotificationAllowed() == false) return;
        if (AppManager.shouldRegisterNotificationOnServer() == false) return;

        // Prepare parameters to post to the back office
        String deviceBrand = AppManager.getDeviceInfo();
        String deviceUID = AppManager.getDeviceID();
        String deviceToken = AppManager.getDeviceToken();
        String deviceSystemVersion = AppManager.getDeviceSystemVersion();
        // The platform is sent as the number 1 with the device's brand, ID, token and OS version.
        Integer platform = 1;

        Map<String, Object> paramsToPost = new HashMap<>();
        paramsToPost.put("token", deviceToken);
        paramsToPost.put("ASPXFORMSAUTH", aspxFormsAuthValue);
        paramsToPost.put("deviceUID", deviceUID);
        paramsToPost.put("platform", platform);
        paramsToPost.put("deviceInfo", deviceBrand);
        paramsToPost.put("OSVersion", deviceSystemVersion);

        NetworkAction.RegisterPushNotification networkAction = new NetworkAction.RegisterPushNotification(paramsToPost);
        networkAction.startRequest(this);
    }

    private boolean reloadPOSWebViewURL()
    {
        if (AppManager.isPOSonBrowserAppTarget() == false) return false;
        // Item 0 holds the URL currently shown on POS; an empty list means nothing to compare.
        if (mMenuItemsList.size() <= 0) return false;

        SideMenuItem menuItem = mMenuItemsList.get(0);
        String currentWebViewURL = menuItem.getValue();
        String newWebViewURL = AppManager.getJCM_POSonBrowser_Url();
        // For example, if item 0 holds the old URL and the stored POS URL has changed, the item
        // takes the new value, the fragment loads it and true is returned; an unchanged URL
        // returns false.
        boolean shouldReloadWebViewURL = currentWebViewURL.equals(newWebViewURL) == false;

        if (shouldReloadWebViewURL)
        {
            menuItem.setValue(newWebViewURL);

            mBrowserView.loadURL(AppManager.getJCM_POSonBrowser_Url());
        }

        return shouldReloadWebViewURL;
    }

    private void reloadSideMenuHeaderView()
    {
        String usernameDisplay = AppManager.getUsername();
        // The view is looked up again on each reload; a null username shows an empty header.
        mTxtUsername = (TextView) findViewById(R.id.LeftMenuUser);
        mTxtUsername.setText(usernameDisplay);

        try
        {
            // Any exception from the font lookup is caught so the header still shows the name.
            mTxtUsername.setTypeface(AppManager.getLeftMenuUserFont());
        }
        catch (Exception e)
        {
            // Keep the default typeface when the font cannot be loaded
        }
    }

    private void reloadSideMenuList()
    {
        // Refresh the ListView to reflect updated mobile side menu items
        mMenuItemsAdapter = new SideMenuListAdapter(this, R.layout.menu_item, mMenuItemsList);
        mMenuItemsListView.setAdapter(mMenuItemsAdapter);
    }

    private boolean requestLocationAccessPermission()
    {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // Returns true when a permission request was issued and the answer will arrive in
        // onRequestPermissionsResult, false when access is already granted.
        int    hasLocationAccessOvertheAppPermission = ContextCompat.checkSelfPermission(this, permission);

        // Expects returned PackageManager.PERMISSION_DENIED (-1) or PackageManager.PERMISSION_GRANTED (0)
        if (hasLocationAccessOvertheAppPermission != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{permission}, REQUEST_CHECK_LOCATION_ACCESS_PERMISSION);

            // If we reach here, clearly the location permission has not been granted over the app
            return true;
        }

        return false;
    }

    private void setupFragments()
    {
        LinearLayout mainLayout =(LinearLayout) findViewById(R.id.ContentFrameLayout);

        // mCurrentFragment and mBrowserView both refer to the shared fragment, which is added to
        // ContentFrameLayout.
        mCurrentFragment = getBrowserView(this);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(mainLayout.getId(), mBrowserView);
        ft.commit();
    }

    private void setupLocationManager()
    {
        locationManager = CustomLocationManager.getInstance();
        locationManager.setActivity(this);
    }

    private void setupPersistentCookieStore()
    {
        // Saves the ASPXFORMSAUTH value to the persistent cookie store so it is available after the app is relaunched

        AppManager.clearPersistentCookieStore();

        String aspxFormsAuthValue = AppManager.getCHOAuthenticationID();
        AppManager.addPersistentCookieStoreCookie(".ASPXFORMSAUTH", aspxFormsAuthValue);
    }

    public void setupPushNotifications()
    {
        Log.d(TAG, "setupPushNotifications");
        // POS returns before the receiver is built, so mRegistrationBroadcastReceiver stays unset
        // on that target.
        if (AppManager.isPOSonBrowserAppTarget()) return;

        String firebaseToken = AppManager.getFirebaseToken();
        String savedDeviceToken = AppManager.getDeviceToken();

        // The token is stored and posted only when the Firebase token differs from the saved one,
        // so an unchanged token is not registered again here.
        if (firebaseToken.equals(savedDeviceToken) == false)
        {
            AppManager.setDeviceToken(firebaseToken);
            registerPushNotificationTokenInCHO();
        }

        // Build Broadcast receiver
        mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "test onReceive - Broadcast Receiver");

                if (intent == null) return;

                if(intent.getAction() != null) {
                    switch (intent.getAction())
                    {
                        case "RegistrationSuccess":
                            handleIntent_GCMRegistrationSuccess(intent);
                            break;

                        case "RegistrationError":
                            handleIntent_GCMRegistrationError(intent);
                            break;

                        case "choshowmessage":
                            handleIntent_CHOShowMessage(intent);
                            break;

                        // Any other action goes to handleIntent_ErrorOccured, which only logs it.
                        default:
                            handleIntent_ErrorOccured(intent);
                            break;
                    }
                }
            }
        };

        //  Check whether the device has Google Play Service or not
        int checkGooglePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        // Need to check status of execute its process when status is SUCCESS
        if (checkGooglePlayServiceStatus != ConnectionResult.SUCCESS) {

            // Google Play Service is available but should be update to received push notification
            if (GooglePlayServicesUtil.isUserRecoverableError(checkGooglePlayServiceStatus)) {
                Log.d(TAG, "Google Play Service is not installed or enabled in this device");
                GooglePlayServicesUtil.showErrorNotification(checkGooglePlayServiceStatus, getApplicationContext());
            }

            // Device does not support for Google Play Service
            else {
                Log.d(TAG, "This device does not support for Google Play Service");
            }
        }
    }

    private void startActivityTracking()
    {
        // Runs once until stopActivityTracking clears the flag; the sync call itself also returns
        // when the beacon settings are empty.
        if (mProximityManager_isRunning == true) return;

        mProximityManager_isRunning = true;
        this.proximityKit_startSyncWithServer();

        // Display the alert dialog this step for just once to allow ScanManager to scan for surrounding beacons
        this.promptUserForActivityTrackingPermission_Location();

        // Display the alert dialog this step for just once to allow ScanManager to scan for surrounding beacons
        this.promptUserForActivityTrackingPermission_Bluetooth();

        // Display the alert dialog this step for just once to allow Activity Tracking feature to modify system settings
        this.promptUserForActivityTrackingPermission_WriteSettings();
    }

    private void stopActivityTracking()
    {
        // Clears the beacon state so a later start begins without old ticks, beacon list or token.
        if (mProximityManager_isRunning == false) return;

        mProximityManager_isRunning = false;
        this.proximityKit_stopSyncWithServer();

        // Reset the data source properties after stopping the ProximityKit sync process
        AppManager appManager = AppManager.getSharedInstance();
        appManager.beaconsRanged.clear();
        appManager.beaconsFromAPI = new JSONArray();
        appManager.beacon_APIAccessToken = "";
    }

    private void toggleMenuItemIfSelected(boolean isItemSelected, Integer index)
    {
        // The index must be within the list; a null index fails on unboxing and an out-of-range
        // one throws.
        SideMenuItem menuItem = mMenuItemsList.get(index);
        menuItem.setIsSelected(isItemSelected);
    }

    private void unregisterPushNotificationFromCHO()
    {
        String deviceToken = AppManager.getDeviceToken();

        // Only the device token is posted; the request does not depend on the auth value.
        Map<String, Object> paramsToPost = new HashMap<>();
        paramsToPost.put("token", deviceToken);

        NetworkAction.UnRegisterPushNotification networkAction = new NetworkAction.UnRegisterPushNotification(paramsToPost);
        networkAction.startRequest(this);
    }
}
