/*
 * Drives MainActivity and SettingsActivity under Robolectric in the POS-on-browser mode. Each test
 * forces that mode by stubbing AppManager.isPOSonBrowserAppTarget, while every other AppManager
 * static runs for real. The saved base URL and terminal ID decide whether the web view loads the
 * POS page or the not-found view shows. Page outcomes are produced by calling the WebViewClient's
 * callbacks by hand, since Robolectric's WebView records loads but fetches nothing. MainActivity's
 * static browser fragment and AppManager's suspended flag outlive an activity, so both are cleared
 * before and after each test.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class POSonBrowserTest {

    private static final String POS_URL = "http://pos.example.test/pos?TerminalID=T+7";

    /**
     * Static mock that lives on this thread only; it is closed in tearDown, or the next test's
     * mockStatic of the same class would fail.
     */
    private MockedStatic<AppManager> appManager;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // CALLS_REAL_METHODS keeps every AppManager static real except the one stubbed next, so
        // values saved through its setters are read back for real.
        appManager = Mockito.mockStatic(AppManager.class, Mockito.CALLS_REAL_METHODS);
        appManager.when(AppManager::isPOSonBrowserAppTarget).thenReturn(true);
        resetSharedState();
        app = RuntimeEnvironment.getApplication();
        AppManager.setAppContext(app);
    }

    @After
    public void tearDown() throws Exception {
        appManager.close();
        resetSharedState();
    }

    // MainActivity keeps its browser fragment, AppManager the suspended flag, across tests
    private static void resetSharedState() throws Exception {
        // set(null, ...) works here only because the field is static; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field browser = MainActivity.class.getDeclaredField("mBrowserView");
        browser.setAccessible(true);
        browser.set(null, null);
        AppManager.setJCM_POSonBrowser_isAppSuspendedStatus(false);
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock, so work
        // posted with a delay still waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View notFoundView(MainActivity main) {
        // The error text's parent is the container whose visibility the tests treat as the
        // not-found view.
        return (View) main.findViewById(R.id.ErrorMessageText).getParent();
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.WebViewerInContentLayout);
    }

    private static WebViewClient client(MainActivity main) {
        // The client MainActivity installed on its web view; tests call its callbacks directly to
        // stand for finished loads and failures.
        return shadowOf(webView(main)).getWebViewClient();
    }

    @Test
    public void savedSettingsLoadThePOSPageAndAnUnresolvableHostShowsTheNotFoundViewThatOpensSettings() {
        AppManager.setJCM_POSonBrowser_BaseUrl("pos.example.test/pos");
        AppManager.setJCM_POSonBrowser_TerminalID("T 7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Bit test on the window flags: a nonzero result means FLAG_FULLSCREEN is set, and the
        // header is hidden too in this mode.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, main.findViewById(R.id.HeaderFrameLayout).getVisibility());
        assertEquals(POS_URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertEquals(View.GONE, notFoundView(main).getVisibility());

        ListView menu = main.findViewById(R.id.LeftMenuList);
        // In this mode the side menu holds exactly two items, Home and Settings.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Home", ((SideMenuItem) menu.getAdapter().getItem(0)).getText());
        assertEquals("Settings", ((SideMenuItem) menu.getAdapter().getItem(1)).getText());
        // performItemClick needs a row view, so one is built from the adapter; position and id are
        // both 1.
        View settingsRow = menu.getAdapter().getView(1, null, menu);
        menu.performItemClick(settingsRow, 1, 1);
        // Moves the looper clock 600 ms so that work the click posts with a delay of up to that
        // has run before the started intent is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // getNextStartedActivity takes the intent off the application's queue, so the later check
        // sees only the button's start.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a failure other than an unresolved host leaves the page alone
        WebResourceRequest request = Mockito.mock(WebResourceRequest.class);
        // The same main-frame request for the POS URL is used with both errors, so only the error
        // code differs.
        Mockito.when(request.isForMainFrame()).thenReturn(true);
        Mockito.when(request.getUrl()).thenReturn(Uri.parse(POS_URL));
        WebResourceError timeout = Mockito.mock(WebResourceError.class);
        Mockito.when(timeout.getErrorCode()).thenReturn(WebViewClient.ERROR_TIMEOUT);
        Mockito.when(timeout.getDescription()).thenReturn("net::ERR_TIMED_OUT");
        client(main).onReceivedError(webView(main), request, timeout);
        assertEquals(View.GONE, notFoundView(main).getVisibility());

        WebResourceError unresolved = Mockito.mock(WebResourceError.class);
        Mockito.when(unresolved.getErrorCode()).thenReturn(WebViewClient.ERROR_HOST_LOOKUP);
        Mockito.when(unresolved.getDescription()).thenReturn("net::ERR_NAME_NOT_RESOLVED");
        // ERROR_HOST_LOOKUP is the code that brings the not-found view up, with the POS-specific
        // message and a button to open settings.
        client(main).onReceivedError(webView(main), request, unresolved);
        assertEquals(View.VISIBLE, notFoundView(main).getVisibility());
        assertEquals(BaseActivity.PAGE_NOT_FOUND_ERROR_MESSAGE_POS_ON_BROWSER_APP,
                ((TextView) main.findViewById(R.id.ErrorMessageText)).getText().toString());
        Button configure = main.findViewById(R.id.ActionButton);
        assertEquals("Configure Settings", configure.getText().toString());
        configure.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingSettingsShowTheNotFoundViewUntilSettingsAreSavedThenThePOSPageLoads() {
        // Nothing has been saved yet, so startup shows the not-found view instead of loading a
        // page.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle();
        assertEquals(View.VISIBLE, notFoundView(main).getVisibility());

        // Paused while settings are in front, so the later resume is what reads the saved values.
        mainController.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText baseUrl = settings.findViewById(R.id.POSBaseUrlEditText);
        EditText terminalID = settings.findViewById(R.id.POSTerminalIDEditText);
        assertEquals("", baseUrl.getText().toString());
        assertEquals("", terminalID.getText().toString());

        // a base URL with a scheme other than http(s) is refused and nothing is saved
        baseUrl.setText("ftp://pos.example.test/pos");
        terminalID.setText("T 7");
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        // The refusal shows a dialog titled "Invalid POS URL", keeps the screen open and leaves
        // the stored base URL empty.
        assertEquals("Invalid POS URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(settings.isFinishing());
        assertEquals("", AppManager.getJCM_POSonBrowser_BaseUrl());

        // A value without a scheme is accepted and its surrounding spaces are dropped; the
        // reopened screen below shows "pos.example.test/pos".
        baseUrl.setText(" pos.example.test/pos ");
        settings.findViewById(R.id.SaveSettingsButton).performClick();
        assertTrue(settings.isFinishing());

        // Resuming picks up the new settings, loads POS_URL and hides the not-found view.
        mainController.resume();
        idle();
        assertEquals(POS_URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertEquals(View.GONE, notFoundView(main).getVisibility());

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("pos.example.test/pos",
                ((EditText) reopened.findViewById(R.id.POSBaseUrlEditText)).getText().toString());
        assertEquals("T 7", ((EditText) reopened.findViewById(R.id.POSTerminalIDEditText)).getText().toString());
    }

    /**
     * The exit cookie sends the task back on a finished page other than the POS page; a return
     * loads the POS page, but not when another page was loaded after that.
     */
    @Test
    public void exitCookieSendsTheAppToTheBackgroundAndTheReturnLoadsThePOSPageOnce() {
        AppManager.setJCM_POSonBrowser_BaseUrl("pos.example.test/pos");
        AppManager.setJCM_POSonBrowser_TerminalID("T 7");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle();
        WebView webView = webView(main);
        // the exit cookie comes after the sign-in cookie, whose value stays out of the log
        CookieManager.getInstance().setCookie("http://pos.example.test", ".ASPXFORMSAUTH=5E1F0A77C3");
        CookieManager.getInstance().setCookie("http://pos.example.test", "JCM_ExitAppStatus=1");

        // the POS page itself carrying the cookie does not exit
        client(main).onPageFinished(webView, POS_URL);
        assertFalse(shadowOf(main).isTaskMovedToBack());

        String exitPage = "http://pos.example.test/pos/close";
        // Loaded first so the web view's last URL is the exit page, as it would be on a real
        // navigation.
        webView.loadUrl(exitPage);
        client(main).onPageFinished(webView, exitPage);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // No log line may contain the sign-in cookie's value.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("5E1F0A77C3")));

        // A full stop and restart, as when the user comes back from the background.
        mainController.pause().stop();
        mainController.restart().start().resume();
        idle();
        assertEquals(POS_URL, shadowOf(webView).getLastLoadedUrl());

        // A different page is loaded and the app goes out and back again; this time the POS page
        // is not reloaded, so the last URL stays this one.
        webView.loadUrl("http://pos.example.test/pos/other");
        mainController.pause().stop();
        mainController.restart().start().resume();
        idle();
        assertEquals("http://pos.example.test/pos/other", shadowOf(webView).getLastLoadedUrl());
    }
}
