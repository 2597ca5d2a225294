/*
 * Keeps the beacon manager watching one region for each beacon region of the manager's current kit
 * and forwards its callbacks. start() adds the notifiers and binds. onBeaconServiceConnect() marks
 * the adapter connected and calls updateRegions(). That method compares the kit's regions with the
 * watched map by unique id, stops changed or removed regions, starts new ones, and rebuilds the
 * status kit when its settings change. Callbacks translate each beacon-manager region back to its
 * kit region through the map, ignoring unknown regions. Synchronized methods guard the map and
 * flags, while the volatile status kit field is read without the lock.
 */
package com.radiusnetworks.proximity.proximitykit;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.StatusKitManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitors and ranges a region for each beacon of the manager's kit through the beacon
 * manager, and hands the callbacks on, as kit regions and beacons carrying the kit's
 * attributes, to the analytics logger, the status kit (when the kit names one) and the
 * manager's monitor and range notifiers.
 */
public class BeaconAdapter implements BeaconConsumer, MonitorNotifier, RangeNotifier {
    private static final String TAG = "BeaconAdapter";

    private final ProximityKitManager manager;
    private final Context appContext;
    /**
     * Assigned by start() and left in place after stop(); null until the first start().
     */
    private BeaconManager beaconManager;

    /** The kit regions being monitored and ranged, by unique id. */
    private final Map<String, ProximityKitBeaconRegion> regions = new HashMap<String, ProximityKitBeaconRegion>();

    /**
     * started is true from start() until stop(). connected becomes true only when the service
     * connects while started, and stop() clears it. Regions are watched only while both are true.
     */
    private boolean started = false;
    private boolean connected = false;

    /**
     * Volatile because didRangeBeaconsInRegion reads it without holding the lock.
     */
    private volatile StatusKitAdapter statusKitAdapter = null;
    /**
     * The settings the current status kit was built with, joined with "|". Null whenever there is
     * no status kit.
     */
    private String statusKitKey = null;

    public BeaconAdapter(ProximityKitManager manager, Context context) {
        if (manager == null) {
            throw new NullPointerException("manager cannot be null");
        }
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        this.manager = manager;
        this.appContext = context.getApplicationContext();
    }

    /**
     * Binds to the beacon manager; the kit's regions are watched once it is connected.
     */
    public synchronized void start() {
        // Repeated calls do nothing, so each notifier is added once.
        if (started) {
            return;
        }
        started = true;
        beaconManager = BeaconManager.getInstanceForApplication(appContext);
        beaconManager.addMonitorNotifier(this);
        beaconManager.addRangeNotifier(this);
        beaconManager.bind(this);
    }

    /**
     * Stops watching the kit's regions and unbinds from the beacon manager.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // The map only fills after connection, so without a connection there is nothing registered
        // with the beacon manager to stop.
        if (connected) {
            for (ProximityKitBeaconRegion region : regions.values()) {
                stopWatching(region);
            }
        }
        regions.clear();
        connected = false;
        beaconManager.removeMonitorNotifier(this);
        beaconManager.removeRangeNotifier(this);
        beaconManager.unbind(this);
        // Uploads any pending status kit events before the status kit is released.
        dropStatusKit();
    }

    /**
     * Brings the watched regions (and the status kit) in line with the manager's current kit.
     */
    public synchronized void updateRegions() {
        if (!started) {
            return;
        }
        Kit kit = manager.getKit();
        // The status kit follows the kit even before the service connects. Region changes wait
        // until onBeaconServiceConnect calls this method again.
        updateStatusKit(kit);
        if (!connected) {
            // applied once the beacon manager is connected
            return;
        }

        Map<String, ProximityKitBeaconRegion> wanted = new LinkedHashMap<String, ProximityKitBeaconRegion>();
        if (kit != null) {
            for (ProximityKitBeaconRegion region : kit.getBeaconRegions()) {
                wanted.put(region.getUniqueId(), region);
            }
        }

        // A watched region is stopped and dropped when the kit no longer has its unique id or
        // regionEquals reports a difference. For example, if beacon "1" changes minor 2 to 3, it
        // is removed here and then started again below with the new identifiers.
        Iterator<Map.Entry<String, ProximityKitBeaconRegion>> current = regions.entrySet().iterator();
        while (current.hasNext()) {
            ProximityKitBeaconRegion region = current.next().getValue();
            ProximityKitBeaconRegion replacement = wanted.get(region.getUniqueId());
            if (replacement == null || !replacement.regionEquals(region)) {
                stopWatching(region);
                current.remove();
            }
        }

        for (ProximityKitBeaconRegion region : wanted.values()) {
            boolean watched = regions.containsKey(region.getUniqueId());
            // a watched region keeps its identifiers; only its name or attributes may change
            regions.put(region.getUniqueId(), region);
            if (!watched) {
                startWatching(region);
            }
        }
    }

    /**
     * A RemoteException is only logged. The region still stays in the map, so later updates treat
     * it as watched and do not start it again.
     */
    private void startWatching(ProximityKitBeaconRegion region) {
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to watch region " + region, e);
        }
    }

    private void stopWatching(ProximityKitBeaconRegion region) {
        try {
            // Ranging stops before monitoring, the reverse of the start order.
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to stop watching region " + region, e);
        }
    }

    private void updateStatusKit(Kit kit) {
        String url = kit == null ? null : kit.getStatusKitURL();
        if (url == null) {
            dropStatusKit();
            return;
        }
        // Uses the API token from the manager's kit config when the status kit has none.
        String token = kit.getStatusKitToken() != null ? kit.getStatusKitToken() : manager.kitConfig().getApiToken();
        Integer teamId = kit.getStatusKitTeamId();
        boolean allowCellularData = manager.isCellularDataAllowed();
        String key = url + "|" + token + "|" + teamId + "|" + allowCellularData;
        if (key.equals(statusKitKey)) {
            return;
        }
        // If building throws a RuntimeException, the adapter and key stay null, so the next
        // updateRegions() tries again.
        dropStatusKit();
        try {
            StatusKitManager statusKitManager = new StatusKitManager.Builder(appContext,
                    StatusKitManager.Builder.asApiConfig(url, token))
                    .teamId(teamId)
                    .allowCellularData(allowCellularData)
                    .build();
            statusKitAdapter = new StatusKitAdapter(statusKitManager);
            statusKitKey = key;
        } catch (RuntimeException e) {
            Log.w(TAG, "The kit's status kit cannot be used: " + e.getMessage());
        }
    }

    /**
     * Uploads what the current status kit still holds and lets it go.
     */
    private void dropStatusKit() {
        // Reads the volatile field once, so the null check and the upload use the same object.
        StatusKitAdapter statusKit = statusKitAdapter;
        if (statusKit != null) {
            statusKit.uploadEvents();
        }
        statusKitAdapter = null;
        statusKitKey = null;
    }

    /**
     * Returns null once stopped, or for a region not in the map. Callers then drop the callback.
     */
    private synchronized ProximityKitBeaconRegion kitRegionFor(Region region) {
        if (!started || region == null) {
            return null;
        }
        return regions.get(region.getUniqueId());
    }

    /**
     * @return the attributes of the most specific kit region that the beacon matches.
     */
    private synchronized Map<String, String> attributesFor(Beacon beacon, ProximityKitBeaconRegion rangedRegion) {
        // Picks the kit region with the most non-null identifiers that still matches the beacon,
        // starting from the ranged region and replacing it only on a strictly higher count. For
        // example, a beacon ranged in a uuid-only region (1 identifier) takes its attributes from
        // a matching uuid/major/minor region (3 identifiers).
        ProximityKitBeaconRegion best = rangedRegion;
        int bestCount = identifierCount(rangedRegion);
        for (ProximityKitBeaconRegion region : regions.values()) {
            int count = identifierCount(region);
            if (count > bestCount && region.matchesBeacon(beacon)) {
                best = region;
                bestCount = count;
            }
        }
        return best.getAttributes();
    }

    private static int identifierCount(Region region) {
        int count = 0;
        for (Identifier identifier : region.getIdentifiers()) {
            if (identifier != null) {
                count++;
            }
        }
        return count;
    }

    private AnalyticsLogger analyticsLogger() {
        return Analytics.getInstanceForApplication(appContext).getAnalyticsLogger();
    }

    @Override
    public void onBeaconServiceConnect() {
        // Takes the same lock as the synchronized methods. If stop() runs before updateRegions()
        // retakes it, that call returns early because started is false.
        synchronized (this) {
            if (!started) {
                return;
            }
            connected = true;
        }
        updateRegions();
    }

    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        // Binding and unbinding go through the application context stored at construction.
        appContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return appContext.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void didEnterRegion(Region region) {
        ProximityKitBeaconRegion kitRegion = kitRegionFor(region);
        if (kitRegion == null) {
            return;
        }
        // Analytics is logged before the notifier is called. State changes below go only to the
        // notifier.
        analyticsLogger().didEnterRegion(kitRegion);
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (notifier != null) {
            notifier.didEnterRegion(kitRegion);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        ProximityKitBeaconRegion kitRegion = kitRegionFor(region);
        if (kitRegion == null) {
            return;
        }
        analyticsLogger().didExitRegion(kitRegion);
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (notifier != null) {
            notifier.didExitRegion(kitRegion);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        ProximityKitBeaconRegion kitRegion = kitRegionFor(region);
        if (kitRegion == null) {
            return;
        }
        ProximityKitMonitorNotifier notifier = manager.getProximityKitMonitorNotifier();
        if (notifier != null) {
            notifier.didDetermineStateForRegion(state, kitRegion);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        ProximityKitBeaconRegion kitRegion = kitRegionFor(region);
        if (kitRegion == null) {
            return;
        }
        List<ProximityKitBeacon> kitBeacons = new ArrayList<ProximityKitBeacon>();
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                kitBeacons.add(new ProximityKitBeacon(beacon, attributesFor(beacon, kitRegion)));
            }
        }
        // One unmodifiable list is shared by the analytics logger, the status kit and the
        // notifier.
        Collection<ProximityKitBeacon> ranged = Collections.unmodifiableList(kitBeacons);

        // An empty result skips analytics and the status kit, but the range notifier is still
        // called with the empty collection.
        if (!ranged.isEmpty()) {
            analyticsLogger().didRangeBeaconsInRegion(ranged, kitRegion);
            StatusKitAdapter statusKit = statusKitAdapter;
            if (statusKit != null) {
                statusKit.rangeAll(ranged);
            }
        }
        ProximityKitRangeNotifier notifier = manager.getProximityKitRangeNotifier();
        if (notifier != null) {
            notifier.didRangeBeaconsInRegion(ranged, kitRegion);
        }
    }
}
