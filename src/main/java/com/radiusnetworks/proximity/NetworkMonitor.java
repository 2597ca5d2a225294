package com.radiusnetworks.proximity;

import android.content.Context;

/**
 * The status kit's network rule for the kit config: wifi and ethernet always, cellular data only
 * where the config allows it.
 */
public class NetworkMonitor extends com.radiusnetworks.statuskit.NetworkMonitor {

    public NetworkMonitor(Context context, KitConfig config) {
        super(context, config.isCellularDataAllowed());
    }
}
