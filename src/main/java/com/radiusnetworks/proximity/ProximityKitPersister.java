/*
 * Fetches the kit from the cloud asynchronously with the configured API URL and token, and reports
 * through SyncCallback. A request exception, or any status other than 200 or 304, becomes
 * didFailSync. A 200 body is saved to KitCache before didSync receives the parsed kit, and 304
 * yields didSync(null).
 */
package com.radiusnetworks.proximity;

import android.content.Context;

import com.radiusnetworks.proximity.api.KitApi;
import com.radiusnetworks.proximity.api.KitAsynchApi;
import com.radiusnetworks.proximity.api.KitAsynchApiCallback;
import com.radiusnetworks.proximity.model.Kit;

import java.net.HttpURLConnection;

class ProximityKitPersister {
	private final KitCache kitCache;
	private final KitConfig kitConfig;
	private final Context appContext;
	
	interface SyncCallback {
		void didSync(Kit kit);
		void didFailSync(Exception e);
	}

	ProximityKitPersister(Context context, KitConfig config) {
		this.kitCache = new KitCache(context);
		this.kitConfig = config;
		appContext = context;
	}

	void loadKitFromCloud(final SyncCallback notifier) {
		KitApi api = new KitApi(this.kitConfig.getApiUrl(), kitConfig.getApiToken(), appContext);
		KitAsynchApi asyncKitApi = new KitAsynchApi(api, new KitAsynchApiCallback() {
			@Override
			public void requestComplete(KitApi api) {
				if (api.getException() != null) {
					notifier.didFailSync(api.getException());
				} else {
					switch (api.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
						// Saved under the API URL, the key ProximityKitManager.loadCachedKit reads
						// on a later start.
						kitCache.save(kitConfig.getApiUrl(), api.getResponseString());
						notifier.didSync(api.getResponseKit());
						break;
						
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						notifier.didSync(null);
						break;

					default:
						notifier.didFailSync(new ProximityKitSyncException("Failed to sync with HTTP response code "
								+ api.getResponseCode()));
					}
				}
			}
		});
		asyncKitApi.execute();
	}
}
