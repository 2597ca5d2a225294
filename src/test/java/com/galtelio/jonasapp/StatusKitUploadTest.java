/*
 * Checks the app's status-kit reporting end to end with TrackingSession: ranged beacons reach the
 * stub server's events list, are held while the device is offline, and are flushed when logout
 * stops tracking. A second test builds a BeaconSession from JSON and posts it to a port with no
 * listener. Each test gets a fresh TrackingSession, closed afterwards, so server and singletons do
 * not carry over. statusKitIdle waits until StatusKitAdapter's completed count reaches its total
 * count. minors reduces an upload to its sorted set of beacon minors.
 */
package com.galtelio.jonasapp;

import static com.galtelio.jonasapp.TrackingSession.beacon;
import static com.galtelio.jonasapp.TrackingSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.radiusnetworks.api.Timestamps;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.NetworkMonitor;
import com.radiusnetworks.statuskit.StatusKitManager;
import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;
import com.radiusnetworks.statuskit.db.BeaconSession;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TreeSet;

/*
 * The stub server's kit names a status kit: ranged beacons are kept in the status kit's sessions and
 * posted to its events service, at once for the first upload, later within the upload threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusKitUploadTest {

    private TrackingSession session;

    @Before
    public void setUp() throws Exception {
        session = new TrackingSession();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void rangedBeaconsAreUploadedKeptWhileOfflineAndFlushedWhenLogoutStopsTracking() throws Exception {
        session.signIn("jsmith", "golf123", "John Smith");
        // Each call waits until the kit is synced and three regions are ranged, then returns the
        // one for that minor.
        Region frontDesk = session.watchedRegion(1), fitness = session.watchedRegion(2), poolDeck = session.watchedRegion(3);
        ConnectivityManager connectivityManager = session.app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        // Keeps the online network info so it can be restored after the offline step.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        connectivity.setActiveNetworkInfo(null);
        session.range(frontDesk, beacon(1));
        // Waits for the adapter's pending work, so an empty server list means nothing was posted,
        // not that a post is still in flight.
        statusKitIdle();
        assertEquals(0, session.kept("statuskit").length());

        // back online: the first upload carries the session kept offline too
        connectivity.setActiveNetworkInfo(network);
        session.range(fitness, beacon(2));
        waitFor(() -> session.kept("statuskit").length() == 1);
        // The first upload after reconnecting holds both minor 1 (seen offline) and minor 2.
        assertEquals("[1, 2]", minors(session.kept("statuskit").getJSONObject(0)));

        // within the upload threshold: kept in the sessions database
        session.range(poolDeck, beacon(3));
        statusKitIdle();
        // Still one upload: minor 3 came inside the upload threshold and stays in the local
        // sessions.
        assertEquals(1, session.kept("statuskit").length());

        // logout stops tracking, and what the status kit still holds goes up
        session.tapMenuItem("Logout");
        waitFor(() -> session.kept("statuskit").length() == 2);
        // The second upload, sent at logout, carries only minor 3.
        assertEquals("[3]", minors(session.kept("statuskit").getJSONObject(1)));
        // Logout stops ranging and monitoring of every region.
        assertTrue(session.beaconManager().getRangedRegions().isEmpty());
        assertTrue(session.beaconManager().getMonitoredRegions().isEmpty());
    }

    @Test
    public void sessionReadFromJsonKeepsItsIdentifiersAndAFailedPostReturnsItsOwnError() throws Exception {
        BeaconSession beacon = BeaconSession.valueOf(new JSONObject().put("type_code", 0xbeac)
                .put("uuid", TrackingSession.UUID).put("major", "1").put("minor", "2").put("mac_address", "00:11:22:33:44:02")
                .put("battery_level", 90).put("last_seen", Timestamps.valueOf(Calendar.getInstance())));
        // Identifiers come out as strings in order: UUID, major, minor.
        assertEquals(Arrays.asList(TrackingSession.UUID, "1", "2"), beacon.getIdentifiers());
        // The session's hash code equals the identifier list's hashCode, e.g. that of [UUID, "1",
        // "2"].
        assertEquals(beacon.getIdentifiers().hashCode(), beacon.getHashCode());

        // nothing listens on port 1: the connection is refused
        Response response = new StatusKitApi(StatusKitManager.Builder.asApiConfig("http://localhost:1/events", "token"),
                new NetworkMonitor(session.app, true) { }).uploadSessions(Collections.singletonList(beacon).iterator());
        // The failed post's Response holds the very throwable logged first under the StatusKitApi
        // tag.
        assertSame(ShadowLog.getLogsForTag("StatusKitApi").get(0).throwable, response.getException());
    }

    private static void statusKitIdle() throws InterruptedException {
        // Both are counters on StatusKitAdapter; equality means every counted task has completed.
        waitFor(() -> StatusKitAdapter.sCompleted.get() == StatusKitAdapter.sCount.get());
    }

    private static String minors(JSONObject upload) throws Exception {
        // A sorted set gives the same text whatever the event order, and repeated minors appear
        // once.
        TreeSet<Integer> minors = new TreeSet<>();
        JSONArray events = upload.getJSONArray("beacon_status_events");
        for (int i = 0; i < events.length(); i++) {
            // Every event must carry the kit's UUID before its minor is counted.
            assertEquals(TrackingSession.UUID, events.getJSONObject(i).getString("uuid"));
            minors.add(events.getJSONObject(i).getInt("minor"));
        }
        return minors.toString();
    }
}
