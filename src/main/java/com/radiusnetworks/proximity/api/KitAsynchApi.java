/*
 * Runs a kit request off the main thread, then reports back on the main thread. Each execute()
 * call queues one task on a single executor that every instance shares, so requests run one at a
 * time in the order they were submitted. The task calls request(), and once that returns it posts
 * to a main-looper handler, which passes the api to the callback if one was given.
 */
package com.radiusnetworks.proximity.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a {@link KitApi} request on a background thread and hands the finished request to the
 * callback on the main thread.
 */
public class KitAsynchApi {

    /**
     * Names the threads "KitAsynchApi Thread #1", "#2" and so on, and makes them daemon threads so
     * they never hold up JVM exit.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "KitAsynchApi Thread #" + mCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * If request() throws, no callback is posted and the executor starts a fresh thread for later
     * tasks, which is how the thread number can climb.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(sThreadFactory);

    private final KitApi api;
    private final KitAsynchApiCallback callback;
    /**
     * Bound to the main looper, so the object may be built on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public KitAsynchApi(KitApi api, KitAsynchApiCallback callback) {
        if (api == null) {
            throw new NullPointerException("api cannot be null");
        }
        this.api = api;
        this.callback = callback;
    }

    public void execute() {
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                api.request();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.requestComplete(api);
                        }
                    }
                });
            }
        });
    }
}
