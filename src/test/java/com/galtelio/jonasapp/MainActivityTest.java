/*
 * Runs MainActivity under Robolectric against a local stub HTTP server and checks the side menu,
 * the web view's loads, sign-in and logout, push-token registration and analytics consent. Each
 * test starts the server, then opens the activity through startMain or through the splash screen.
 * The test then calls the installed WebViewClient's page callbacks itself and clicks menu rows and
 * dialog buttons. AppManager's statics, the cookie jar and MainActivity's static browser fragment
 * outlive each test, so setUp and tearDown reset them. Work that waits on the server is awaited
 * with waitFor, which keeps draining the main looper between polls.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/* The main screen against the stub server; the test plays the web engine through CHOWebViewClient's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * BASE has to match the host and port of R.string.StartPage, because startServer binds the
     * port read from that string while every expected URL is built from BASE. TOKEN is compared
     * verbatim against what the server kept.
     */
    private static final String BASE = "http://localhost:8765", TOKEN = "fcm-device-token-1";
    /**
     * The menu a signed-out user gets from the server, compared with equals, so order counts.
     */
    private static final List<String> VISITOR_MENU = List.of("Home", "Events", "Login");

    private Application app;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Done before the activity is built, so each test's MainActivity creates its own browser
        // fragment instead of reusing one bound to an earlier test's activity.
        forgetBrowserView();
        AppManager.setAppContext(app);
        // Clears the login-change flag and the sub-domain list that an earlier sign-in may have
        // left set.
        AppManager.setDidUserLoginStatusChanged(false);
        AppManager.setAppSubDomainList(null);
        // Without this, an auth cookie from an earlier test would make the server treat the user
        // as signed in.
        CookieManager.getInstance().removeAllCookies(null);
        AppManager.setFirebaseToken(TOKEN); // the device's push token, as the messaging service keeps it
        // Consent counts as answered and granted, so most tests see no consent dialog; the consent
        // test turns both flags off again.
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        AppManager.setIsAppAllowedForGoogleAnalytics(true);
    }

    @After
    public void tearDown() throws Exception {
        // Null in the offline test, whose server is stopped at once and never stored here.
        if (server != null) server.stop();
        forgetBrowserView();
    }

    // MainActivity keeps its browser fragment in a static field, which outlives the test's activities
    private static void forgetBrowserView() throws Exception {
        Field browser = MainActivity.class.getDeclaredField("mBrowserView");
        browser.setAccessible(true);
        browser.set(null, null);
    }

    @Test
    public void consentIsAskedOnceAndItsAnswerGatesAnalyticsEvents() throws Exception {
        server = startServer();
        // With no answer recorded, the next start shows the consent dialog.
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(false);
        AppManager.setIsAppAllowedForGoogleAnalytics(false);
        AppManager.setGoogleAnalyticsCode_CHO("UA-1-1"); // as an earlier GetCompanySetting left it

        startMain();
        answer("Google Analytics", DialogInterface.BUTTON_NEGATIVE, "Don't Allow");
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        // Under opt-out, neither the page load nor the tap may write to the GAv4 log tag that the
        // later assertions read hits from.
        pageLoaded(BASE + "/Events.aspx");
        tap("Events");
        assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());

        // Dialogs shown so far, so the second start can prove it adds none now that an answer is
        // recorded.
        int dialogs = ShadowDialog.getShownDialogs().size();
        startMain();
        assertEquals("not asked again", dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());

        // Clearing only the responded flag makes the third start ask again, although opt-out is
        // still on from the earlier refusal.
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(false);
        startMain();
        answer("Google Analytics", DialogInterface.BUTTON_POSITIVE, "Allow");
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
        pageLoaded(BASE + "/Events.aspx");
        tap("Home");
        // The hits carry the page path in lower case and the tracking id set at the start of this
        // test.
        String hits = ShadowLog.getLogsForTag("GAv4").toString();
        assertTrue(hits, hits.contains("&ea=Viewed /events.aspx, &ec=Mobile App Page Loads"));
        assertTrue(hits, hits.contains("&ea=Tapped Home, &ec=Mobile App Navigation Touches, &ev=0, &t=event, &tid=UA-1-1"));
    }

    @Test
    public void launcherStartShowsTheServersMenuAndTheStartPageAndTheHamburgerOpensTheDrawer() throws Exception {
        server = startServer();
        // Uses the launch intent the package manager reports for this app, as a launcher tap
        // would.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent[] next = new Intent[1];
        // The splash starts MainActivity after its own work, so the next started intent is polled;
        // a one-slot array lets the lambda store it.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The menu comes from the server asynchronously, so the rows are awaited before being
        // read.
        waitFor(() -> !texts().isEmpty());

        assertEquals(VISITOR_MENU, texts());
        // The icons are identified by the resource id each drawable was created from.
        assertEquals(R.drawable.home, shadowOf(((ImageView) row(0).findViewById(R.id.MenuItemIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.page, shadowOf(((ImageView) row(1).findViewById(R.id.MenuItemIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Events", ((TextView) row(1).findViewById(R.id.MenuItemText)).getText().toString());
        assertHighlighted("Home");
        // The header stays empty while nobody is signed in.
        assertEquals("", header());
        assertEquals(BASE + "/Default.aspx", lastLoaded());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.HeaderHamburger).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer instead of finishing the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void menuTapsLoadInternalPagesOpenExternalOnesInTheBrowserAndStartTheNativeScreens() throws Exception {
        server = startServer();
        startMain();
        tap("Login");
        assertEquals(BASE + "/MobileLogin.aspx", lastLoaded());
        // Signing in brings the member menu, which holds the external and native items tapped
        // below.
        signIn("pwong", "sail789");

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.HeaderHamburger).performClick();
        settle(drawer);
        // A tap while the drawer is open also closes it.
        tap("Events");
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(BASE + "/Events.aspx", lastLoaded());
        assertHighlighted("Events");

        // Pro Shop is handed out as an ACTION_VIEW intent instead of being loaded in the web view.
        tap("Pro Shop");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BASE + "/Shop.aspx", browser.getDataString());
        // Pairs of menu text and expected activity class; the text is the assertion message, so a
        // failure names the row.
        String[][] natives = {{"Member Barcode", MemberCardActivity.class.getName()},
                {"Report a Problem", ChooseLocationActivity.class.getName()}, {"Notifications", NotificationsActivity.class.getName()}};
        for (String[] item : natives) {
            tap(item[0]);
            assertEquals(item[0], item[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Neither the external link nor the native screens change the web view's page or the
        // highlighted row.
        assertEquals(BASE + "/Events.aspx", lastLoaded());
        assertHighlighted("Events");
    }

    @Test
    public void signingInOnTheWebPageKeepsTheCookieRefetchesTheMenuRegistersThePushTokenAndFetchesSettings() throws Exception {
        server = startServer();
        startMain();
        String cookie = signIn("pwong", "sail789");

        // The value of the .ASPXFORMSAUTH cookie read back by signIn must be both the stored auth
        // id and an entry in the persistent cookie store.
        assertEquals(cookie, AppManager.getCHOAuthenticationID());
        assertTrue(AppManager.getPersistentCookieStore().getCookies().stream()
                .anyMatch(c -> c.getName().equals(".ASPXFORMSAUTH") && c.getValue().equals(cookie)));
        assertEquals(List.of("Home", "Events", "Dining", "My Account", "Pro Shop", "Member Barcode",
                "Report a Problem", "Notifications", "Logout"), texts());
        assertEquals("Paul Wong", header());
        // Company settings arrive after the menu, so all three values are polled together.
        waitFor(() -> AppManager.getCompanyCode().equals("HYC") && AppManager.getAppSubDomainList().contains("harbouryacht.example")
                && AppManager.getGoogleAnalyticsCode_CHO().equals("UA-10000000-1"));
        // pushes strips the per-device fields, so the remaining JSON can be compared as an exact
        // string.
        assertEquals("[{\"action\":\"register\",\"token\":\"" + TOKEN + "\",\"member\":\"pwong\"}]", pushes());

        // a later page with the same cookie is no new sign-in: nothing is registered again
        pageLoaded(BASE + "/Account.aspx");
        // Gives a wrongly repeated registration time to reach the server before the count is read;
        // without the pause a late request could go unseen.
        Thread.sleep(300);
        idle();
        assertEquals(1, server.kept().getJSONArray("push_tokens").length());
    }

    @Test
    public void logoutClearsTheUserAndCookiesDropsThePushTokenAndShowsTheVisitorMenu() throws Exception {
        server = startServer();
        startMain();
        signIn("pwong", "sail789");

        tap("Logout");
        // The menu refetch and the unregister request both finish asynchronously, so both are
        // awaited.
        waitFor(() -> texts().equals(VISITOR_MENU) && pushes().contains("unregister"));
        assertEquals("", AppManager.getCHOAuthenticationID());
        assertEquals(0, (int) AppManager.getUserID());
        // The concatenation is empty only if all three are empty; a null member number would show
        // up as "null" and fail.
        assertEquals("", AppManager.getUserMemberNumber() + AppManager.getUsername() + header());
        String cookies = CookieManager.getInstance().getCookie(BASE);
        assertFalse(cookies, cookies.contains(".ASPXFORMSAUTH"));
        // Logout drops the auth cookie but must keep the push token and device id cookies.
        assertTrue(cookies, cookies.contains("PushNotificationDeviceToken=\"" + TOKEN + "\"; DeviceID=\"" + AppManager.getDeviceID()));
        assertTrue(AppManager.getPersistentCookieStore().getCookies().isEmpty());
        // Checked with endsWith because the earlier register entry stays in the kept list.
        assertTrue(pushes(), pushes().endsWith("{\"action\":\"unregister\",\"token\":\"" + TOKEN + "\",\"member\":\"pwong\"}]"));
        assertEquals(BASE + "/Default.aspx", lastLoaded());
    }

    @Test
    public void anUnreachableServerLeavesTheMenuEmptyAndAnOfflinePageShowsTheConnectionError() throws Exception {
        // Binding and then stopping makes sure nothing listens on the app's port, so every request
        // fails.
        startServer().stop(); // the server is down
        startMain();
        // Gives the failing menu request time to finish; the menu must then still be empty and the
        // activity still open.
        Thread.sleep(1000);
        idle();
        assertTrue(texts().isEmpty());
        assertFalse(main.isFinishing());

        // A null active network makes the device look offline to the activity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pageLoaded(BASE + "/Default.aspx");
        webView().loadUrl("about:blank");
        answer("Connection error", DialogInterface.BUTTON_POSITIVE, "Retry");
        // Retry is expected to reload the start page under its lower-case path.
        assertEquals(BASE + "/default.aspx", lastLoaded());
    }

    /* ---------------------------------------------------------------- helpers */

    // other test runs on this machine may hold the port for a while
    private static StubServer startServer() throws Exception {
        // The stub has to serve the exact port the app's start page points at.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.StartPage)).getPort();
        // Tries up to 601 times, 200 ms apart, about two minutes in all, then rethrows the last
        // BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start(port);
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    // starts MainActivity as the splash does; an open one is closed first, as when the user left the app
    private void startMain() {
        // The previous activity is taken through pause, stop and destroy so its callbacks run
        // before a new one is built.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        // Only drains posted work; replies from the server are awaited by the callers with
        // waitFor.
        idle();
    }

    // the push registrations the server kept, without their device details
    private String pushes() {
        JSONArray kept = server.kept().optJSONArray("push_tokens");
        for (int i = 0; i < kept.length(); i++) {
            // These fields differ per run and device, so they are removed and the rest compares
            // exactly.
            for (String detail : new String[]{"time", "deviceUID", "platform", "deviceInfo", "OSVersion"}) kept.optJSONObject(i).remove(detail);
        }
        return kept.toString();
    }

    private static void answer(String title, int which, String label) {
        AlertDialog found = null;
        // The loop runs through every dialog, so the last one shown that is still showing with
        // this title wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        assertNotNull(title, found);
        // The label is checked before the click, so pressing the wrong button fails the test.
        assertEquals(label, found.getButton(which).getText().toString());
        found.getButton(which).performClick();
        idle();
    }

    // taps the menu row with this text as a finger would and lets the delayed handling run
    private void tap(String text) throws InterruptedException {
        // The menu may be refetched while the test runs, so the row is awaited first.
        waitFor(() -> texts().contains(text));
        int position = texts().indexOf(text);
        assertTrue(text, position >= 0);
        ((ListView) main.findViewById(R.id.LeftMenuList)).performItemClick(row(position), position, position);
        // Advances the looper clock 600 ms, so handling posted with a delay has run when tap
        // returns.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private View row(int position) {
        idle();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        // getChildAt indexes visible children only, so the first visible position is subtracted; a
        // row scrolled out of view gives null.
        return menu.getChildAt(position - menu.getFirstVisiblePosition());
    }

    private List<String> texts() {
        ListView menu = main.findViewById(R.id.LeftMenuList);
        List<String> texts = new ArrayList<>();
        // Gives an empty list while the adapter is still null, as when the server can't be
        // reached.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            texts.add(((SideMenuItem) menu.getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    private void assertHighlighted(String text) {
        idle();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        int position = texts().indexOf(text);
        // If the text is absent, position is -1, which also demands that no row is checked; the
        // loop then demands exactly one selected item.
        assertEquals(text, position, menu.getCheckedItemPosition());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertEquals(i == position, ((SideMenuItem) menu.getAdapter().getItem(i)).getIsSelected());
        }
    }

    private String header() {
        return ((TextView) main.findViewById(R.id.LeftMenuUser)).getText().toString();
    }

    private WebView webView() {
        return main.findViewById(R.id.WebViewerInContentLayout);
    }

    private String lastLoaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    // the web engine's part: the page at url started and finished loading
    private void pageLoaded(String url) {
        // Takes the client the activity installed and runs both callbacks in order, with no
        // favicon.
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), url, null);
        client.onPageFinished(webView(), url);
        idle();
    }

    // the web engine posts the club's login page, keeps its cookie and loads the page it redirects to
    private String signIn(String user, String password) throws Exception {
        String login = BASE + "/MobileLogin.aspx";
        HttpURLConnection connection = (HttpURLConnection) new URL(login).openConnection();
        // Redirects stay off so the 302's Set-Cookie and Location headers can be read; following
        // them would lose both.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes());
        }
        assertEquals(302, connection.getResponseCode());
        // Stores the auth cookie where the web view's own requests would have left it.
        CookieManager.getInstance().setCookie(login, connection.getHeaderField("Set-Cookie"));
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // loadUrl makes the redirect the last loaded URL, and pageLoaded then lets the activity
        // notice the new cookie.
        webView().loadUrl(redirect);
        pageLoaded(redirect);
        // The header fills once the member menu has come back.
        waitFor(() -> header().length() > 0);
        return AppManager.getCookieValue(CookieManager.getInstance().getCookie(BASE), ".ASPXFORMSAUTH");
    }

    // the drawer slides as frames are drawn; Robolectric draws none, so each frame's scroll step is run here
    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 ms, about 960 ms, is enough for the slide to finish.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds; the result of the last check is asserted after one final
        // idle.
        long end = System.currentTimeMillis() + 15000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out", met);
    }
}
