package com.galtelio.jonasapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/*
 * AppStart: runs the app the way Android does, with Robolectric as its host, against the stub server
 * (stubs/stubserver, started here unless something already listens on the StartPage port): the
 * launcher's SplashActivity hands over to MainActivity, which fetches its side menu from the server
 * and loads its start page. With -Duser=... -Dpassword=... (and -Dpasscode=... for a member who needs
 * one) it then signs in as a user would: taps Login in the menu and posts the server's login page.
 * Prints the menu items, the signed-in name and the URL that the web view loaded, and saves
 * target/main-screen.png and target/main-menu.png (the side menu open). Asserts nothing; its name
 * keeps it out of the test run:
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Duser=jsmith -Dpassword=golf123]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.StartPage)).getPort();
        // Reuses a server already on the port and only starts, and later stops, one of its own.
        StubServer server = isListening(port) ? null : StubServer.start(port);
        System.out.println(server == null ? "Using the server already listening on port " + port
                : "Started stubserver.StubServer on port " + port);
        try {
            run(app);
            // The kept data is printed only for the server started here.
            if (server != null) System.out.println("The server kept: " + server.kept().toString(2));
        } finally {
            if (server != null) server.stop();
        }
    }

    private void run(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out. waitFor does not fail on
        // timeout, so a missing hand-over surfaces as a NullPointerException on the next line.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        System.out.println("Splash handed over to " + next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ListView menu = main.findViewById(R.id.LeftMenuList);
        TextView user = main.findViewById(R.id.LeftMenuUser);
        WebView webView = main.findViewById(R.id.WebViewerInContentLayout);
        // The side menu fills only after the server's menu answer arrives; up to 15 s.
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0, 15000);
        // the web engine's part: fetch the page the app loaded and report it loaded
        browse(webView, shadowOf(webView).getLastLoadedUrl(), null);

        String name = System.getProperty("user");
        if (name != null && !name.isEmpty()) {
            signIn(main, menu, user, webView, name);
        }

        ListAdapter items = menu.getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            texts.append(i == 0 ? "" : ", ").append(((SideMenuItem) items.getItem(i)).getText());
        }
        System.out.println("Menu items: " + texts);
        System.out.println("Signed-in name: '" + user.getText() + "'");
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());

        save(main, "target/main-screen.png");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        save(main, "target/main-menu.png");
    }

    private void signIn(MainActivity main, ListView menu, TextView user, WebView webView, String name) throws Exception {
        int login = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches on the item's value, not its text, ignoring case; if several match, the last
            // one wins.
            if ("login".equalsIgnoreCase(((SideMenuItem) menu.getAdapter().getItem(i)).getValue())) login = i;
        }
        if (login < 0) {
            System.out.println("The menu has no Login item");
            return;
        }
        View row = menu.getAdapter().getView(login, null, menu);
        // The position is also passed as the row id.
        menu.performItemClick(row, login, login);
        // Advances the main looper clock by 600 ms so tasks the click scheduled run before the URL
        // is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        String loginPage = shadowOf(webView).getLastLoadedUrl();
        browse(webView, loginPage, null);

        // A missing password is sent as empty; passcode is added only when the property is set.
        String form = "user=" + enc(name) + "&password=" + enc(System.getProperty("password", ""));
        if (System.getProperty("passcode") != null) {
            form += "&passcode=" + enc(System.getProperty("passcode"));
        }
        String redirect = browse(webView, loginPage, form);
        // null means the answer was no redirect, i.e. the login page came back instead of signing
        // in.
        if (redirect == null) {
            System.out.println("The login page did not sign " + name + " in");
            return;
        }
        // loadUrl makes the redirect the last loaded URL, as the app would see it; browse then
        // fetches it.
        webView.loadUrl(redirect);
        browse(webView, redirect, null);
        // Sign-in counts as done once the side menu shows a user name.
        waitFor(() -> user.getText().length() > 0, 15000);
    }

    // What the web engine does for a page: GET (or POST the form) with the cookies it holds, keep the
    // cookies it is sent, and tell the app's WebViewClient that the page started and finished.
    // Returns the redirect's location, if the answer is one.
    private static String browse(WebView webView, String url, String form) throws IOException {
        CookieManager cookies = CookieManager.getInstance();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header and any cookies set with it are seen
        // here.
        connection.setInstanceFollowRedirects(false);
        String held = cookies.getCookie(url);
        if (held != null) connection.setRequestProperty("Cookie", held);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call sends the request; the form body has already been written.
        int status = connection.getResponseCode();
        // The status line's header key is null; equalsIgnoreCase(null) is false, so it is skipped.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) cookies.setCookie(url, cookie);
            }
        }
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // Any 3xx with a Location, e.g. 302 (302 / 100 = 3), returns before the WebViewClient is
        // told anything.
        if (status / 100 == 3 && location != null) return location;

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    }

    private static void save(MainActivity main, String path) throws IOException {
        View decor = main.getWindow().getDecorView();
        // With w360dp-h640dp-xhdpi (density 2) the window is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Gives up silently at the deadline, so callers check the condition themselves; the main
     * looper is idled once more either way.
     */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isListening(int port) {
        try (Socket socket = new Socket()) {
            // Anything that accepts within 300 ms counts as listening; a refused or timed-out
            // connect returns false.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Form encoding: a space becomes "+", and "&" and "=" are escaped so values cannot split the
     * form.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
