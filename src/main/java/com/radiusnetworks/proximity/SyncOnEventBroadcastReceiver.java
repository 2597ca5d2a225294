/*
 * Keeps a static list of managers and a single connectivity receiver that is shared by all of
 * them. addManager adds a manager and registers the receiver once, on the application context.
 * removeManager unregisters the receiver when the last manager leaves. On each live connectivity
 * change, onReceive asks every held manager that is online to sync if needed.
 */
package com.radiusnetworks.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-syncs the running managers with the kit server when the network comes back. It listens
 * for connectivity changes only while at least one manager is held.
 */
public class SyncOnEventBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SyncOnEventReceiver";

    /**
     * Guards the manager list and the two registration fields together, because they must change
     * as one.
     */
    private static final Object lock = new Object();
    private static final List<ProximityKitManager> managers = new ArrayList<ProximityKitManager>();
    private static SyncOnEventBroadcastReceiver registeredReceiver = null;
    private static Context registeredContext = null;

    public static void addManager(ProximityKitManager manager) {
        if (manager == null) {
            return;
        }
        synchronized (lock) {
            // Adding the same manager twice keeps one entry, so a single removeManager call
            // removes it.
            if (!managers.contains(manager)) {
                managers.add(manager);
            }
            // Only the first add registers. The application context is kept so that removeManager
            // unregisters from the same context that did the registering.
            if (registeredReceiver == null) {
                Context appContext = manager.context.getApplicationContext();
                SyncOnEventBroadcastReceiver receiver = new SyncOnEventBroadcastReceiver();
                try {
                    appContext.registerReceiver(receiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    // The fields are set only after registration succeeds, so a failed attempt is
                    // tried again on the next addManager.
                    registeredReceiver = receiver;
                    registeredContext = appContext;
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unable to listen for connectivity changes", e);
                }
            }
        }
    }

    public static void removeManager(ProximityKitManager manager) {
        synchronized (lock) {
            managers.remove(manager);
            // The receiver is dropped only when no manager remains.
            if (managers.isEmpty() && registeredReceiver != null) {
                try {
                    registeredContext.unregisterReceiver(registeredReceiver);
                } catch (IllegalArgumentException e) {
                    // already unregistered
                }
                registeredReceiver = null;
                registeredContext = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // The current state is replayed on registration; the managers sync on start anyway.
        if (isInitialStickyBroadcast()) {
            return;
        }
        List<ProximityKitManager> held;
        synchronized (lock) {
            // The list is copied under the lock, so syncing runs without holding it and concurrent
            // adds or removes do not disturb the loop.
            held = new ArrayList<ProximityKitManager>(managers);
        }
        for (ProximityKitManager manager : held) {
            // A manager that is still offline is skipped.
            if (manager.netMonitor.isOnline()) {
                manager.syncIfNeeded();
            }
        }
    }
}
