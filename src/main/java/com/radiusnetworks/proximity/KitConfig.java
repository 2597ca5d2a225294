package com.radiusnetworks.proximity;

import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of a kit, read from ProximityKit.properties style keys.
 */
public class KitConfig {
	public static final String CONFIG_API_URL = "PKKitURL";
	public static final String CONFIG_API_TOKEN = "PKAPIToken";
	public static final String CONFIG_ANALYTICS_URL = "PKAnalyticsURL";
	public static final String CONFIG_KIT_ID = "PKKitID";
	public static final String CONFIG_PARTNER_ID = "PKPartnerIdentifier";
	/** "true" or "false"; cellular data is allowed unless this is "false". */
	public static final String CONFIG_CELLULAR_DATA_ALLOWED = "PKCellularDataAllowed";
	/** Milliseconds between two syncs with the kit server. */
	public static final String CONFIG_SYNC_INTERVAL = "PKSyncInterval";
	/** "true" to use geofences with Google Play services versions that are not supported. */
	public static final String CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY = "PKAllowUnsupportedGooglePlay";

	public static final long DEFAULT_SYNC_INTERVAL = 60 * 60 * 1000;

	/** Milliseconds between two syncs with the kit server. */
	public long syncInterval;
	public boolean allowUnsupportedGooglePlay;

	private final Properties properties;

	public KitConfig(Properties properties) {
		if (properties == null) {
			throw new NullPointerException("properties cannot be null");
		}
		this.properties = new Properties();
		this.properties.putAll(properties);
		this.syncInterval = parseLong(this.properties.getProperty(CONFIG_SYNC_INTERVAL), DEFAULT_SYNC_INTERVAL);
		this.allowUnsupportedGooglePlay = Boolean.parseBoolean(
				this.properties.getProperty(CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY));
	}

	/**
	 * @return a new config holding the settings of the given config with the given values
	 * added or replaced; null values are ignored.
	 */
	public static KitConfig supplementConfig(KitConfig config, Map<String, String> values) {
		Properties merged = new Properties();
		merged.putAll(config.properties);
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					merged.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		KitConfig supplemented = new KitConfig(merged);
		if (values == null || !values.containsKey(CONFIG_SYNC_INTERVAL)) {
			supplemented.syncInterval = config.syncInterval;
		}
		if (values == null || !values.containsKey(CONFIG_ALLOW_UNSUPPORTED_GOOGLE_PLAY)) {
			supplemented.allowUnsupportedGooglePlay = config.allowUnsupportedGooglePlay;
		}
		return supplemented;
	}

	public String getApiUrl() {
		return properties.getProperty(CONFIG_API_URL);
	}

	public String getApiToken() {
		return properties.getProperty(CONFIG_API_TOKEN);
	}

	public String getAnalyticsURL() {
		return properties.getProperty(CONFIG_ANALYTICS_URL);
	}

	/**
	 * @return the configured kit id, else the last segment of the kit URL
	 * (e.g. {@code 42} for {@code https://host/api/kits/42}).
	 */
	public String getKitId() {
		String kitId = properties.getProperty(CONFIG_KIT_ID);
		if (kitId != null && kitId.length() > 0) {
			return kitId;
		}
		String url = getApiUrl();
		if (url == null) {
			return null;
		}
		List<String> segments = Uri.parse(url).getPathSegments();
		if (segments == null || segments.isEmpty()) {
			return null;
		}
		String last = segments.get(segments.size() - 1);
		int dot = last.lastIndexOf('.');
		return dot > 0 ? last.substring(0, dot) : last;
	}

	public String getPartnerId() {
		return properties.getProperty(CONFIG_PARTNER_ID);
	}

	public boolean isCellularDataAllowed() {
		return !"false".equalsIgnoreCase(properties.getProperty(CONFIG_CELLULAR_DATA_ALLOWED, "true").trim());
	}

	private static long parseLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
