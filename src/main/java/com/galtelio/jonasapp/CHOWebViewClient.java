/*
 * Drives a WebView's page lifecycle and hands certain URLs to other apps or handlers instead of
 * loading them. onPageStarted shows progress and updates side-menu highlighting.
 * shouldOverrideUrlLoading routes payment, target-blank, side-menu, tel, sms and mailto links to
 * intents. onLoadResource turns calendar links into a prefilled calendar editor and PDF links into
 * a background download that is opened through a FileProvider, while onPageFinished updates
 * analytics, cookies, login state and push registration. State is shared both in this object (the
 * last finished URL, the start-page flag, the current WebView) and in AppManager flags such as the
 * did-tap and did-finish-loading statuses, which several callbacks set and clear in turn.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/*
 * WebViewClient
 * 
 * Handles various events for a WebView. For instance: the starting and 
 * completion of page loads, the download of a calendar event attachment,
 * the download of a pdf attachment.
 * 
 */
public class CHOWebViewClient extends WebViewClient implements NetworkActionInterface, FileDownloaderInterface {

    /* Instance variables declaration */
    private Activity _currentMainActivity;
    /**
     * The WebView found in the layout at construction; onPageFinished and shouldOverrideUrlLoading
     * replace it with the view they receive, and the PDF paths reload whatever page it currently
     * shows.
     */
    private WebView _webView;
    /**
     * Pull-to-refresh container around the WebView; onPageStarted reads its refreshing state to
     * decide whether to show the progress dialog, and onPageFinished switches the spinner off.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Hosts for which onReceivedSslError proceeds without asking; it starts from AppManager's list
     * and is written back to AppManager each time a host is added, so additions outlive this
     * client.
     */
    private List<String> _listTrustedHosts;
    /**
     * Set to each URL passed to shouldOverrideUrlLoading.
     */
    private String _redirectURL;
    /**
     * Lowercased URL of the most recent onPageFinished, empty until the first page finishes; the
     * highlighting and external-launch checks compare against it, and the offline Retry button
     * reloads it.
     */
    private String _lastURLstringLoaded;
    /**
     * True after a started URL contained the start page and cleared when a later started URL does
     * not, so only the page started right after the start page can trigger a highlight in the
     * non-start branch.
     */
    private boolean _isRedirectedToStartPage;

    /**
     * The activity must be a MainActivity, because later callbacks cast it to call its side-menu,
     * progress and data methods; the view must contain both the WebView and the refresh layout
     * ids.
     */
    public CHOWebViewClient(Activity currentMainActivity, View viewInContentLayoutForMainActivity) {
        super();
        _currentMainActivity = currentMainActivity;
        _listTrustedHosts = AppManager.getListTrustedHosts();
        _redirectURL = "";
        _lastURLstringLoaded = "";
        _isRedirectedToStartPage = false;

        // Both views are looked up once here; a missing id would leave null and fail at the
        // listener setup below.
        _webView = (WebView)viewInContentLayoutForMainActivity.findViewById(R.id.WebViewerInContentLayout);
        _swipeRefreshLayout = (SwipeRefreshLayout)viewInContentLayoutForMainActivity.findViewById(R.id.WebViewerSwipeRefreshLayout);
        // A pull gesture reloads the URL currently shown, which runs onPageStarted and
        // onPageFinished again; onPageStarted sees the layout refreshing and skips the progress
        // dialog, and onPageFinished stops the spinner.
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String webViewUrlString = _webView.getUrl();
                _webView.loadUrl(webViewUrlString);
            }
        });
    }

    /*
     * Disallow highlighting the side menu item when the App Start Page is loaded right after
     * the App Login Page or right after itself.
     */
    private boolean allowHighlightingSideMenuItem(String viewingURLstring) {
        // Returns false in only two cases, judged against the previous finished URL: the login
        // page followed by the start page, or the start page followed by itself. Comparisons are
        // whole-string and case-insensitive, since _lastURLstringLoaded is already lowercased and
        // both reference URLs are lowercased here; e.g. last = login URL and viewing = start URL
        // gives false, while any other previous page gives true. Because onPageStarted calls this
        // before onPageFinished updates _lastURLstringLoaded, the previous page is the one that
        // finished before this load began.
        String tempViewingURLstring = viewingURLstring.toLowerCase();
        String AppStartPagelowercase = AppManager.getStartPage().toLowerCase();
        String AppLoginPagelowercase = AppManager.getMobileLoginURL().toLowerCase();
        boolean ifViewingAppStartWithPreviousAppLogin = _lastURLstringLoaded.equals(AppLoginPagelowercase) && tempViewingURLstring.equals(AppStartPagelowercase);
        boolean ifViewingSameAppStartPageTwiceSequentially = _lastURLstringLoaded.equals(AppStartPagelowercase) && tempViewingURLstring.equals(AppStartPagelowercase);
        boolean shouldAllowHighlightingIfViewingAppStartWithPreviousAppLogin = false;

        if (ifViewingAppStartWithPreviousAppLogin || ifViewingSameAppStartPageTwiceSequentially) {
            shouldAllowHighlightingIfViewingAppStartWithPreviousAppLogin = false;
        }
        else {
            shouldAllowHighlightingIfViewingAppStartWithPreviousAppLogin = true;
        }

        return shouldAllowHighlightingIfViewingAppStartWithPreviousAppLogin;
    }

    private Calendar formatCalendarStringDate(String calendarStringDate) {
        // Parses an iCalendar date-time value, such as the text after DTSTART:, returning null for
        // null, empty or unparsable input so the caller can fall back to other times.
        Calendar calendarDate = null;
        if (calendarStringDate == null || calendarStringDate.isEmpty()) return calendarDate;

        // Drops the final character (the trailing UTC marker in values of the form
        // yyyyMMddTHHmmssZ) and turns the T into a space, so a 16-character value becomes the
        // 15-character yyyyMMdd HHmmss that the formatter expects.
        String calendarStringDateSplit = calendarStringDate.substring(0, calendarStringDate.length() - 1).replace("T", " ");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
        // The digits are read as UTC; the Calendar returned holds that instant whatever the device
        // zone is, so getTimeInMillis later yields the same epoch value on any device.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateValue;

        try {
            dateValue = sdf.parse(calendarStringDateSplit);
            calendarDate = Calendar.getInstance();
            calendarDate.setTime(dateValue);
        }
        catch (ParseException ParseEx) {
            ParseEx.printStackTrace();
            dateValue = null;
            calendarDate = null;
        }

        return calendarDate;
    }

    private String getValueFromCalendarString(String calendarString, String fieldKey) {
        // Returns the text after KEY: on the first line that contains the key anywhere, or an
        // empty string when either argument is null or empty or when no line matches; e.g. with
        // key LOCATION and a line LOCATION:Room 2, the result is Room 2.
        String calendarCorrespondingKeyValue = "";
        if (calendarString == null || calendarString.isEmpty()) return calendarCorrespondingKeyValue;

        if (fieldKey == null || fieldKey.isEmpty()) return calendarCorrespondingKeyValue;

        // Splits on CRLF when the body has any, otherwise on LF, so files with either line ending
        // yield one entry per line.
        String[] calendarStringArray = calendarString.contains("\r\n") ? calendarString.split("\\r\\n") : calendarString.split("\\n");
        int calendarStringArraySize = calendarStringArray.length;
        Integer index = -1; 
        for (int i=0; i<calendarStringArraySize; i++) {
            if (calendarStringArray[i].contains(fieldKey)) {
                index = i;
                break;
            }
        }

        // -1 means the loop found no line containing the key.
        if (index == -1) return calendarCorrespondingKeyValue;

        return calendarStringArray[index].replace(fieldKey+":", "");
    }

    /*
     * Highlight the side menu item if the viewing URL is at or subset of the App Start Page menu URL
     * and the side menu was tapped to display the current WebView.
     */
    private void highlightSideMenuItem(String viewingURLstring) {
        // Matching uses contains on the lowercased URL against the start page after
        // AppManager.removeWebViewURLprefixes, so any URL that includes that text, including
        // longer ones with query strings, counts as the start page.
        viewingURLstring = viewingURLstring.toLowerCase();
        String AppStartPageURL = AppManager.removeWebViewURLprefixes(AppManager.getStartPage().toLowerCase());

        if (viewingURLstring.contains(AppStartPageURL)) {
            // Set before the highlight check so that the next non-start URL knows it followed the
            // start page.
            _isRedirectedToStartPage = true;

            if (allowHighlightingSideMenuItem(viewingURLstring)) {
                // A highlight also needs the did-tap flag, which resetWebViewGlobalVariables
                // clears whenever a URL is handed to another app or a load error occurs.
                boolean isTappedOnSideMenuToDisplayCurrentWebView = AppManager.getDidTapOnWebViewStatus();
                if (isTappedOnSideMenuToDisplayCurrentWebView) {
                    ((MainActivity)_currentMainActivity).highlightSideMenuItem(viewingURLstring);
                }
            }
        }
        else {
            // For other pages a highlight happens only when the previous started URL was the start
            // page and the load came from a side-menu tap; the flag is then cleared, so a second
            // page in a row gets no highlight.
            if (allowHighlightingSideMenuItem(viewingURLstring)) {
                boolean isTappedOnSideMenuToDisplayCurrentWebView = AppManager.getDidTapOnWebViewStatus();
                if (_isRedirectedToStartPage && isTappedOnSideMenuToDisplayCurrentWebView) {
                    ((MainActivity)_currentMainActivity).highlightSideMenuItem(viewingURLstring);
                }
            }

            _isRedirectedToStartPage = false;
        }
    }

    /*
     * If the side menu item is tapped when the current URL loaded onPageFinished is in and at the App Start Page,
     * launch the intent for an external browser for the associated item's side menu URL, and prevent the normal URL
     * loading onto the WebView from happening.
     */
    private boolean launchSideMenuItemOnExternalBrowser(String viewingURLstring) {
        // Returns true when MainActivity opened the tapped item in an external browser, which
        // makes shouldOverrideUrlLoading stop the WebView load. It is tried only when the last
        // finished page contains the start page and the did-tap flag is set; otherwise it returns
        // false without calling the activity.
        boolean shouldStartExternalAppOfLaunchSideMenu = false;
        _lastURLstringLoaded = _lastURLstringLoaded.toLowerCase();
        String AppStartPageURL = AppManager.removeWebViewURLprefixes(AppManager.getStartPage().toLowerCase());

        if (_lastURLstringLoaded.contains(AppStartPageURL) && AppManager.getDidTapOnWebViewStatus()) {
            shouldStartExternalAppOfLaunchSideMenu = ((MainActivity)_currentMainActivity).launchSideMenuItemOnExternalBrowser(viewingURLstring);
        }

        return shouldStartExternalAppOfLaunchSideMenu;
    }

    /*
     * Process the Calendar File and display the event information in a local calendar app.
     */
    private void processCalendarFileAndDisplayEventPage(String endPointUrlString, View viewInContentLayoutForMainActivity) {
        // Does nothing when the URL is null or empty or when no view is given, since the view
        // supplies the context for the failure dialog.
        if (endPointUrlString == null || endPointUrlString.isEmpty() || viewInContentLayoutForMainActivity == null) {
            return;
        }

        AsyncHttpClient currentCalendarFileDownloadClient = new AsyncHttpClient();
        // The URL is lowercased and trimmed, and this lowercased form both selects the cookie and
        // is the address requested.
        endPointUrlString = endPointUrlString.toLowerCase().trim();

        // The request is made outside the WebView, so a session value goes in an explicit Cookie
        // header. Event URLs send ASP.NET_SessionId, read from the WebView cookies for the app
        // domain. Dining reservation URLs send .ASPXFORMSAUTH from the stored authentication ID,
        // and any other URL is requested without a cookie.
        if (endPointUrlString.contains("/cho/events/")) {
            String domainName = AppManager.getDomain();
            CookieManager currentCookieManager = CookieManager.getInstance();
            String cookiesForEndpointUrl = currentCookieManager.getCookie(domainName);
            String cookieValue = AppManager.getCookieValue(cookiesForEndpointUrl, "ASP.NET_SessionId");
            currentCalendarFileDownloadClient.addHeader("Cookie", "ASP.NET_SessionId="+cookieValue);
        }
        else if (endPointUrlString.contains("/cho/diningreservations/")) {
            String mobileGetRemoteEventCookieValue = AppManager.getCHOAuthenticationID();
            currentCalendarFileDownloadClient.addHeader("Cookie", ".ASPXFORMSAUTH="+mobileGetRemoteEventCookieValue);
        }

        // Final copy so the anonymous response handler can use the view for its dialog.
        final View tempViewInside = viewInContentLayoutForMainActivity;
        
        currentCalendarFileDownloadClient.get(AppManager.getAppContext(), endPointUrlString, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] httpHeaders, String responseText) {
                // Pulls five fields from the calendar text; each becomes an empty string when its
                // line is missing.
                String event_start_time_columnname = "DTSTART";
                String event_start_time_stringrawdata = getValueFromCalendarString(responseText, event_start_time_columnname);
                String event_end_time_columnname = "DTEND";
                String event_end_time_stringrawdata = getValueFromCalendarString(responseText, event_end_time_columnname);
                String event_summary_columnname = "SUMMARY";
                String event_summary_stringrawdata = getValueFromCalendarString(responseText, event_summary_columnname);
                String event_location_columnname = "LOCATION";
                String event_location_stringrawdata = getValueFromCalendarString(responseText, event_location_columnname);
                String event_description_columnname = "DESCRIPTION";
                String event_description_stringrawdata = getValueFromCalendarString(responseText, event_description_columnname);

                Calendar event_start_time_Calendar = formatCalendarStringDate(event_start_time_stringrawdata);
                Calendar event_end_time_Calendar = formatCalendarStringDate(event_end_time_stringrawdata);
                // without an end, the event ends when it starts
                long endEpoch = event_end_time_Calendar != null ? event_end_time_Calendar.getTimeInMillis()
                        : event_start_time_Calendar != null ? event_start_time_Calendar.getTimeInMillis() : System.currentTimeMillis();

                // ACTION_EDIT with the event item MIME type asks a calendar app to open its event
                // editor prefilled with the extras below, including the title, location,
                // description and a UTC time zone.
                Intent calIntent = new Intent(Intent.ACTION_EDIT);
                calIntent.setType("vnd.android.cursor.item/event");
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endEpoch);
                calIntent.putExtra(CalendarContract.Events.TITLE, event_summary_stringrawdata);
                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event_location_stringrawdata);
                calIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
                calIntent.putExtra(CalendarContract.Events.DESCRIPTION, event_description_stringrawdata);
                // When DTSTART is missing or unparsable the begin time reuses endEpoch. With
                // neither date parsable, both times become the current time. With only DTSTART
                // parsable, the event begins and ends at that instant.
                if (event_start_time_Calendar != null) {
                    long startEpoch = event_start_time_Calendar.getTimeInMillis();
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startEpoch);
                }
                else {
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, endEpoch);
                }

                _currentMainActivity.startActivity(calIntent);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] httpHeaders, String responseText, Throwable throwable) {
                // Any failed download, including a non-success HTTP status, shows a dismissable
                // alert with a single OK button and no retry.
                final AlertDialog.Builder alert = new AlertDialog.Builder(tempViewInside.getContext());
                alert.setTitle("Add To Calendar Error")
                    .setMessage("There seems to be a problem downloading the calendar file.")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Do Nothing
                        }
                     }).show();
            }
        });
    }

    /**
     * Called whenever a URL is handed to another app instead of being loaded, and on load errors:
     * it marks loading as finished and clears the side-menu tap flag, so that the next load is not
     * treated as coming from a tap.
     */
    private void resetWebViewGlobalVariables() {
        AppManager.setDidFinishLoadingPageOnWebViewStatus(true);
        AppManager.setDidTapOnWebViewStatus(false);
    }

    /**
     * Runs for every resource a page requests, not only navigations. Calendar links go to
     * processCalendarFileAndDisplayEventPage, and PDF attachment links start the storage
     * permission flow. Anything else passes through untouched.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (AppManager.isWebViewURL_containsCalendarDownload(url)) {
            processCalendarFileAndDisplayEventPage(url, view);
        }
        else if (AppManager.isWebViewURL_containsPDFAttachmentDownload(url)) {
            final String pdfAttachmentLinkToDownload = url;
            final View tempView = view;

            // Requests WRITE_EXTERNAL_STORAGE at runtime through AndPermission; after start, the
            // flow continues in onGranted or onDenied.
            AndPermission.with(_currentMainActivity)
                .runtime()
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Builds the saved name from the last path segment up to its first dot,
                        // plus .pdf; e.g. a link ending in /files/report.v2.pdf saves as
                        // report.pdf, and a segment with no dot keeps its full text before .pdf is
                        // added.
                        String[] array = pdfAttachmentLinkToDownload.split("/");
                        String lastPathSegment = array[array.length-1];
                        array = lastPathSegment.split("\\.");
                        final String pdfFileName = array[0] + ".pdf";

                        // Remembered consent skips the explanatory dialog; once Proceed has been
                        // tapped, AppManager keeps the status true and later downloads start at
                        // once.
                        if (AppManager.getPDFDownloadPermissionStatus()) {
                            // Every branch reloads the current page through _webView, including
                            // Cancel and a denied permission.
                            _webView.loadUrl(_webView.getUrl());
                            // The download runs in DownloadFile on a background thread; a new task
                            // is created each time because an AsyncTask instance can be executed
                            // only once.
                            new DownloadFile().execute(pdfAttachmentLinkToDownload, pdfFileName);
                        }
                        else {
                            // The same folder that DownloadFile writes to, shown so the user knows
                            // where the file will be stored.
                            String phoneInternalStorageDownloadDirectoryFilePath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + AppManager.getAppDisplayName();
                            final AlertDialog.Builder alert = new AlertDialog.Builder(tempView.getContext());
                            alert.setTitle("View Newsletter")
                                .setMessage("In order to view the PDF file attachment, the app needs to download it first into your device internal storage located under \""+ phoneInternalStorageDownloadDirectoryFilePath + "\".\n\nWould you like to proceed?")
                                .setCancelable(true)
                                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Consent is saved before the download starts so the next
                                        // PDF link skips this dialog.
                                        AppManager.setPDFDownloadPermissionStatus(true);
                                        _webView.loadUrl(_webView.getUrl());
                                        new DownloadFile().execute(pdfAttachmentLinkToDownload, pdfFileName);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        _webView.loadUrl(_webView.getUrl());
                                        dialog.dismiss();
                                    }
                                }).show();
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions){
                        // On denial only a notice is shown and the page reloaded; nothing is
                        // downloaded, and the permission is requested again on the next PDF link.
                        String message = "Since file storage access has not been granted, this app will not be able to download and open the PDF file. However, this permission access can still be changed under \"Settings -> Apps -> "+ AppManager.getAppDisplayName() +" -> Permissions\".";

                        new AlertDialog.Builder(_currentMainActivity)
                            .setTitle("Functionality Limited")
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton("Dismiss", null).show();

                        _webView.loadUrl(_webView.getUrl());
                    }
                })
                .start();
        }
    }

    /**
     * Does the post-load bookkeeping in a fixed order. It records the URL, checks connectivity,
     * tracks the page view and sets device cookies. It then scans the URL's cookies for a login
     * change and an exit request, reacts to a changed login, dismisses progress and, last of all,
     * may move the app to the background.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("CHOWebViewClient","onPageFinished url:"+url+"|");

        super.onPageFinished(view, url);

        // Keeps the field pointed at the WebView that raised the event.
        _webView = view;

        // Stored lowercased; allowHighlightingSideMenuItem and launchSideMenuItemOnExternalBrowser
        // compare against this lowercase form.
        _lastURLstringLoaded = url.toLowerCase();
        AppManager.setDidFinishLoadingPageOnWebViewStatus(true);

        // When offline, shows a dialog that can be closed only by Retry, which reloads the last
        // finished URL; the rest of this method still runs while the dialog is up.
        if (!AppManager.isConnectedToInternet(AppManager.getAppContext())) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
            alert.setTitle("Connection error")
                .setMessage("Your device appears to be offline.\nPlease check your internet connection and tap to retry/refresh.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        view.loadUrl(_lastURLstringLoaded);
                    }
                })
                .show();
        }

        //Send GA track event 
        if (AppManager.isWebViewURL_internalDomain(url)) {
            // Only internal-domain pages are tracked. The authority (host plus any port) is parsed
            // so the page name can be cut out of the URL, and a malformed URL skips tracking.
            boolean invalidURL = false;
            String host = "";

            try {
                URL urlObject = new URL(url);
                host = urlObject.getAuthority();
            } 
            catch (MalformedURLException malFormedURLExObject) {
                malFormedURLExObject.printStackTrace();
                invalidURL = true;
            }

            if (!invalidURL) {
                // The URL is split on the authority, which split treats as a regular expression,
                // and the last piece becomes the page name. For a URL with authority H followed by
                // /cho/home?x=1, the action is Viewed /cho/home?x=1 in lowercase.
                String[] urlArray = url.split(host);
                int urlArraySize = urlArray.length;
                String statusPageName = urlArraySize > 0 ? urlArray[urlArray.length-1] : url;
                statusPageName = statusPageName.toLowerCase();

                String trackerDomainName = AppManager.getDomain();
                String trackerCategory = "Mobile App Page Loads";
                String trackerAction = "Viewed "+statusPageName;
                String trackerLabel = null;
                int trackerValue= 0;

                AppManager.sendGoogleAnalyticsEventTracking(trackerDomainName, trackerCategory, trackerAction, trackerLabel, trackerValue);
            }
        }

        // Handle links with target=_blank on the loaded page.
        AppManager.evaluateWebViewForLinkTargetBlank(view);  

        // After every finished page, three cookies carry the device token, the device ID and push
        // permission (1 or 0) on the app domain, with values wrapped in double quotes.
        String currentDomainName = AppManager.getDomain();
        String deviceTokenToSet = AppManager.getDeviceToken();
        String deviceIDToSet = AppManager.getDeviceID();
        Integer allowPushNotificationInteger = (AppManager.isPushNotificationAllowed()) ? 1 : 0;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(currentDomainName, "PushNotificationDeviceToken=\""+deviceTokenToSet+"\"");
        cookieManager.setCookie(currentDomainName, "DeviceID=\""+deviceIDToSet+"\"");
        cookieManager.setCookie(currentDomainName, "AllowPushNotification=\""+allowPushNotificationInteger.toString()+"\"");

        AppManager.loadCookies();
        // The stored authentication ID is read after loadCookies and before the scan, so the
        // comparison below sees only changes made by this scan.
        String previousASPXFORMSAUTHcookieValue = AppManager.getCHOAuthenticationID();
        String cookiesForCurrentURL = CookieManager.getInstance().getCookie(url);

        StringTokenizer st;
        String tempCookie, name, value;
        String ASPXFORMSAUTHcookieName = ".ASPXFORMSAUTH";
    
        boolean shouldSendToBackground = false;
        if (cookiesForCurrentURL != null && !cookiesForCurrentURL.isEmpty()) {
           // The cookie string is split on semicolons. Each name is trimmed, and the value is the
           // text between the first and second equals signs, or empty when there is no equals
           // sign.
           st = new StringTokenizer(cookiesForCurrentURL, ";");

           while (st.hasMoreElements()) {
                tempCookie = st.nextToken();
                String[] nameValuePair = tempCookie.split("=");
                name = nameValuePair[0].trim();
                value = nameValuePair.length > 1 ? nameValuePair[1] : "";

                Log.d("CHOWebViewClient","cookieName:"+name+"|");
            
                if (name.equals(ASPXFORMSAUTHcookieName)) {
                    // A new .ASPXFORMSAUTH value replaces the stored ID and becomes the only entry
                    // in the persistent cookie store; an empty quoted value or an unchanged one is
                    // ignored.
                    if (!value.equals("\"\"") && !previousASPXFORMSAUTHcookieValue.equals(value)) {
                        //Save authentication cookie value and store it in the persistent cookie store
                        AppManager.setCHOAuthenticationID(value);
                        AppManager.clearPersistentCookieStore();
                        AppManager.addPersistentCookieStoreCookie(name, value);
                    }
                }
                else if (AppManager.isPOSonBrowserAppTarget() && name.equals("JCM_ExitAppStatus") && value.equals("1") && !url.equals(AppManager.getJCM_POSonBrowser_Url())) {
                    // The exit request counts only for the POS-on-browser target, when
                    // JCM_ExitAppStatus is exactly 1 and the page is not the POS URL itself; the
                    // move to the background waits until the end of the method.
                    shouldSendToBackground = true;
                }
            }
        }

        //If login or logout happened, fetchData if Apps ACL cookie information is different from persistent cookie value
        String newCHOAuthenticationID = AppManager.getCHOAuthenticationID();
        // A changed ID marks the login status as changed and refetches server data. Push
        // registration is sent only when the new ID is non-empty, push is allowed and AppManager
        // still asks for registration.
        if (!previousASPXFORMSAUTHcookieValue.equals(newCHOAuthenticationID)) {
            AppManager.setDidUserLoginStatusChanged(true);
            if (_currentMainActivity != null) {
                ((MainActivity)_currentMainActivity).fetchDataFromServer();
            }

            if (newCHOAuthenticationID != null && !newCHOAuthenticationID.isEmpty() && AppManager.isPushNotificationAllowed() && AppManager.shouldRegisterNotificationOnServer()) {
                String deviceInfo = AppManager.getDeviceInfo();
                String deviceIDStringValue = AppManager.getDeviceID();
                String ASPXFORMSAUTHcookieValue = AppManager.getCHOAuthenticationID();
                String osVersion = AppManager.getDeviceSystemVersion();
                Integer deviceTypeInteger = 1;

                Map<String, Object> params = new HashMap<>();
                // The token is the same device token just written to the cookie, sent with
                // platform code 1.
                params.put("token", deviceTokenToSet);
                params.put("ASPXFORMSAUTH", ASPXFORMSAUTHcookieValue);
                params.put("deviceUID", deviceIDStringValue);
                params.put("platform", deviceTypeInteger);
                params.put("deviceInfo", deviceInfo);
                params.put("OSVersion", osVersion);
                
                // This client's network callbacks are empty, so the registration result is not
                // acted on here. The flag is cleared right after the request starts, so a later
                // login change skips registration until AppManager turns the flag back on.
                NetworkAction.RegisterPushNotification NetworkActionObj = new NetworkAction.RegisterPushNotification(params);
                NetworkActionObj.startRequest(this);
                AppManager.setRegisterNotificationOnServer(false);
            }
        }

        ((MainActivity)_currentMainActivity).hideProgressDialog();
        // Ends the pull-to-refresh spinner when this load came from a pull.
        if (_swipeRefreshLayout.isRefreshing()) {
            _swipeRefreshLayout.setRefreshing(false);
        }

        // Runs after the progress UI is dismissed; the suspended status is recorded before the
        // task moves to the back.
        if (shouldSendToBackground) {
            AppManager.setJCM_POSonBrowser_isAppSuspendedStatus(true);
            _currentMainActivity.moveTaskToBack(true);
        }
    }

    /**
     * Shows the progress dialog unless the pull-to-refresh spinner is already showing, so only one
     * indicator appears, then marks the WebView as loading and updates side-menu highlighting.
     * This runs before onPageFinished replaces _lastURLstringLoaded, so highlighting compares
     * against the previous page.
     */
    @Override  
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("CHOWebViewClient","onPageStarted url:"+url+"|");

        super.onPageStarted(view, url, favicon);
        if (!_swipeRefreshLayout.isRefreshing()) {
            ((MainActivity)_currentMainActivity).showProgressDialog();
        }

        AppManager.setDidFinishLoadingPageOnWebViewStatus(false);
        highlightSideMenuItem(url);
    }

    /**
     * Any load error resets the shared flags. In the POS-on-browser target, a host lookup failure
     * whose description mentions err_name_not_resolved switches MainActivity to its page-not-found
     * view.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("CHOWebViewClient","onReceivedError");
        super.onReceivedError(view, request, error);
        resetWebViewGlobalVariables();

        if (AppManager.isPOSonBrowserAppTarget()) {
            boolean urlResolutionError = error.getErrorCode() == ERROR_HOST_LOOKUP && error.getDescription().toString().toLowerCase().contains("err_name_not_resolved");
            if (urlResolutionError) {
                ((MainActivity)_currentMainActivity).displayViewForPageNotFoundError();
            }
        }
    }

    /**
     * Only logs and defers to default handling; HTTP error statuses leave the shared flags as they
     * are.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.d("CHOWebViewClient","onReceivedHttpError");
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * Decides per host whether to continue after a certificate error. A host already in
     * _listTrustedHosts proceeds without a prompt, and the list is saved again with the host
     * appended. Otherwise a dialog that cannot be dismissed by tapping outside asks the user: the
     * positive button adds the host, saves the list and proceeds, so later errors from that host
     * proceed silently; the negative button cancels. An error URL that cannot be parsed cancels
     * the load.
     */
    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        Log.d("CHOWebViewClient", "onReceivedSslError handler:"+handler.toString()+"|"+"error:"+error.toString()+"|");
        try {
            URL redirectURLObject = new URL(error.getUrl());
            final String host = redirectURLObject.getHost();
            
            if (!_listTrustedHosts.contains(host)) {
                String message = "The security certificate associated with ["+host+"] is not trusted by your device's operating system. \n\nWould you like to proceed anyway (unsafe) or return to safety?";
                final AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
                alert.setTitle("Host Certificate Trust Issue")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Proceed Anyway", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _listTrustedHosts.add(host);
                            AppManager.setListTrustedHosts(_listTrustedHosts);
                            handler.proceed();
                        }
                     })
                    .setNegativeButton("Return to Safety", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                     })
                    .show();
            }
            else {
                _listTrustedHosts.add(host);
                AppManager.setListTrustedHosts(_listTrustedHosts);
                handler.proceed(); 
            }
        }
        catch (MalformedURLException malFormedURLExObject) {
            handler.cancel();
            malFormedURLExObject.printStackTrace();
        }
    }

    /**
     * Called for navigations the page starts; returning true stops the WebView from loading the
     * URL. Checks run in a fixed order and the first match wins: payment domain, target-blank link
     * after a side-menu tap, side-menu item opened externally, tel, sms, mailto, then default
     * handling. Each intercepted branch calls resetWebViewGlobalVariables because no page load
     * follows it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("CHOWebViewClient", "shouldOverrideUrlLoading url:"+url+"|");
        _webView = view;
        _redirectURL = url;

        boolean returnValue = true;

        if (AppManager.isWebViewURL_containsETSpaymentIntegrationDomain(url)) {
            // Payment-integration URLs always open in another app through ACTION_VIEW, whatever
            // the tap flag says.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            _currentMainActivity.startActivity(intent);
            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else if (AppManager.getDidTapOnWebViewStatus() && AppManager.isWebViewURL_containsTargetBlank(url)) {
            // Drops everything up to and including _blank( and opens the remainder externally;
            // e.g. text ending in _blank(X yields X.
            String urlWithoutTargetBlankPrefix = url.substring(url.indexOf("_blank(") + "_blank(".length());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithoutTargetBlankPrefix));
            _currentMainActivity.startActivity(intent);
            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else if (launchSideMenuItemOnExternalBrowser(url)) {
            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else if (url.toLowerCase().startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Uri number = Uri.parse(url);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            _currentMainActivity.startActivity(callIntent);
            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else if (url.toLowerCase().startsWith("sms:")) {
            // Hands the sms: URI to whichever app views it.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            _currentMainActivity.startActivity(sendIntent);
            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else if (url.toLowerCase().startsWith("mailto:")) {
            try {
                // The URL is percent-decoded before MailTo parsing. Missing fields become empty
                // strings, and the subject and body are re-encoded with Uri.encode, so spaces and
                // symbols survive in the rebuilt mailto URI.
                MailTo mailTo = MailTo.parse(URLDecoder.decode(url, "UTF-8"));
                String to = TextUtils.isEmpty(mailTo.getTo()) ? "" : mailTo.getTo();
                String subject = TextUtils.isEmpty(mailTo.getSubject()) ? "" : mailTo.getSubject();
                String body = TextUtils.isEmpty(mailTo.getBody()) ? "" : mailTo.getBody();

                // ACTION_SENDTO with a mailto URI limits the choice to mail apps; with none
                // installed, the inner catch shows a toast.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"+to+"?subject="+Uri.encode(subject)+"&body="+Uri.encode(body)));

                try {
                    _currentMainActivity.startActivity(emailIntent);
                }
                catch (ActivityNotFoundException e) {
                    // No email app found
                    Toast.makeText(_currentMainActivity, "There are no mail client apps installed.", Toast.LENGTH_SHORT).show();
               }
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(_currentMainActivity, "There are no mail client apps installed.", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {
                // Any other exception from decoding or parsing shows a generic toast; the link is
                // still consumed and not loaded.
                Toast.makeText(_currentMainActivity, "There was a problem sending mail. Please try again.", Toast.LENGTH_SHORT).show();
            }

            resetWebViewGlobalVariables();
            returnValue = true;
        }
        else {
            // Default path: marks the load as in progress and returns the superclass result, which
            // lets the WebView load the URL itself.
            AppManager.setDidFinishLoadingPageOnWebViewStatus(false);
            returnValue = super.shouldOverrideUrlLoading(view, url);
        }

        return returnValue;
    }

    /**
     * Downloads one PDF off the UI thread; execute takes the link first and the file name second.
     */
    private class DownloadFile extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... arrayStringStaticParam) {
            String url = arrayStringStaticParam[0];
            String fileName = arrayStringStaticParam[1];

            // The target is the app-named folder under the external storage Downloads directory,
            // matching the path shown in the consent dialog.
            String phoneInternalStorageDirectoryFilePath = Environment.getExternalStorageDirectory().toString();
            String downloadedFileCompletePath = phoneInternalStorageDirectoryFilePath + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + AppManager.getAppDisplayName() + "/" + fileName;

            File directory = new File(phoneInternalStorageDirectoryFilePath, Environment.DIRECTORY_DOWNLOADS + "/" + AppManager.getAppDisplayName());
            // mkdir creates only this last folder and returns false, without error, when it
            // already exists; the Downloads parent must already exist.
            directory.mkdir(); //Create app-specific file directory in internal storage if it doesn't already exist

            File file = new File(directory, fileName);
            try {
                // createNewFile returns false, without error, when a file of that name exists.
                // FileDownloader receives this client as its FileDownloaderInterface, so
                // fileDownloadSuccess and fileDownloadFailure below carry the outcome.
                file.createNewFile();
                FileDownloader.downloadFile(url, downloadedFileCompletePath, file, CHOWebViewClient.this);
            }
            catch (IOException ioException) {
                // doInBackground runs off the UI thread, so the toast is posted to it through
                // runOnUiThread.
                _currentMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_currentMainActivity, "There seems to be a problem downloading the PDF file attachment.", Toast.LENGTH_SHORT).show();
                    }
                }); 
                ioException.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Opens the downloaded file in a PDF viewer. The FileProvider authority is the package name
     * plus .provider, which must match a provider declared for the app. The file must lie in a
     * path that provider exposes, or getUriForFile throws IllegalArgumentException.
     * FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI, and with no viewer
     * installed a toast is shown on the UI thread.
     */
    @Override
    public void fileDownloadSuccess(String fileCompletePath) {
        Log.d("CHOWebViewClient","fileDownloadSuccess fileCompletePath:"+fileCompletePath+"|");
        File newFile = new File(fileCompletePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(_currentMainActivity, _currentMainActivity.getApplicationContext().getPackageName() + ".provider", newFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");

        try {
            _currentMainActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException pdfException) {
            _currentMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_currentMainActivity, "There is no application available to view the PDF file attachment.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reports any download failure with a toast, posted to the UI thread because the caller may be
     * on a background thread.
     */
    @Override
    public void fileDownloadFailure() {
        Log.d("CHOWebViewClient","fileDownloadFailure");
        _currentMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_currentMainActivity, "There seems to be a problem downloading the PDF file attachment.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The push registration started in onPageFinished reports here; these overloads all leave the
     * result unhandled.
     */
    @Override
    public void networkActionSuccess(String response, String fromClass, int requestCode) {}

    @Override
    public void networkActionSuccess(String response, String fromClass) {}

    @Override
    public void networkActionSuccess(String response) {}

    @Override
    public void networkActionFailure(String errorResponse, String fromClass, Throwable throwable, int requestCode) {}

    @Override
    public void networkActionFailure(String errorResponse, String fromClass, Throwable throwable) {
        //Not used
    }

    @Override
    public void networkActionFailure(String errorResponse, Throwable throwable) {}
}
