/*
 * Queues beacon ranging batches and upload requests onto one shared background thread, so they
 * reach a StatusKitManager one at a time and in the order they were submitted. Each call raises
 * sCount when its task is queued and raises sCompleted when the task finishes or is dropped. The
 * gap between the two counters is therefore the number of tasks still pending.
 */
package com.radiusnetworks.proximity.statuskit;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.StatusKitManager;

import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatusKitAdapter {

    private static final String TAG = StatusKitAdapter.class.getSimpleName();

    /**
     * Shared by every adapter instance. sCount minus sCompleted is the number of queued tasks that
     * have not yet finished or been dropped.
     */
    public static final AtomicInteger sCompleted = new AtomicInteger(0);
    public static final AtomicInteger sCount = new AtomicInteger(0);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "StatusKitTask Thread #" +
                    mCount.getAndIncrement());
        }
    };
    /**
     * A single thread runs tasks from all adapters one after another, in submission order. Its
     * threads are named by sThreadFactory, numbered from 1.
     */
    private static final Executor SERIAL_EXECUTOR =
            Executors.newSingleThreadExecutor(sThreadFactory);

    private final StatusKitManager mStatusKitManager;

    public StatusKitAdapter(StatusKitManager statusKitManager) {
        mStatusKitManager = statusKitManager;
    }

    public void rangeAll(final Collection<ProximityKitBeacon> rangedBeacons) {
        final int taskNum = sCount.incrementAndGet();
        // The time is captured on the calling thread, so every beacon in the batch is stamped with
        // the moment it was reported rather than the moment the queued task runs.
        final Calendar currentTime = Calendar.getInstance();
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A null manager is checked when the task runs, not in the constructor. The
                // dropped task still counts as completed, so the two counters stay balanced.
                if (mStatusKitManager == null) {
                    Log.w(TAG, "Status Kit Manager is null: dropping rangedAll task " +
                            taskNum);
                    sCompleted.incrementAndGet();
                    return;
                }
                // Holds the manager's monitor for the whole batch, so other code that synchronizes
                // on the same manager cannot interleave with it.
                synchronized (mStatusKitManager) {
                    for (ProximityKitBeacon beacon : rangedBeacons) {
                        // Each beacon is turned into a TrackingBeacon snapshot before it is handed
                        // to the manager.
                        mStatusKitManager.rangedBeacon(TrackingBeacon.trackBeacon(beacon), currentTime);
                    }
                }
                sCompleted.incrementAndGet();
            }
        });
    }

    public void uploadEvents() {
        final int taskNum = sCount.incrementAndGet();
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (mStatusKitManager == null) {
                    Log.w(TAG, "Status Kit Manager is null: dropping uploadEvents task " +
                            taskNum);
                    sCompleted.incrementAndGet();
                    return;
                }
                mStatusKitManager.uploadEvents();
                sCompleted.incrementAndGet();
            }
        });
    }

}
