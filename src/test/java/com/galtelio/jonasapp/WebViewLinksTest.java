/*
 * Tests how MainActivity's web view treats links, calendar files, PDFs, connectivity, certificate
 * errors and file inputs, using Robolectric against the stub server. setUp resets the static
 * browser fragment and AppManager's page flags, clears FileProvider's cache, starts the server and
 * builds MainActivity. Each test then drives the web view client or the chrome client directly:
 * browse() plays the engine's fetch and page callbacks with CookieManager's cookies, override()
 * asks whether a link leaves the web view, and dialog(), click() and alertsShown() inspect the
 * alerts. Activities the app starts are read from the application's shadow queue in the order they
 * were started.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/*
 * Links and downloads in the club's web pages (MainActivity's BrowserFragment, CHOWebViewClient and the
 * chrome client) against the stub server. Robolectric's WebView runs no page: browse() is the engine's
 * part (fetch with the cookies, then onPageStarted/onPageFinished) and the tests call the callbacks a
 * page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewLinksTest {

    private Application app;
    private StubServer server;
    /**
     * Scheme plus StartPage's authority, which includes host and port, so relative paths can be
     * appended.
     */
    private String base;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppManager.setAppContext(app);
        Field browser = MainActivity.class.getDeclaredField("mBrowserView");
        browser.setAccessible(true);
        browser.set(null, null);
        // Marks the page as loaded and untapped, and marks the analytics question as answered, so
        // that question's dialog stays out of the alert count.
        AppManager.setDidFinishLoadingPageOnWebViewStatus(true);
        AppManager.setDidTapOnWebViewStatus(false);
        AppManager.setHasUserRespondedForGoogleAnalyticsPermission(true);
        // FileProvider keeps its roots in a static cache: an earlier test's folders must not leak in
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Uri start = Uri.parse(app.getString(R.string.StartPage));
        base = "http://" + start.getAuthority();
        server = StubServer.start(start.getPort());
        // Building the activity installs the web view's clients; idle() runs the setup work it
        // posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.WebViewerInContentLayout);
        idle();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void linksOpenTheDialerMessagingMailOrBrowserAndOthersLoadInTheWebView() throws Exception {
        // Pages served over HTTPS may not load plain-HTTP content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        browse(base + "/Events.aspx", null);
        // the finished page's new-window links become "_blank(" + URL, a relative link to the engine
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'_blank('+link.href"));
        // A touch down and up at (100, 300), 80 ms apart, on the web view before the link is
        // followed.
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 300, 0));
        // Under base, a "_blank(" path opens the URL inside the brackets in an outside browser.
        assertOpens(base + "/_blank(https://www.example.com/tee-times", Intent.ACTION_VIEW, "https://www.example.com/tee-times");
        assertOpens("tel:+15551234567", Intent.ACTION_DIAL, "tel:+15551234567");
        assertOpens("sms:+15551234567", Intent.ACTION_VIEW, "sms:+15551234567");
        // mailto becomes a SENDTO intent; parsing its data shows that subject and body arrive
        // decoded.
        MailTo mail = MailTo.parse(assertOpens("mailto:pro@club.example?subject=Tee%20time&body=See%20you%20at%209",
                Intent.ACTION_SENDTO, null).getDataString());
        assertEquals("pro@club.example|Tee time|See you at 9", mail.getTo() + "|" + mail.getSubject() + "|" + mail.getBody());
        assertOpens("https://pay.etsemoney.com/checkout?id=7", Intent.ACTION_VIEW, "https://pay.etsemoney.com/checkout?id=7");

        // A page on the club's own host is not overridden, so the web view loads it and nothing
        // starts.
        assertFalse(override(base + "/Shop.aspx"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Robolectric now checks that an activity resolves, and none is registered for mail. The
        // start fails, the link still counts as handled, and a toast explains.
        shadowOf(app).checkActivities(true); // no mail app
        assertTrue(override("mailto:pro@club.example"));
        assertEquals("There are no mail client apps installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarLinkFetchesTheEventWithTheSessionCookieAndOpensTheNewEventScreen() throws Exception {
        browse(base + "/Events.aspx", null); // the visit gives the web session
        // A resource ending in .ics is fetched by the app, not loaded, and ends in a new-event
        // intent.
        client().onLoadResource(webView, base + "/CHO/Events/SummerBBQ.ics");
        Intent event = waitForStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Summer BBQ", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Clubhouse terrace", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Burgers, salads and live music on the terrace.", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // DTSTART and DTEND become epoch milliseconds: 21:00 UTC on 14 June to midnight UTC.
        assertEquals(Instant.parse("2025-06-14T21:00:00Z").toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2025-06-15T00:00:00Z").toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // an event file without an end: the event ends when it starts
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            // The file has DTSTART but no DTEND.
            byte[] ics = "BEGIN:VEVENT\r\nDTSTART:20250614T210000Z\r\nSUMMARY:Open day\r\nEND:VEVENT\r\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ics.length);
            exchange.getResponseBody().write(ics);
            exchange.close();
        });
        other.start();
        client().onLoadResource(webView, "http://localhost:" + other.getAddress().getPort() + "/CHO/Events/OpenDay.ics");
        Intent openDay = waitForStartedActivity();
        // The intent is read before the server stops; the fetch is already done.
        other.stop(0);
        assertEquals(Instant.parse("2025-06-14T21:00:00Z").toEpochMilli(), openDay.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // a dining reservation's file needs a member: signed out, the fetch fails
        client().onLoadResource(webView, base + "/CHO/DiningReservations/Reservation.ics");
        // Without a member's cookie, the reservation fetch fails: an error alert and no intent.
        assertTrue(dialog("Add To Calendar Error").isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pdfLinkAsksOnceSavesUnderDownloadsAndOpensInAPdfViewer() throws Exception {
        // Granting storage up front means the PDF step starts with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs(); // as on a device
        String folder = app.getString(R.string.app_name);
        // The login post is answered with a redirect, so browse returns its Location, which is
        // then visited like a page to finish signing in.
        String redirect = browse(base + "/MobileLogin.aspx", "user=pwong&password=sail789");
        browse(redirect, null);
        browse(base + "/Account.aspx", null);

        client().onLoadResource(webView, base + "/Documents/Newsletter.pdf");
        // The first PDF asks first, and the message names the Downloads subfolder named after the
        // app.
        AlertDialog ask = dialog("View Newsletter");
        assertTrue(shadowOf(ask).getMessage().toString().contains(Environment.DIRECTORY_DOWNLOADS + "/" + folder));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpensSavedPdf(new File(downloads, folder + "/Newsletter.pdf"));

        // The same link again opens the saved file with no second question, so one alert in all.
        client().onLoadResource(webView, base + "/Documents/Newsletter.pdf"); // not asked again
        assertOpensSavedPdf(new File(downloads, folder + "/Newsletter.pdf"));
        assertEquals(1, alertsShown());

        client().onLoadResource(webView, base + "/Files/Missing.pdf");
        // A PDF the server cannot serve ends in a toast, not a viewer.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There seems to be a problem downloading the PDF file attachment.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageFinishedOfflineOffersRetryAndPullToRefreshReloadsThePage() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // An active network that reports itself as disconnected, rather than none at all.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        browse(base + "/Events.aspx", null);
        AlertDialog offline = dialog("Connection error");
        // The dialog cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(offline).isCancelable());
        // Back online before Retry, so the reload is not met with the dialog again.
        connectivity.setActiveNetworkInfo(online);
        assertEquals("Retry", click(offline, DialogInterface.BUTTON_POSITIVE));
        // Retry reloads the failed page; the URL is compared ignoring case.
        assertTrue(shadowOf(webView).getLastLoadedUrl().equalsIgnoreCase(base + "/Events.aspx"));

        browse(base + "/Shop.aspx", null);
        assertEquals(1, alertsShown()); // online: no dialog
        // pull-to-refresh: the layout's gesture ends in its refresh listener
        SwipeRefreshLayout swipe = main.findViewById(R.id.WebViewerSwipeRefreshLayout);
        swipe.setRefreshing(true);
        // The refresh listener is private in SwipeRefreshLayout and is called directly, as the end
        // of the pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refresh reloads the page the web view shows.
        assertEquals(base + "/Shop.aspx", shadowOf(webView).getLastLoadedUrl());
        client().onPageFinished(webView, base + "/Shop.aspx");
        // The page-finished callback stops the refresh indicator.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void untrustedCertificateAsksAndProceedingTrustsTheHost() throws Exception {
        String url = "https://secure.example.test/pay";
        // An untrusted-CA error for secure.example.test, handed to the client with a mocked
        // handler.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("secure.example.test", "Unknown CA", "20250101000000Z", "20300101000000Z"), url);

        SslErrorHandler refused = Mockito.mock(SslErrorHandler.class);
        client().onReceivedSslError(webView, refused, error);
        AlertDialog ask = dialog("Host Certificate Trust Issue");
        assertTrue(shadowOf(ask).getMessage().toString().contains("[secure.example.test]"));
        // Return to Safety cancels the load and leaves the trusted-host list empty.
        assertEquals("Return to Safety", click(ask, DialogInterface.BUTTON_NEGATIVE));
        Mockito.verify(refused).cancel();
        Mockito.verify(refused, Mockito.never()).proceed();
        assertTrue(AppManager.getListTrustedHosts().isEmpty());

        // Following a link to this host is not overridden, so the web view loads it.
        assertFalse(override(url));
        SslErrorHandler accepted = Mockito.mock(SslErrorHandler.class);
        client().onReceivedSslError(webView, accepted, error);
        AlertDialog askAgain = dialog("Host Certificate Trust Issue");
        // Proceed Anyway lets the load go on and adds the host to the trusted list.
        assertEquals("Proceed Anyway", click(askAgain, DialogInterface.BUTTON_POSITIVE));
        Mockito.verify(accepted).proceed();
        assertEquals(List.of("secure.example.test"), AppManager.getListTrustedHosts());

        SslErrorHandler trusted = Mockito.mock(SslErrorHandler.class);
        // An error from a trusted host proceeds without asking, so only two alerts have been
        // shown.
        client().onReceivedSslError(webView, trusted, error);
        Mockito.verify(trusted).proceed();
        assertEquals(2, alertsShown());

        // another host's resource, after a link to the trusted host: asked about its own host
        SslErrorHandler other = Mockito.mock(SslErrorHandler.class);
        // Trust is kept per host: cdn.example.test is asked about and not let through.
        client().onReceivedSslError(webView, other, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("cdn.example.test", "Unknown CA", "20250101000000Z", "20300101000000Z"), "https://cdn.example.test/app.js"));
        assertTrue(shadowOf(dialog("Host Certificate Trust Issue")).getMessage().toString().contains("[cdn.example.test]"));
        Mockito.verify(other, Mockito.never()).proceed();
    }

    @Test
    public void fileInputAsksForCameraAndStorageThenHandsTheTakenOrPickedPictureBack() throws Exception {
        // Registering a camera app makes the capture intent resolvable.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> handedBack = new ArrayList<>();

        // camera refused: nothing goes back to the page, and the app explains
        assertTrue(chrome.onShowFileChooser(webView, handedBack::add, null));
        answerPermission(Manifest.permission.CAMERA, false);
        assertEquals(1, handedBack.size());
        assertNull(handedBack.get(0));
        assertTrue(shadowOf(dialog("Functionality Limited")).getMessage().toString().contains("camera access has not been granted"));

        // both granted: the chooser offers camera and gallery; the photo taken goes back
        chrome.onShowFileChooser(webView, handedBack::add, null);
        answerPermission(Manifest.permission.CAMERA, true);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent[] offered = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The chooser offers capture first and pick second.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " " + Intent.ACTION_PICK, offered[0].getAction() + " " + offered[1].getAction());
        // the camera writes the app's file through the app's provider
        Uri photo = offered[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.mobile.sampleorg.provider", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/external_files/" + Environment.DIRECTORY_PICTURES + "/" + app.getString(R.string.app_name) + "/IMG_"));
        // The camera app gets write access to the provider URI it fills.
        assertTrue((offered[0].getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // A capture result has no data, so the app hands back the output URI it made.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertArrayEquals(new Uri[]{photo}, handedBack.get(1));

        // a picture picked from the gallery, permissions already given
        chrome.onShowFileChooser(webView, handedBack::add, null);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // A gallery result carries its URI as data, and that URI goes back to the page.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertArrayEquals(new Uri[]{picked}, handedBack.get(2));
    }

    // the system's permission screen asked for one permission; the member answers
    private void answerPermission(String permission, boolean grant) {
        // Robolectric records each permission request as an activity started for result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[]{permission}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (grant) shadowOf(app).grantPermissions(permission);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivering the answer as that request's result makes the activity get its permission
        // callback; the shadow grant makes later permission checks agree.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    private Intent assertOpens(String url, String action, String data) {
        // The URL doubles as the assertion message, so a failure names the link.
        assertTrue(url, override(url));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(url, action, started.getAction());
        if (data != null) assertEquals(data, started.getDataString());
        return started;
    }

    private boolean override(String url) {
        WebResourceRequest request = Mockito.mock(WebResourceRequest.class);
        Mockito.when(request.getUrl()).thenReturn(Uri.parse(url));
        // A main-frame request, as a link tapped on the page would be.
        Mockito.when(request.isForMainFrame()).thenReturn(true);
        return client().shouldOverrideUrlLoading(webView, request);
    }

    private void assertOpensSavedPdf(File saved) throws Exception {
        Intent view = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets the provider URI of the saved file, read access to it, and a file with
        // the stub's PDF bytes.
        assertEquals(FileProvider.getUriForFile(app, "com.example.mobile.sampleorg.provider", saved), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/stubserver/newsletter.pdf")), Files.readAllBytes(saved.toPath()));
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    // The engine's part for a page: fetch (or post) it with the cookies held, keep those sent, show it and
    // report it started and finished. Returns the redirect's location, if the answer is one.
    private String browse(String url, String form) throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Sends the cookies CookieManager holds for the URL, as the engine would.
        if (cookies.getCookie(url) != null) connection.setRequestProperty("Cookie", cookies.getCookie(url));
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) header.getValue().forEach(c -> cookies.setCookie(url, c));
        }
        connection.disconnect();
        // For example, 302 / 100 is 3: a redirect returns its Location and fires no page
        // callbacks, so the caller decides whether to follow it.
        if (status / 100 == 3) return connection.getHeaderField("Location");
        // Adds the URL to the web view's history, so later reloads use it.
        shadowOf(webView).pushEntryToHistory(url);
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
        idle();
        return null;
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it took off the queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    private static AlertDialog dialog(String title) throws InterruptedException {
        // String.valueOf turns a missing title into "null", so an untitled dialog never matches.
        // Waits up to 10 s.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(title, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String click(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        idle();
        // Returns the button's label, so tests can check which action they pressed.
        return button.getText().toString();
    }

    // alert dialogs shown so far, leaving out the page-loading progress dialog
    private static int alertsShown() {
        int count = 0;
        // Counts by exact class, so AlertDialog subclasses are not counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.getClass() == AlertDialog.class) count++;
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 10 s, running main-thread work every 50 ms, with one more idle after the loop
     * for the last poll's posted work.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }
}
