package com.radiusnetworks.proximity.licensing;

import android.content.Context;

import com.radiusnetworks.proximity.KitConfig;

/**
 * The kit settings that the license manager keeps for the running application.
 */
public class Configuration {
    private final String packageName;
    private final String apiUrl;
    private final String apiToken;
    private final String kitId;
    private final String partnerId;
    private final String analyticsUrl;

    public Configuration(Context context, KitConfig config) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (config == null) {
            throw new NullPointerException("config cannot be null");
        }
        this.packageName = context.getPackageName();
        this.apiUrl = config.getApiUrl();
        this.apiToken = config.getApiToken();
        this.kitId = config.getKitId();
        this.partnerId = config.getPartnerId();
        this.analyticsUrl = config.getAnalyticsURL();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getKitId() {
        return kitId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    @Override
    public String toString() {
        return "Configuration{packageName=" + packageName + ", apiUrl=" + apiUrl + ", kitId=" + kitId
                + ", partnerId=" + partnerId + ", analyticsUrl=" + analyticsUrl + "}";
    }
}
