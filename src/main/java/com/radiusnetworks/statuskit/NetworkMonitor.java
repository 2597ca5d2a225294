/*
 * Reports whether the device has a connected network the library may use. Wi-Fi and Ethernet
 * always qualify; any other type qualifies only when cell data is allowed.
 */
package com.radiusnetworks.statuskit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {

    private final Context appContext;
    private final boolean allowCellData;

    protected NetworkMonitor(Context context, boolean allowCellData) {
        // Keeps the application context, so a short-lived context passed in, such as an Activity,
        // is not held.
        this.appContext = context.getApplicationContext();
        this.allowCellData = allowCellData;
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public boolean isOnline() {
        @SuppressWarnings("ConstantConditions")
        final ConnectivityManager connectMgr = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        // With no active network at all, the device counts as offline.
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

        // Any other network type, such as mobile data, is accepted only when the builder's
        // cell-data flag is set.
        return allowCellData;
    }

}
