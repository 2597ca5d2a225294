package com.radiusnetworks.proximity.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Holds the kit configuration that the application runs under, and the partner id, which the
 * application may set in place of the one in its configuration.
 */
public class LicenseManager {
    private static final String TAG = "LicenseManager";

    private final Context appContext;
    private volatile Configuration configuration = null;
    private volatile String partnerId = null;

    public LicenseManager(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Replaces the configuration.
     */
    public synchronized void reconfigure(Configuration configuration) {
        this.configuration = configuration;
        Log.d(TAG, "Reconfigured for " + appContext.getPackageName() + ": " + configuration);
    }

    /**
     * Sets the partner id in place of the configured one; null goes back to the configured one.
     */
    public synchronized void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        Log.d(TAG, "Partner id " + (partnerId != null ? partnerId : "from " + configuration));
    }
}
