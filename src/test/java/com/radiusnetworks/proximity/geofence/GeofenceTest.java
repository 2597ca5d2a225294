/*
 * Tests the geofence side of the kit with Robolectric, both with and without Play services. setUp
 * clears the singletons, starts the stub server and builds the kit URL and token. Each test then
 * calls init and startManager itself, because the second test has to mock GoogleApiAvailability
 * around init. Without Play services, the kit must still sync and monitor its beacon regions. With
 * Play services mocked, a PlayAdapter fake records the geofences the manager registers.
 * playServicesReports then feeds GeofenceService the intent Play services would send for an enter
 * or an exit, and the test follows it to the notifier and the analytics upload.
 */
package com.radiusnetworks.proximity.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtelio.jonasapp.ProximityManager;
import com.galtelio.jonasapp.ProximityManagerInterface;
import com.galtelio.jonasapp.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private Application app;
    private StubServer server;
    private String kitUrl;
    private String kitToken;

    /** Stands in for Google Play services' geofencing: keeps what it is asked to watch. */
    private static class PlayAdapter implements GooglePlayAdapter {
        /**
         * A copy-on-write list, so the test thread can read its size and elements while another
         * thread adds or removes.
         */
        final List<ProximityKitGeofenceRegion> watched = new CopyOnWriteArrayList<>();

        @Override public AdapterStatus addGeofences(Context context, Collection<ProximityKitGeofenceRegion> regions) {
            watched.addAll(regions);
            // Always reports success, so the test never exercises the manager's error path for
            // adding geofences.
            return AdapterStatus.SUCCESS_STATUS;
        }

        @Override public AdapterStatus removeGeofences(Collection<ProximityKitGeofenceRegion> regions) {
            watched.removeAll(regions);
            return AdapterStatus.SUCCESS_STATUS;
        }

        @Override public String getErrorType(int errorCode) {
            return "GEOFENCE_NOT_AVAILABLE";
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads a private instance field declared on the target's own class (not on a superclass), to
     * reach the managers' internals.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and sleeping 20 ms between checks; the
     * final assert fails if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProximityManager.getInstance().stopManager();
        setStatic(ProximityKitManager.class, "instance", null);
        setStatic(GeofenceServiceManager.class, "sInstance", null);
        setStatic(GeofenceManager.class, "instance", null);
        setStatic(Analytics.class, "instance", null);
        setStatic(org.altbeacon.beacon.BeaconManager.class, "sInstance", null);
        // Makes the shadow package manager report Bluetooth LE hardware, so beacon monitoring can
        // be checked in the first test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Uri startPage = Uri.parse(app.getString(R.string.StartPage));
        server = StubServer.start(startPage.getPort());
        JSONObject kit = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")),
                StandardCharsets.UTF_8)).getJSONObject("kit");
        // The stub server listens on the start page's port, so the start page's scheme and
        // authority plus the kit path from the stub data reach it.
        kitUrl = startPage.getScheme() + "://" + startPage.getAuthority() + kit.getString("path");
        kitToken = kit.getString("token");
    }

    @After
    public void tearDown() {
        ProximityManager.getInstance().stopManager();
        server.stop();
    }

    /** What Play services sends to the PendingIntent of GeofenceService on a transition. */
    private void playServicesReports(int transition, String requestId) {
        // The geofence list extra holds each geofence as the bytes of a marshalled parcel. The
        // built geofence is written to a parcel, its bytes are taken, and the parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(requestId).setCircularRegion(43.6532, -79.3832, 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The extras use Play services' own keys for the transition type and the geofence list, so
        // the service reads the intent as a real transition event.
        Intent intent = new Intent(app, GeofenceService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Creates the service and delivers the intent through onStartCommand with flags 0 and
        // start id 1, as the system would on a start request.
        Robolectric.buildService(GeofenceService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void withoutPlayServicesTheKitRunsOnWithBeaconsOnly() throws Exception {
        ProximityManager manager = ProximityManager.getInstance();
        manager.init(app, app, kitUrl, kitToken);
        manager.startManager();
        ProximityKitManager kitManager = (ProximityKitManager) get(manager, "_proximityKitManager");
        // Waits for the kit to be synced from the stub server before checking what was set up from
        // it.
        waitFor(() -> kitManager.getKit() != null);

        // Without Play services, no geofence manager is created.
        assertNull(get(kitManager, "geofenceManagerInstance"));
        // the reason is Play services' absence, not the version gate
        assertTrue(ShadowLog.getLogsForTag("ProximityManager").stream()
                .anyMatch(log -> log.msg.endsWith(StringResources.google_play_services_required())));
        // The kit still parses its geofences even though nothing registers them.
        assertEquals("clubhouse", kitManager.getKit().getGeofences().get(0).getRequestId());
        // Beacon monitoring still covers every beacon region in the kit.
        waitFor(() -> org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size()
                == kitManager.getKit().getBeaconRegions().size());

        // set up again from a context that is no listener: the listener set before still gets the callbacks
        ProximityManagerInterface notifier = mock(ProximityManagerInterface.class);
        manager.setProximityManagerInterface(notifier);
        manager.init(app, app, kitUrl, kitToken);
        // Reads the kit manager again after the second init, because init may have replaced it.
        assertSame(notifier, ((ProximityKitManager) get(manager, "_proximityKitManager")).getProximityKitRangeNotifier());
    }

    @Test
    public void enterAndExitReachTheNotifierAndAnalytics() throws Exception {
        PlayAdapter play = new PlayAdapter();
        // Creates the GeofenceManager singleton with the fake adapter before init; the
        // registration awaited below shows that the started manager uses it.
        GeofenceManager.getInstanceForApplication(app, play);

        ProximityManagerInterface notifier = mock(ProximityManagerInterface.class);
        // the upload that an exit starts takes the sessions closed before it: let a millisecond pass
        doAnswer(call -> { Thread.sleep(5); return null; }).when(notifier).didExitGeofence(any());
        ProximityManager manager = ProximityManager.getInstance();
        // The static mock lives only during init, so the Play services availability check must
        // happen there to see it.
        try (MockedStatic<GoogleApiAvailability> gms = mockStatic(GoogleApiAvailability.class)) {
            // Play services present (the availability check answers SUCCESS, 0); the app's config lets its version through
            gms.when(GoogleApiAvailability::getInstance).thenReturn(mock(GoogleApiAvailability.class));
            manager.init(app, app, kitUrl, kitToken);
        }
        // The notifier is set after init and before start, so the enter and exit callbacks go to
        // this mock.
        manager.setProximityManagerInterface(notifier);
        manager.startManager();
        // The kit's single geofence has been registered through the fake adapter.
        waitFor(() -> play.watched.size() == 1);
        assertEquals("clubhouse", play.watched.get(0).getRequestId());

        playServicesReports(Geofence.GEOFENCE_TRANSITION_ENTER, "clubhouse");
        // The service's handling may finish after startCommand returns, so the test waits for the
        // first didEnterGeofence call and then verifies each expected call happened once.
        waitFor(() -> mockingDetails(notifier).getInvocations().stream()
                .anyMatch(call -> call.getMethod().getName().equals("didEnterGeofence")));
        verify(notifier).didEnterGeofence(argThat(f -> "clubhouse".equals(f.getRequestId())));
        // The enter reports state 1 for the geofence, and the exit below reports 0.
        verify(notifier).didDetermineStateForGeofence(eq(1), argThat(f -> "clubhouse".equals(f.getRequestId())));

        playServicesReports(Geofence.GEOFENCE_TRANSITION_EXIT, "clubhouse");
        // The exit closes the geo region session and starts an upload; the wait lasts until the
        // stub server has kept one analytics body.
        waitFor(() -> server.kept().getJSONArray("analytics").length() == 1);
        verify(notifier).didExitGeofence(argThat(f -> "clubhouse".equals(f.getRequestId())));
        verify(notifier).didDetermineStateForGeofence(eq(0), argThat(f -> "clubhouse".equals(f.getRequestId())));
        JSONArray sessions = server.kept().getJSONArray("analytics").getJSONObject(0)
                .getJSONArray("proximity_kit_events").getJSONObject(0).getJSONArray("geo_region_sessions");
        assertEquals(1, sessions.length());
        // The uploaded latitude equals 43.6532, the latitude of the geofence built in
        // playServicesReports.
        assertEquals(43.6532, sessions.getJSONObject(0).getDouble("latitude"), 1e-9);
    }
}
