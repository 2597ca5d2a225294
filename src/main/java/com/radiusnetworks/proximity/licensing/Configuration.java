/*
 * Holds the package name plus the API URL, kit id and partner id, all read once when the object is
 * built and never changed afterwards. toString() lists them for log output.
 */
package com.radiusnetworks.proximity.licensing;

import android.content.Context;

import com.radiusnetworks.proximity.KitConfig;

/**
 * The kit settings that the license manager keeps for the running application.
 */
public class Configuration {
    private final String packageName;
    private final String apiUrl;
    private final String kitId;
    private final String partnerId;

    /**
     * Both arguments are required. The getters are read only here, so later changes to what config
     * returns do not reach this object.
     */
    public Configuration(Context context, KitConfig config) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (config == null) {
            throw new NullPointerException("config cannot be null");
        }
        this.packageName = context.getPackageName();
        this.apiUrl = config.getApiUrl();
        this.kitId = config.getKitId();
        this.partnerId = config.getPartnerId();
    }

    @Override
    public String toString() {
        return "Configuration{packageName=" + packageName + ", apiUrl=" + apiUrl + ", kitId=" + kitId
                + ", partnerId=" + partnerId + "}";
    }
}
