package com.radiusnetworks.proximity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network that the kit config allows is available: wifi and ethernet always,
 * cellular data only where the config allows it.
 */
public class NetworkMonitor {

    private final Context appContext;
    private final KitConfig config;

    public NetworkMonitor(Context context, KitConfig config) {
        this.appContext = context.getApplicationContext();
        this.config = config;
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public boolean isOnline() {
        final ConnectivityManager connectMgr = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        return networkInfo.isConnected() && isDataAllowed(networkInfo);
    }

    private boolean isDataAllowed(NetworkInfo networkInfo) {
        int type = networkInfo.getType();

        if (type == ConnectivityManager.TYPE_WIFI ||
                type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }

        return config.isCellularDataAllowed();
    }
}
