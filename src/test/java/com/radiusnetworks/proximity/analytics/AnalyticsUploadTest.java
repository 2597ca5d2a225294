/*
 * Tests the kit's analytics from beacon callbacks through to the upload, using Robolectric. setUp
 * clears the singletons, starts a stub server on the port of the app's start page and syncs the
 * kit from it. It then waits until three regions are monitored and the first upload has logged an
 * empty payload, so every test begins with nothing pending. visitRegion drives the registered
 * beacon notifiers by hand and leaves one region session, one beacon session and one event in the
 * local database. The tests check the posted body, how RegionSession matches regions, and that a
 * failed post is kept and sent again.
 */
package com.radiusnetworks.proximity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.galtelio.jonasapp.ProximityManager;
import com.galtelio.jonasapp.R;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    private Application app;
    /**
     * Kept so the retry test can restart the stub server on the same port that the kit URL points
     * at.
     */
    private int port;
    private StubServer server;
    private Analytics analytics;
    /**
     * The monitored region whose unique id is "71", chosen in setUp; visitRegion enters it and
     * leaves it.
     */
    private Region region;

    /**
     * Sets a private static field through reflection, with a null target. It is used to clear
     * singleton instances so that each test builds fresh managers.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Polls for up to 20 seconds, running the main looper's queued tasks and sleeping 20 ms
     * between checks so that work posted to the main thread can run. The final assert fails the
     * test if the deadline passes without the condition.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * True when any log line captured by ShadowLog for the tag equals the message exactly; a
     * prefix or substring does not count.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The ProximityManager singleton itself is not reset, so whatever it still runs from an
        // earlier test is stopped before the other singletons are cleared.
        ProximityManager.getInstance().stopManager();
        setStatic(ProximityKitManager.class, "instance", null);
        setStatic(Analytics.class, "instance", null);
        setStatic(BeaconManager.class, "sInstance", null);
        // Makes the shadow package manager report Bluetooth LE hardware, so any code that checks
        // for that feature finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Paired with debugOff in tearDown.
        Analytics.debugOn();

        // The stub server listens on the start page's port. The kit URL is built from the start
        // page's scheme and authority plus the kit path, so it reaches that server.
        Uri startPage = Uri.parse(app.getString(R.string.StartPage));
        port = startPage.getPort();
        server = StubServer.start(port);
        JSONObject kit = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")),
                StandardCharsets.UTF_8)).getJSONObject("kit");

        ProximityManager.getInstance().init(app, app,
                startPage.getScheme() + "://" + startPage.getAuthority() + kit.getString("path"), kit.getString("token"));
        ProximityManager.getInstance().startManager();
        analytics = Analytics.getInstanceForApplication(app);
        // the kit is synced, its beacons are watched, and the upload after the sync had nothing to send
        waitFor(() -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 3
                && logged("AnalyticsUploader", "getAnalyticsJson: {}"));
        // If no region has the id "71", region stays null and every test that uses it fails.
        for (Region watched : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            if (watched.getUniqueId().equals("71")) region = watched;
        }
    }

    @After
    public void tearDown() {
        ProximityManager.getInstance().stopManager();
        server.stop();
        Analytics.debugOff();
    }

    /** What the beacon library reports: the region entered, its beacon ranged twice, the region left. */
    private void visitRegion() throws Exception {
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // The beacon takes the region's first identifier, with 1 and 1 for the others, so it
        // counts as a beacon of that region.
        Beacon frontDesk = new Beacon.Builder().setId1(region.getId1().toString()).setId2("1").setId3("1")
                .setRssi(-60).setTxPower(-59).build();
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) notifier.didEnterRegion(region);
        for (int i = 0; i < 2; i++) {
            // Sleeping before each ranging callback makes the first and last detection times
            // differ, which the upload test checks.
            Thread.sleep(5);
            for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(frontDesk), region);
            }
        }
        // Logs a page_view event with the value "Events"; the upload test reads this back under
        // "page_view".
        analytics.getAnalyticsLogger().didTriggerAnalyticsEvent("page_view", "Events");
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) notifier.didExitRegion(region);
        Thread.sleep(5); // the upload takes what was closed before it started
    }

    /**
     * Sums region sessions, beacon sessions and events in the local database. After visitRegion
     * this is 3, one of each, until a successful upload prunes it back to 0.
     */
    private long stored() {
        return analytics.db.daoSession.getRegionSessionDao().count() + analytics.db.daoSession.getBeaconSessionDao().count()
                + analytics.db.daoSession.getEventDao().count();
    }

    @Test
    public void closedRegionSessionIsUploadedToTheKitsAnalyticsUrlAndPruned() throws Exception {
        // The upload after the sync sent nothing, so the server's kept analytics array starts out
        // empty.
        assertEquals(0, server.kept().getJSONArray("analytics").length());

        visitRegion();
        // Waits for both the post and the pruning, because the local rows are deleted only once
        // the post has gone through.
        waitFor(() -> server.kept().getJSONArray("analytics").length() == 1 && stored() == 0);

        JSONObject body = server.kept().getJSONArray("analytics").getJSONObject(0);
        JSONObject kitEvent = body.getJSONArray("proximity_kit_events").getJSONObject(0);
        assertEquals("7", kitEvent.getString("kit_id"));
        JSONObject session = kitEvent.getJSONArray("region_sessions").getJSONObject(0);
        assertEquals(1, kitEvent.getJSONArray("region_sessions").length());
        // The UUID and minor identify the region picked in setUp, taken from the stub data.
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", session.getString("region_uuid"));
        assertEquals(1, session.getInt("region_minor"));
        JSONArray beaconSessions = session.getJSONArray("beacon_sessions");
        assertEquals(1, beaconSessions.length());
        // The two ranging callbacks, each after a 5 ms sleep, must produce a first detection
        // earlier than the last.
        assertTrue(beaconSessions.getJSONObject(0).getString("first_detected_at")
                .compareTo(beaconSessions.getJSONObject(0).getString("last_detected_at")) < 0);
        assertEquals("Events", body.getJSONArray("page_view").getJSONObject(0).getString("event_value"));
        assertFalse(body.getString("app_id").isEmpty());
    }

    @Test
    public void sessionsMatchOnUuidMajorAndMinorWhereverOneIsMissing() {
        Region all = new Region("all", null, null, null);
        RegionSession session = new RegionSession(region);
        assertFalse(session.equals(new RegionSession(all)));
        assertFalse(session.equals(all));
        assertTrue(new RegionSession(all).equals(all));
        assertFalse(session.equals(new Region("72", region.getId1(), region.getId2(), Identifier.fromInt(2))));
        assertTrue(session.equals(region));
    }

    @Test
    public void failedUploadKeepsTheSessionsAndIsRetried() throws Exception {
        // With the server down, the upload that the exit starts fails.
        server.stop();
        visitRegion();
        waitFor(() -> logged("Analytics", "postAnalytics FAILED."));
        // Nothing was pruned: one region session is still pending, and all 3 rows remain.
        assertEquals(1, analytics.getRegionSessionsToBeUploaded(System.currentTimeMillis()).size());
        assertEquals(3, stored());

        server = StubServer.start(port);
        // Advances the main looper by 30 seconds of virtual time, so that a retry scheduled within
        // that span gets to run.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(() -> server.kept().getJSONArray("analytics").length() == 1 && stored() == 0);
        assertEquals(1, server.kept().getJSONArray("analytics").getJSONObject(0)
                .getJSONArray("proximity_kit_events").getJSONObject(0).getJSONArray("region_sessions").length());
    }
}
