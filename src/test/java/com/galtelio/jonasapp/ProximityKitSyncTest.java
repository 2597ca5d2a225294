/*
 * Runs ProximityManager's kit sync against a loopback HttpServer that answers each request with
 * the next status the test has queued. The sync notifier counts successes and failures. The
 * handler also records each request's Authorization and Accept headers. The test polls the
 * counters with waitFor and checks the Kit the ProximityKitManager holds after each step.
 * TrackingSession's shared state is reset around the test, and the manager is stopped before the
 * server.
 */
package com.galtelio.jonasapp;

import static com.galtelio.jonasapp.TrackingSession.field;
import static com.galtelio.jonasapp.TrackingSession.minors;
import static com.galtelio.jonasapp.TrackingSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.model.Kit;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * The kit sync's rules, with a kit server whose answers the test chooses (the stub server always
 * answers 200): a failed sync is retried, a 304 keeps the kit, and the next start uses the cached kit.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityKitSyncTest {

    /**
     * One kit whose id 9 matches the served path, holding one iBeacon with TrackingSession.UUID,
     * major 1 and minor 1; minors() of its regions therefore reads "[1]".
     */
    private static final String KIT = "{\"kit\":{\"id\":9,\"ibeacons\":[{\"id\":91,\"uuid\":\"" + TrackingSession.UUID
            + "\",\"major\":1,\"minor\":1,\"attributes\":{\"alias\":\"FrontDesk\"}}]}}";

    /**
     * Statuses to answer, in order; synchronized because the server's thread takes from it while
     * the test thread fills it.
     */
    private final List<Integer> answers = Collections.synchronizedList(new ArrayList<>());
    private final List<String> headers = Collections.synchronizedList(new ArrayList<>());
    private HttpServer kitServer;
    /**
     * Counts of didSync and didFailSync calls, polled by waitFor.
     */
    private final int[] synced = new int[1], failed = new int[1];

    @Before
    public void setUp() throws Exception {
        TrackingSession.resetShared();
        // Port 0 lets the system pick a free port, read back when the kit URL is built; backlog 0
        // means the system default.
        kitServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        kitServer.createContext("/api/kits/9", exchange -> {
            headers.add(exchange.getRequestHeaders().getFirst("Authorization") + " | " + exchange.getRequestHeaders().getFirst("Accept"));
            // An empty queue answers 503, so any request beyond the queued ones fails the sync.
            int status = answers.isEmpty() ? 503 : answers.remove(0);
            byte[] body = status == 200 ? KIT.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends headers with no body, as for 304 and 503; a 200 declares the
            // kit's byte count.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        kitServer.start();
    }

    @After
    public void tearDown() throws Exception {
        ProximityManager.getInstance().stopManager();
        kitServer.stop(0);
        TrackingSession.resetShared();
    }

    @Test
    public void aFailedSyncIsRetriedA304KeepsTheKitAndTheNextStartUsesTheCachedKit() throws Exception {
        // Four requests in all: the first start fails, its retry gets the kit, the manual sync
        // gets 304 and the second start fails. The header check at the end expects exactly four.
        answers.addAll(List.of(503, 200, 304, 503));
        ProximityKitManager kitManager = start();
        waitFor(() -> failed[0] == 1);
        assertNull(kitManager.getKit());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS); // the first retry's wait
        waitFor(() -> synced[0] == 1);
        Kit kit = kitManager.getKit();
        assertEquals("[1]", minors(kit.getBeaconRegions()));

        // A 304 still reaches didSync, which makes two, and the manager keeps the very same Kit
        // object.
        kitManager.sync();
        waitFor(() -> synced[0] == 2);
        assertSame(kit, kitManager.getKit());
        ProximityManager.getInstance().stopManager();

        // the next start has the cached kit before its sync (failing this time) answers
        kitManager = start();
        assertEquals("[1]", minors(kitManager.getKit().getBeaconRegions()));
        waitFor(() -> failed[0] == 2);
        assertEquals("[1]", minors(kitManager.getKit().getBeaconRegions()));
        // Every request carried the key given to init as a token and asked for JSON.
        assertEquals(Collections.nCopies(4, "Token token=pk-test | application/json"), headers);
    }

    // the kit manager as MainActivity has ProximityManager make and start it, with a sync notifier
    private ProximityKitManager start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProximityManager proximity = ProximityManager.getInstance();
        // The kit URL uses the port the loopback server picked; "pk-test" is the key that turns up
        // in the Authorization header.
        proximity.init(app, app, "http://127.0.0.1:" + kitServer.getAddress().getPort() + "/api/kits/9", "pk-test");
        ProximityKitManager kitManager = (ProximityKitManager) field(proximity, "_proximityKitManager");
        // Set before startManager so that the outcome of the first sync is counted.
        kitManager.setProximityKitSyncNotifier(new ProximityKitSyncNotifier() {
            @Override
            public void didSync() {
                synced[0]++;
            }

            @Override
            public void didFailSync(Exception e) {
                failed[0]++;
            }
        });
        proximity.startManager();
        return kitManager;
    }
}
