package com.galtelio.jonasapp;

import static com.galtelio.jonasapp.TrackingSession.beacon;
import static com.galtelio.jonasapp.TrackingSession.field;
import static com.galtelio.jonasapp.TrackingSession.logged;
import static com.galtelio.jonasapp.TrackingSession.minors;
import static com.galtelio.jonasapp.TrackingSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;

import com.radiusnetworks.proximity.KitCache;
import com.radiusnetworks.proximity.ProximityKitBeacon;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/*
 * Beacon activity tracking as a member meets it, against the stub server: jsmith's menu answer carries
 * BackOffice_Mobile_Info, MainActivity starts the proximity kit, the kit is synced and its beacons
 * watched, and a ranged beacon whose alias is a club device checks the member in at Encore.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {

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
    public void signingInWithTheMenuInfoStartsTrackingOnceAndWatchesTheSyncedKitsBeacons() throws Exception {
        session.signIn("jsmith", "golf123", "John Smith");
        BeaconManager beacons = session.beaconManager();
        // Ranging starts only after the kit sync, so the assertions wait until all three kit
        // regions are ranged.
        waitFor(() -> beacons.getRangedRegions().size() == 3);

        assertEquals("[1, 2, 3]", minors(beacons.getRangedRegions()));
        assertEquals("[1, 2, 3]", minors(beacons.getMonitoredRegions()));
        for (Region region : beacons.getRangedRegions()) {
            assertEquals(TrackingSession.UUID, region.getId1().toString());
            // All regions share the UUID and major 1; only the minors 1 to 3 tell them apart.
            assertEquals(1, region.getId2().toInt());
        }
        // the kit server's answer is kept for the next start
        assertEquals("[1, 2, 3]", minors(new KitCache(session.app).load(AppManager.getProximityKitURL()).getBeaconRegions()));

        // asked once each: location access, Bluetooth, the write-settings right
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(session.main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, dialogs("Turn on Bluetooth"));
        assertEquals(1, dialogs("modify system settings"));

        // back from the background the menu answer comes again: tracking is not started a second time
        Object kitManager = field(ProximityManager.getInstance(), "_proximityKitManager");
        // Counts the menu answers logged so far, so the answer fetched on resume shows up as a
        // larger count.
        int menuAnswers = logged("identifier:GetMobileMenuItems|");
        session.controller.pause().resume();
        waitFor(() -> logged("identifier:GetMobileMenuItems|") > menuAnswers);
        assertTrue(logged("identifier:GetMobileMenuItems|") > menuAnswers);
        // The same kit manager object means init() did not run again for the repeated menu answer.
        assertSame(kitManager, field(ProximityManager.getInstance(), "_proximityKitManager"));
        // No second Bluetooth or write-settings prompt after the resume.
        assertEquals(1, dialogs("Turn on Bluetooth"));
        assertEquals(1, dialogs("modify system settings"));
        assertEquals(3, beacons.getRangedRegions().size());
    }

    @Test
    public void theFrontDeskBeaconChecksTheMemberInOnceUntilItHasBeenOutOfRange() throws Exception {
        session.signIn("jsmith", "golf123", "John Smith");
        Region frontDesk = session.watchedRegion(1);

        session.range(frontDesk, beacon(1));
        session.encoreSteps();
        assertEquals(1, session.kept("checkins").length());
        JSONObject checkin = session.kept("checkins").getJSONObject(0);
        assertEquals("FRONTDESK", checkin.getString("deviceCode"));
        assertEquals("SGCC", checkin.getString("companyCode"));
        assertEquals("M1001", checkin.getString("memberCode"));

        // seen again, then away for fewer ticks than the code counts: no second check-in
        session.range(frontDesk, beacon(1));
        // Four empty ranging ticks do not reset the beacon; the five below do, so the threshold
        // lies between 4 and 5.
        for (int i = 0; i < 4; i++) session.range(frontDesk);
        session.range(frontDesk, beacon(1));
        session.encoreSteps();
        assertEquals(1, session.kept("checkins").length());

        // away long enough: the next sighting checks in again
        for (int i = 0; i < 5; i++) session.range(frontDesk);
        session.range(frontDesk, beacon(1));
        session.encoreSteps();
        assertEquals(2, session.kept("checkins").length());

        // another member signs in, whose club has no tracking: stopped, and the beacon state reset
        session.signIn("pwong", "sail789", "Paul Wong");
        // pwong's menu answer has no tracking, so tracking is turned off and the beacon state is
        // reset to empty.
        assertFalse(AppManager.getIsActivityTrackingEnabled());
        assertTrue(session.beaconManager().getRangedRegions().isEmpty());
        AppManager appManager = AppManager.getSharedInstance();
        assertTrue(appManager.beaconsRanged.isEmpty());
        assertEquals(0, appManager.beaconsFromAPI.length());
        // The access token is reset to the empty string, not null.
        assertEquals("", appManager.beacon_APIAccessToken);
    }

    @Test
    public void aBeaconWhoseAliasIsNoClubDeviceSendsNoCheckIn() throws Exception {
        session.signIn("jsmith", "golf123", "John Smith");
        session.range(session.watchedRegion(3), beacon(3));
        session.encoreSteps();
        // The API beacon list is loaded, so the missing check-in comes from the alias not matching
        // a club device.
        assertTrue(AppManager.getSharedInstance().beaconsFromAPI.length() > 0);
        assertEquals(0, logged("identifier:CheckInEncoreActivityTracking|"));
        assertEquals(0, session.kept("checkins").length());

        // a club device's beacon that the kit gives no alias: no check-in either
        session.main.didRangeBeaconsInRegion(List.of(new ProximityKitBeacon(beacon(2), Map.of())), null);
        session.encoreSteps();
        assertEquals(0, logged("identifier:CheckInEncoreActivityTracking|"));
        assertEquals(0, session.kept("checkins").length());
    }

    /**
     * Counts every dialog shown during the test whose message contains the text, including ones
     * already dismissed.
     */
    private static int dialogs(String text) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog must be an AlertDialog or the cast throws. String.valueOf turns a
            // null message into "null".
            if (String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)) count++;
        }
        return count;
    }
}
