/*
 * Exercises push messaging end to end under Robolectric. FCMPushReceiverService gets new tokens
 * and data messages, and MainActivity and NotificationsActivity show them. A StubServer on the
 * start page's port plays the club server for sign-in and token registration. Tests sign in by
 * posting the login form themselves and handing the redirect to the web view client, then poll
 * with waitFor while work crosses threads. Static state left by an earlier test or launch is
 * cleared by freshProcess around each test and by relaunch, so whatever survives a relaunch was
 * not held in those statics.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * URLs under this address stand for the club's own pages in the url-type messages below.
     */
    private static final String BASE = "http://localhost:8765";
    private Application app;
    private StubServer server;
    private FCMPushReceiverService service;
    /**
     * Every activity controller built here, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Run before setAppContext so the cleared AppManager instance is not reused.
        freshProcess();
        AppManager.setAppContext(app);
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        // Clears cookies an earlier test set; the null means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
        // The stub server takes the port of the StartPage string, so the app's requests reach it.
        server = StubServer.start(Uri.parse(app.getString(R.string.StartPage)).getPort());
        // create() runs only the service's onCreate; the tests then call its callbacks directly.
        service = Robolectric.buildService(FCMPushReceiverService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : started) {
            // Skips controllers a test has already destroyed itself.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        server.stop();
        freshProcess();
    }

    // What a new process starts without: the static browser fragment, AppManager's instance and domain list,
    // the broadcast receivers of activities left by earlier tests
    private static void freshProcess() throws Exception {
        setStatic(MainActivity.class, "mBrowserView", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AppManager.class, "sSharedInstance", null);
        // The domain list is cleared through AppManager's setter rather than by reflection.
        AppManager.setAppSubDomainList(null);
    }

    @Test
    public void newTokenIsKeptAnnouncedAndRegisteredForTheSignedInMember() throws Exception {
        List<String> announced = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction() + " " + intent.getStringExtra("token"));
            }
        };
        // One receiver hears both outcomes; each is recorded as the action followed by its token
        // extra.
        for (String action : new String[]{"RegistrationSuccess", "RegistrationError"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
        ActivityController<MainActivity> main = start();

        // An empty token is announced as RegistrationError with no token extra, which shows as
        // "RegistrationError null".
        service.onNewToken("");
        // no one signed in: kept and taken by MainActivity, registered once a member signs in
        service.onNewToken("tok-A");
        idle();
        assertEquals(List.of("RegistrationError null", "RegistrationSuccess tok-A"), announced);
        assertEquals("tok-A", AppManager.getFirebaseToken());
        assertEquals("tok-A", AppManager.getDeviceToken());
        // Nothing is registered with the server while no one is signed in.
        assertEquals(0, pushTokens().length());
        signIn(main.get(), "pwong", "sail789");
        // Registration goes out over HTTP once a member signs in, so the server's list is polled
        // until it holds one entry.
        waitFor(() -> pushTokens().length() == 1);
        assertRegistered(pushTokens().getJSONObject(0), "tok-A");

        // the member is still signed in when the app starts again and a new token comes
        main = relaunch(main);
        // With the member still signed in after the relaunch, the new token is registered at once
        // as the second entry.
        service.onNewToken("tok-B");
        waitFor(() -> pushTokens().length() == 2);
        assertRegistered(pushTokens().getJSONObject(1), "tok-B");
        assertEquals("tok-B", AppManager.getDeviceToken());
    }

    /**
     * A register entry names the token, the member "pwong" and the device ID that AppManager
     * reports.
     */
    private static void assertRegistered(JSONObject push, String token) throws Exception {
        assertEquals("register", push.getString("action"));
        assertEquals(token, push.getString("token"));
        assertEquals("pwong", push.getString("member"));
        assertEquals(AppManager.getDeviceID(), push.getString("deviceUID"));
    }

    @Test
    public void messageForTheSignedInMemberIsKeptOnTopPostedAndShownOthersAreNot() throws Exception {
        ActivityController<MainActivity> main = start();
        signIn(main.get(), "pwong", "sail789");

        // In these tests, UserID 503 is the member who signs in as pwong; 501 is someone else.
        service.onMessageReceived(message("UserID", "503", "Type", "alert", "Title", "Course closed", "Text", "Frost delay until 10am"));
        idle();
        List<android.app.Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Frost delay until 10am", shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(MainActivity.class.getName(), tapOn("Course closed").getComponent().getClassName());
        assertDialog("Course closed", "Frost delay until 10am"); // the choshowmessage broadcast reached MainActivity

        // another member's message is neither kept nor opened
        ShadowAlertDialog.reset();
        service.onMessageReceived(message("UserID", "501", "Type", "alert", "Title", "For John", "Text", "Your lesson"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The other member's message is not added, so the kept list still holds one.
        assertEquals(1, AppManager.getSharedInstance().getNotificationList().size());

        // keys in any case; untitled
        service.onMessageReceived(message("userid", "503", "TYPE", "Alert", "text", "Range open"));
        idle();
        assertDialog("Club Notification", "Range open");

        // After the relaunch the kept list still holds both of this member's messages, newest
        // first: the untitled "Range open", then "Course closed".
        main = relaunch(main);
        List<Notification> kept = AppManager.getSharedInstance().getNotificationList();
        assertEquals(2, kept.size());
        assertEquals("Range open", kept.get(0).getText());
        assertEquals("Course closed", kept.get(1).getTitle());
    }

    @Test
    public void openingShowsTheDialogForItsTypeAndTheURLGoesToTheWebViewWithCookiesOrTheBrowser() throws Exception {
        ActivityController<MainActivity> main = start();
        signIn(main.get(), "pwong", "sail789");

        // the app is closed when the member taps the notifications: another member's opens nothing,
        // the url one on the club's domain offers "Access URL", which loads it in the web view
        service.onMessageReceived(message("UserID", "501", "Type", "alert", "Title", "For John", "Text", "Your lesson"));
        service.onMessageReceived(message("UserID", "503", "Type", "url", "Title", "Menu", "Text", "Tonight's menu", "URL", BASE + "/Dining.aspx"));
        idle();
        // Destroyed so that each tap below starts MainActivity as if the app were closed.
        main.pause().stop().destroy();
        ShadowAlertDialog.reset();
        // The other member's message was still posted, so its notification can be tapped, but
        // starting from its intent opens no dialog.
        main = start(tapOn("For John"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.pause().stop().destroy();
        main = start(tapOn("Menu"));
        // accept returns the positive button's label, "Access URL" for a url message without a
        // label of its own.
        assertEquals("Access URL", accept(assertDialog("Menu", "Tonight's menu")));
        assertEquals(BASE + "/Dining.aspx", shadowOf(webView(main.get())).getLastLoadedUrl());

        // on a club sub domain (GetDomainList): loaded there with the session cookies
        String shop = "http://shop.sgcc.example/pro?item=7";
        // Type "URL" in upper case, no title, so the dialog is headed "Club Notification";
        // ActionButtonLabel sets the button text.
        service.onMessageReceived(message("UserID", "503", "Type", "URL", "Text", "New clubs in", "URL", shop, "ActionButtonLabel", "Shop now"));
        idle();
        assertEquals("Shop now", accept(assertDialog("Club Notification", "New clubs in")));
        MainActivity shown = main.get();
        // Polled for up to ten seconds until the web view's last loaded URL is the shop page.
        waitFor(() -> shop.equals(shadowOf(webView(shown)).getLastLoadedUrl()));
        String cookies = CookieManager.getInstance().getCookie("http://shop.sgcc.example");
        // The cookie string is the failure message; the sign-in cookie on the sub domain must
        // carry AppManager's authentication ID.
        assertTrue(cookies, cookies.contains(".ASPXFORMSAUTH=" + AppManager.getCHOAuthenticationID()));

        // anywhere else: the browser
        service.onMessageReceived(message("UserID", "503", "Type", "url", "Text", "Read the news", "URL", "https://news.example.org/club"));
        idle();
        accept(assertDialog("Club Notification", "Read the news"));
        Intent[] browser = new Intent[1];
        // The assignment inside the lambda keeps the started intent once it appears.
        waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("https://news.example.org/club", browser[0].getDataString());
        // The web view is left on the shop page when the browser opens instead.
        assertEquals(shop, shadowOf(webView(shown)).getLastLoadedUrl());

        // resetpassword: OK loads its URL
        service.onMessageReceived(message("UserID", "503", "Type", "resetpassword", "Title", "Password", "Text", "Set a new password", "URL", BASE + "/MobileLogin.aspx?reset=1"));
        idle();
        accept(assertDialog("Password", "Set a new password"));
        assertEquals(BASE + "/MobileLogin.aspx?reset=1", shadowOf(webView(shown)).getLastLoadedUrl());
    }

    @Test
    public void notificationsScreenListsTheMembersNewestFirstOpensThemAndLogoutEmptiesIt() throws Exception {
        ActivityController<MainActivity> main = start();
        signIn(main.get(), "pwong", "sail789");
        service.onMessageReceived(message("UserID", "503", "Type", "alert", "Text", "Range open"));
        service.onMessageReceived(message("UserID", "503", "Type", "url", "Title", "Menu", "Text", "Tonight's menu", "URL", BASE + "/Dining.aspx"));
        idle();

        ActivityController<NotificationsActivity> list = openNotifications(main);
        ListView rows = list.get().findViewById(R.id.NotificationsList);
        // Rows are newest first; the untitled "Range open" shows as "Club Notification".
        assertRows(rows, "Menu", "Club Notification");
        // one that comes while the list is open joins the top
        service.onMessageReceived(message("UserID", "503", "Type", "alert", "Title", "Regatta", "Text", "Saturday 9am"));
        idle();
        assertRows(rows, "Regatta", "Menu", "Club Notification");

        ShadowAlertDialog.reset();
        // Row 1 is "Menu"; opening it shows its dialog, whose button closes the list and loads the
        // URL in MainActivity.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        accept(assertDialog("Menu", "Tonight's menu"));
        assertTrue(list.get().isFinishing());
        assertEquals(BASE + "/Dining.aspx", shadowOf(webView(main.get())).getLastLoadedUrl());
        list.pause().stop().destroy();
        // openNotifications paused MainActivity, so it is resumed before its menu is used.
        main.resume();

        tapMenu(main.get(), "Logout");
        ListView menu = main.get().findViewById(R.id.LeftMenuList);
        // Logout finishes once the menu's last item turns into "Login".
        waitFor(() -> ((SideMenuItem) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).getText().equals("Login"));
        // the visitor's menu has no Notifications item; the screen itself shows nothing now
        main.pause();
        // Built directly, since the visitor's menu offers no way in.
        list = Robolectric.buildActivity(NotificationsActivity.class).setup();
        started.add(list);
        rows = list.get().findViewById(R.id.NotificationsList);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.NoNotificationsText).getVisibility());
        list.pause().stop().destroy();
        main.resume();

        // signed out, a message is not kept; signed in again, the member's list is back
        service.onMessageReceived(message("UserID", "503", "Type", "alert", "Text", "While away"));
        idle();
        signIn(main.get(), "pwong", "sail789");
        list = openNotifications(main);
        // The signed-out message "While away" is missing, and the member's three earlier ones are
        // back.
        assertRows(list.get().findViewById(R.id.NotificationsList), "Regatta", "Menu", "Club Notification");
    }

    /**
     * Opens the screen the way the menu does: the started intent is taken and checked,
     * MainActivity is paused and the list is built from that same intent.
     */
    private ActivityController<NotificationsActivity> openNotifications(ActivityController<MainActivity> main) {
        tapMenu(main.get(), "Notifications");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        main.pause();
        ActivityController<NotificationsActivity> list = Robolectric.buildActivity(NotificationsActivity.class, next).setup();
        started.add(list);
        return list;
    }

    /**
     * The adapter count must equal the number of titles, and each row view built from the adapter
     * must show its title in order.
     */
    private static void assertRows(ListView rows, String... titles) {
        assertEquals(titles.length, rows.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.NotificationTitle)).getText().toString());
        }
    }

    /**
     * Clicks the first menu item whose text matches and advances the looper 600 ms for the work
     * that click posts; with no match it fails the test.
     */
    private static void tapMenu(MainActivity main, String text) {
        ListView menu = main.findViewById(R.id.LeftMenuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(((SideMenuItem) menu.getAdapter().getItem(i)).getText())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    // The Intent that a tap on the posted notification with this title starts
    private Intent tapOn(String title) {
        for (android.app.Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The shadow of the notification's PendingIntent hands back the Intent it wraps.
            if (title.equals(shadowOf(posted).getContentTitle().toString())) return shadowOf(posted.contentIntent).getSavedIntent();
        }
        throw new AssertionError("no notification " + title);
    }

    // ---------------------------------------------------------------- helpers

    private static RemoteMessage message(String... keysAndValues) {
        java.util.Map<String, String> data = new HashMap<>();
        data.put("from", "1234567890"); // the push service always names the sender
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    private static AlertDialog assertDialog(String title, String text) {
        // Returns null when no dialog was opened since the last reset, which makes the isShowing
        // call fail the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    // Taps the dialog's positive button; returns its label
    private static String accept(AlertDialog dialog) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.performClick();
        // Lets work that the button posts run before the caller checks its result.
        idle();
        return button.getText().toString();
    }

    /**
     * Wraps checked exceptions so the call can be used inside a BooleanSupplier for waitFor.
     */
    private JSONArray pushTokens() {
        try {
            return server.kept().getJSONArray("push_tokens");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<MainActivity> start() throws Exception {
        return start(null);
    }

    /**
     * A null intent starts MainActivity as from the launcher. The menu is awaited because it fills
     * in after setup, and the tests click its items.
     */
    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(main);
        ListView menu = main.get().findViewById(R.id.LeftMenuList);
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        return main;
    }

    /**
     * Destroying the activity and clearing the statics stands for a new process, so whatever shows
     * up afterwards was not held in those statics.
     */
    private ActivityController<MainActivity> relaunch(ActivityController<MainActivity> main) throws Exception {
        main.pause().stop().destroy();
        freshProcess();
        return start();
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.WebViewerInContentLayout);
    }

    // Posts the server's login page as the browser would; the web view then reports the page it is sent to
    private static void signIn(MainActivity main, String user, String password) throws Exception {
        String login = AppManager.getMobileLoginURL();
        HttpURLConnection post = (HttpURLConnection) new URL(login).openConnection();
        // Redirects are not followed, so the 302 and its Set-Cookie and Location headers can be
        // read here.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // The session cookie is stored for the login URL so the web view and the app see the
        // signed-in session.
        CookieManager.getInstance().setCookie(login, post.getHeaderField("Set-Cookie"));
        String page = post.getHeaderField("Location");
        webView(main).loadUrl(page);
        // The finished load is reported by hand because the web view fetches nothing; the app
        // reads the sign-in from that page.
        shadowOf(webView(main)).getWebViewClient().onPageFinished(webView(main), page);
        // Returns once AppManager holds a member ID above zero.
        waitFor(() -> AppManager.getUserID() > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; each round runs due main-looper tasks before testing the condition
        // and sleeps 50 ms between tries.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Only for static fields, as the null target shows.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
