/*
 * Test support for the activity-tracking tests: it prepares a Robolectric device and the stub
 * server, signs MainActivity in by posting the login form and replaying the web engine's cookie
 * and page-finished steps, and plays the Bluetooth scan by calling the beacon manager's range
 * notifiers. Construction resets the shared singletons and sets the device state. Tests then call
 * signIn, watchedRegion and range in that order, and close at the end, which stops the proximity
 * manager and the server and resets the singletons again. The remaining helpers read the server's
 * kept uploads and MainActivity's log, and poll with waitFor.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.radiusnetworks.proximity.analytics.Analytics;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/*
 * What the activity-tracking tests share: the stub server, a device with BLE (Bluetooth off, the
 * write-settings right not given), MainActivity signed in as the web engine would sign in, and the
 * Bluetooth scan's part: handing the range notifiers registered with the beacon manager the region
 * and beacons that a scan would.
 */
final class TrackingSession {

    /**
     * The proximity UUID of the beacons built by beacon() and checked in uploads.
     */
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started on the StartPage port, so the app's requests reach it.
     */
    final StubServer server;
    /**
     * Set by the first signIn; later calls reuse the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    TrackingSession() throws Exception {
        // Clears singletons left by an earlier test before any new state is set.
        resetShared();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth is reported present but switched off; the write-settings app op is refused.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        server = StubServer.start(Uri.parse(app.getString(R.string.StartPage)).getPort());
    }

    void close() throws Exception {
        // Stops the proximity manager first, so nothing is still posting when the server goes
        // away.
        ProximityManager.getInstance().stopManager();
        server.stop();
        resetShared();
    }

    // singletons that outlive a test: the browser fragment, the beacon manager, analytics, AppManager's beacon state
    static void resetShared() throws Exception {
        setStatic(MainActivity.class, "mBrowserView", null);
        setStatic(BeaconManager.class, "sInstance", null);
        setStatic(Analytics.class, "instance", null);
        AppManager appManager = AppManager.getSharedInstance();
        // Resets AppManager's beacon state: no ranged beacons, an empty device list and an empty
        // access token.
        appManager.beaconsRanged.clear();
        appManager.beaconsFromAPI = new JSONArray();
        appManager.beacon_APIAccessToken = "";
    }

    // Posts the server's login page and hands its cookie to the web view client, as the web engine would
    void signIn(String user, String password, String name) throws Exception {
        if (main == null) {
            // Builds MainActivity only once and waits until the side menu has items.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            ListView menu = main.findViewById(R.id.LeftMenuList);
            waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        }
        String login = AppManager.getMobileLoginURL();
        HttpURLConnection connection = (HttpURLConnection) new URL(login).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The login answer must be a redirect, and its Location becomes the finished page's URL.
        assertEquals(302, connection.getResponseCode());
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                // Each Set-Cookie header goes into CookieManager under the login URL, where the
                // web view client reads it.
                for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(login, cookie);
            }
        }
        WebView webView = main.findViewById(R.id.WebViewerInContentLayout);
        // Calls the client's page-finished callback directly, since Robolectric's WebView loads no
        // page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, connection.getHeaderField("Location"));
        TextView userName = main.findViewById(R.id.LeftMenuUser);
        // Polls until the side menu shows the member's name, which marks the signed-in state, then
        // checks the name exactly after trimming.
        waitFor(() -> userName.getText().toString().contains(name));
        assertEquals(name, userName.getText().toString().trim());
    }

    void tapMenuItem(String text) {
        ListView menu = main.findViewById(R.id.LeftMenuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Finds the first item whose text matches exactly, clicks it, then advances the main
            // looper 600 ms so delayed work runs. Throws if no item matches.
            if (text.equals(((SideMenuItem) menu.getAdapter().getItem(i)).getText())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    BeaconManager beaconManager() {
        return BeaconManager.getInstanceForApplication(app);
    }

    // the region the beacon manager ranges for the kit's beacon with this minor, once the kit is synced
    Region watchedRegion(int minor) throws Exception {
        // Waits until exactly three regions are ranged, then matches on the third identifier.
        waitFor(() -> beaconManager().getRangedRegions().size() == 3);
        for (Region region : beaconManager().getRangedRegions()) {
            if (region.getId3().toInt() == minor) return region;
        }
        throw new AssertionError("No ranged region for minor " + minor + ": " + beaconManager().getRangedRegions());
    }

    static Beacon beacon(int minor) {
        // Major is always "1"; the minor also ends the Bluetooth address, e.g. minor 2 gives
        // "00:11:22:33:44:02".
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).setBluetoothAddress("00:11:22:33:44:0" + minor).build();
    }

    // one ranging tick of the scan
    void range(Region region, Beacon... seen) {
        // Every registered notifier gets the same beacon list and region, and the main looper then
        // runs the work they post.
        for (RangeNotifier notifier : beaconManager().getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(seen), region);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // MainActivity's Encore calls after a sighting: token at once, devices at 3 s, check-in at 6 s
    void encoreSteps() throws Exception {
        AppManager appManager = AppManager.getSharedInstance();
        // Each step waits for the previous answer: first the token, then the 3 s step for the
        // device list.
        waitFor(() -> !appManager.beacon_APIAccessToken.isEmpty());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        waitFor(() -> appManager.beaconsFromAPI.length() > 0);
        // Counts the check-in answers so far, so the next wait looks for one more after the
        // further 3 s.
        int answers = logged("identifier:CheckInEncoreActivityTracking|");
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        waitFor(() -> logged("identifier:CheckInEncoreActivityTracking|") > answers, 1500);
    }

    JSONArray kept(String list) {
        try {
            return server.kept().getJSONArray(list);
        } catch (JSONException e) {
            // Wrapped unchecked so the method can be called inside waitFor's lambdas.
            throw new IllegalStateException(e);
        }
    }

    // MainActivity's log lines that end with this text (one per network answer it handles)
    static int logged(String ending) {
        int count = 0;
        // The count goes up by one for each matching MainActivity log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.msg.endsWith(ending)) count++;
        }
        return count;
    }

    static String minors(Collection<? extends Region> regions) {
        TreeSet<Integer> minors = new TreeSet<>();
        for (Region region : regions) minors.add(region.getId3().toInt());
        return minors.toString();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner sets the static field.
        field.set(null, value);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses a default timeout of 10 s.
        waitFor(condition, 10000);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle after success or timeout runs the work posted by the final poll.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
