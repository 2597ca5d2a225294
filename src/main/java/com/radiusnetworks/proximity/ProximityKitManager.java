/*
 * Coordinates beacon and geofence monitoring with periodic cloud syncing of a kit, keeping one
 * shared instance in a static field guarded by singletonInstanceLock. getInstance replaces the
 * stored instance unless that instance is running. start claims the singleton, activates geofences
 * and the beacon adapter, restores a cached kit, then begins a timed sync loop on a Handler. Each
 * sync goes through ProximityKitPersister: success records the time and passes the kit to
 * processKit, which updates config, license, beacon regions and geofences. A failure retries with
 * doubling delays only when the last success is older than the sync interval, and stop cancels the
 * timer and tears monitoring down.
 */
package com.radiusnetworks.proximity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.radiusnetworks.device.DeviceMonitor;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.licensing.Configuration;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.proximitykit.BeaconAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This is the main class of Proximity Kit.  It monitors for beacons defined by your {@link com.radiusnetworks.proximity.model.Kit} and
 * notifies your code via a {@link ProximityKitMonitorNotifier} or {@link ProximityKitGeofenceNotifier}.
 * <p/>
 * This class should be initialized as soon as your application launches in the <code>onCreate</code> method
 * of your Application class.
 */
public class ProximityKitManager {

	private ProximityKitMonitorNotifier proximityKitMonitorNotifier;
	private ProximityKitRangeNotifier proximityKitRangeNotifier;

	/**
	 * Consulted before each sync; when it reports offline, performSync returns without making a
	 * request.
	 */
	NetworkMonitor netMonitor;

	private final DeviceMonitor deviceMonitor;
	private ProximityKitSyncNotifier proximityKitSyncNotifier;
	private ProximityKitGeofenceNotifier proximityKitGeofenceNotifier;
	/**
	 * Null means geofences are disabled; enableGeofences fills it, disableGeofences clears it, and
	 * start and stop act on it only when it is non-null.
	 */
	private GeofenceManager geofenceManagerInstance = null;
	private final Analytics analytics;

	private static final long ONE_HOUR_IN_MS = 60 * 60 * 1000;
	/**
	 * Sentinel for no successful sync: Long.MIN_VALUE plus any positive interval stays far below
	 * elapsedRealtime, so outOfSync is true until the first success.
	 */
	private static final long NOT_SYNCED = Long.MIN_VALUE;
	/**
	 * Base used by the one-argument nextExpWaitInMs; sync retries pass base 2 instead.
	 */
	private static final int DEFAULT_EXP_BASE = 3;
	private static final String TAG = "ProximityKitManager";
	/**
	 * Guards creation, replacement and start-time claiming of the shared instance.
	 */
	private static final Object singletonInstanceLock = new Object();
	/**
	 * Volatile so the unlocked first read in getInstanceForApplication sees a fully published
	 * instance.
	 */
	private static volatile ProximityKitManager instance = null;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so construction
	 * needs a thread with a Looper, and the sync timer and retry runnables run on it.
	 */
	private final Handler handler = new Handler();
	private Kit kit;
	private static final String PROPERTIES_FILE_NAME = "ProximityKit.properties";

	@Deprecated
	protected Context context;
	private KitConfig config;
	private BeaconAdapter beaconAdapter;

	/**
	 * Serves as both the period of timedSync and the cap on retry delays; the constructor replaces
	 * the one-hour default with config.syncInterval.
	 */
	private long maxWaitInterval = ONE_HOUR_IN_MS;
	/**
	 * elapsedRealtime of the last successful sync, compared against maxWaitInterval by outOfSync.
	 */
	private long lastSuccessfulSync = NOT_SYNCED;
	/**
	 * Chosen lazily by ensureRetryStrategy and cleared on success or in resetSync, so each run of
	 * failures gets its own retry count.
	 */
	private RetryStrategy syncRetryStrategy;
	private int maxRegionsBeforeRollup = -1;

	/**
	 * @deprecated Builds the config from the ProximityKit.properties resource.
	 * 		 Use {@link #getInstance(Context, KitConfig)} instead.
	 */
	@Deprecated
	protected ProximityKitManager(Context context) {
		this(context, configFromProperties());
	}
	
	/**
	 * resetSync can run first because the handler and syncTimer field initializers have already
	 * run before the constructor body. Only the application context is stored.
	 */
	private ProximityKitManager(Context context, KitConfig config) {
		this.resetSync();
		final Context appContext = this.context = context.getApplicationContext();
		this.config = config;
		this.analytics = Analytics.getInstanceForApplication(appContext);
		DeviceMonitor.setAppContext(this.context);
		this.deviceMonitor = new DeviceMonitor();
		geofenceManagerInstance = null;
		this.maxWaitInterval = config.syncInterval;
		this.netMonitor = new NetworkMonitor(this.context, this.config);
	}

	/**
	 * Disables ProximityKit geofence monitoring, stopping it if the manager is running.
	 * Ignored prior to Android SDK 9.
	 */
	public synchronized void disableGeofences() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.w(TAG,
					"disableGeofences(): Not supported prior to SDK 9. Method invocation will be ignored.");
			return;
		}
		if (geofenceManagerInstance != null) {
			// The geofence manager is stopped only when running, since only a running manager has
			// activated it.
			if (mStarted) {
				geofenceManagerInstance.stop();
			}
			// Dropping the reference means a later enableGeofences obtains a fresh geofence
			// manager.
			geofenceManagerInstance = null;
		}
	}

	/**
	 * Enables ProximityKit geofence monitoring, activating it right away if the manager is
	 * running.
	 */
	public synchronized void enableGeofences() throws GooglePlayServicesException {
		// Returns early so repeated calls keep the existing geofence manager.
		if (geofenceManagerInstance != null) {
			return;
		}
		
		// If this throws GooglePlayServicesException, the field stays null and geofences remain
		// disabled.
		geofenceManagerInstance = GeofenceServiceManager.getGeofenceManager(context, config.allowUnsupportedGooglePlay);
		if (mStarted)
			activateGeofences();
	}

	@Deprecated
	public static ProximityKitManager getInstanceForApplication(Context context) {
		// The volatile field is read once into a local, so the common path takes no lock.
		ProximityKitManager inst = instance;
		if (inst == null) {
			// double-checked locking so only one instance gets created
			synchronized (singletonInstanceLock) {
				inst = instance;
				if (inst == null)
					instance = inst = new ProximityKitManager(context);

				BeaconManager.getInstanceForApplication(inst.context);
			}
		}
		return inst;
	}

	public static ProximityKitManager getInstance(Context context, KitConfig config) {
		// Null arguments throw NullPointerException before any shared state changes.
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (config == null) {
			throw new NullPointerException("config cannot be null");
		}
		// Unlike getInstanceForApplication, this always builds a new manager. A running instance
		// blocks replacement with IllegalStateException, while a stopped one is overwritten after
		// the warning.
		synchronized (singletonInstanceLock) {
			if (instance != null) {
				Log.w(TAG, "An instance of `ProximityKitManager` has already been initialized.\n" +
						"Running multiple instances together is currently not supported " +
						"and will result in unexpected behavior. This will replace the " +
						"previously configured instance.");
				if (instance.mStarted) {
					throw new IllegalStateException("An instance of `ProximityKitManager` is already running. Stop all instances before configuring a new one.");
				}
			}
			ProximityKitManager inst = new ProximityKitManager(context, config);
			instance = inst;
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(inst.context);
			// Pushes the new config to the shared license manager so it matches the instance just
			// stored.
			beaconManager.getLicenseManager().reconfigure(new Configuration(inst.context, inst.config));
			return inst;			
		}
	}

	/**
	 * Reads the properties from the classpath. A missing file or a read failure becomes
	 * IllegalStateException, and a failure while closing the stream is ignored.
	 */
	private static KitConfig configFromProperties() {
		InputStream inputStream = ProximityKitManager.class.getClassLoader()
				.getResourceAsStream(PROPERTIES_FILE_NAME);
		if (inputStream == null) {
			throw new IllegalStateException("Missing " + PROPERTIES_FILE_NAME
					+ " file. Please download a new configuration file from Sample Vendor. "
					+ "If using Android Studio, copy this "
					+ PROPERTIES_FILE_NAME
					+ " file to the app/src/main/resources directory of your project. "
					+ "If using Eclipse, copy the "
					+ PROPERTIES_FILE_NAME
					+ " file into the src folder of your project.");
		}
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load " + PROPERTIES_FILE_NAME, e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return new KitConfig(properties);
	}

	private long nextExpWaitInMs(int retryCount) {
		return nextExpWaitInMs(retryCount, DEFAULT_EXP_BASE);
	}

	/**
	 * Example: retryCount 3 with base 2 gives 8 * 1000 = 8000 ms. retryCount 10 with base 3 gives
	 * 59,049,000 ms, which is capped to the default 3,600,000.
	 */
	private long nextExpWaitInMs(int retryCount, int base) {
		long desiredWait = (long) Math.pow(base, retryCount) * 1000;
		return Math.min(desiredWait, maxWaitInterval);
	}

	@Deprecated
	public BeaconManager getBeaconManager() {
		return BeaconManager.getInstanceForApplication(this.context);
	}

	@Deprecated
	public BeaconAdapter getBeaconAdapter() {
		return null;
	}

	/**
	 * Geofence debugging is switched on only for API 9 and up; beacon debugging is always switched
	 * on.
	 */
	public static void debugOn() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.w(TAG,
					"debugOn(): Geofences are not supported prior to SDK 9. No debugging information will be logged as they are disabled.");
		} else {
			GeofenceServiceManager.debugOn();
		}
		BeaconManager.setDebug(true);
	}

	public boolean isCellularDataAllowed() {
		return config.isCellularDataAllowed();
	}
	
	public KitConfig kitConfig() {
		return config;
	}
	
	/**
	 * Volatile because sync, performSync and the async sync callbacks read it without this
	 * monitor. start sets it under singletonInstanceLock, and stop clears it.
	 */
	volatile boolean mStarted = false;
	/**
	 * Starts iBeacon and Geofence region monitoring in the background with ProximityKit
	 */
	public synchronized void start() {
		if(mStarted) return; // already started; do nothing

		// Claiming the singleton and setting mStarted in one locked step keeps two managers from
		// running at once, and makes this the instance that getInstance checks.
		synchronized (singletonInstanceLock) {
			if (instance != null && instance.mStarted) {
				throw new IllegalStateException(
						"A manger instance is already running. Stop the running instance before starting another one.");
			}
			instance = this;
			// Set before loadCachedKit and timedSync, because processKit skips region updates and
			// timedSync returns while not running.
			mStarted = true;
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.w(TAG, "Geofences Require Android API 9+. Geofences will not be enabled.");

		} else {
			if (geofenceManagerInstance == null) {
				Log.i(TAG, "Geofences are disabled");

			} else {
				activateGeofences();
			}
		}
		// The beacon adapter is created once and reused on later starts.
		if (deviceMonitor.isBleAvailable()) {
			if (beaconAdapter == null) {
				beaconAdapter = new BeaconAdapter(this, context);
			}
			beaconAdapter.start();
		
		} else {
			Log.w(TAG,
					"Beacon detection requites API Level 18+ and the BLE feature. Beacons will not be detected.");
		}
		// Restores the cached kit before the first network sync, so regions exist even offline.
		loadCachedKit();
		
		// Syncs now and schedules the next run after maxWaitInterval.
		timedSync();
		// Registers this manager for event-driven syncs; stop removes it again.
		SyncOnEventBroadcastReceiver.addManager(this);
	}

	/**
	 * Stops iBeacon and iBeacon geofence monitoring
	 */
	public synchronized void stop() {
		SyncOnEventBroadcastReceiver.removeManager(this);
		// Cancels the pending timer and forgets the last sync time and retry strategy, so the next
		// start treats the kit as out of sync.
		this.resetSync();
		if(geofenceManagerInstance != null && mStarted) {
			geofenceManagerInstance.stop();
		}
		if(beaconAdapter != null) {
			beaconAdapter.stop();
		}
		// Cleared last. geofenceManagerInstance and beaconAdapter are kept, so start can reuse
		// them.
		mStarted = false;
	}

	/**
	 * Stops and then starts iBeacon and iBeacon geofence monitoring
	 */
	@Deprecated
	public synchronized void restart() {
		this.stop();
			this.getBeaconManager().licenseChanged(context);
		// reinitialize the config if it has changed
		this.getBeaconManager().getLicenseManager().reconfigure(
				new Configuration(this.context, this.config)
				);
		this.start();
	}

	/**
	 * Syncs updates from the cloud (ex. beacons regions) right away. The manager
	 * must be started first.
	 */
	public void sync() {
		if (!mStarted) {
			Log.w(TAG, "Call start() before attempting to manually sync.");
			return;
		}
		performSync();
	}

	/**
	 * @deprecated ProximityKit handles syncing by itself.
	 */
	@Deprecated
	protected void syncIfNeeded() {
		// Syncs only when running and when the last success is older than maxWaitInterval.
		if (mStarted) {
			if (outOfSync())
				sync();
		}
	}

	public ProximityKitGeofenceNotifier getProximityKitGeofenceNotifier() {
		return proximityKitGeofenceNotifier;
	}

	public synchronized void setProximityKitGeofenceNotifier(
			ProximityKitGeofenceNotifier notifier) {
		this.proximityKitGeofenceNotifier = notifier;
		// While stopped, the notifier is only stored; activateGeofences hands it to the geofence
		// manager at start.
		if (mStarted && geofenceManagerInstance != null) {
			geofenceManagerInstance.setNotifier(proximityKitGeofenceNotifier);
		}
	}

	public synchronized void setProximityKitMonitorNotifier(
			ProximityKitMonitorNotifier proximityKitMonitorNotifier) {
		this.proximityKitMonitorNotifier = proximityKitMonitorNotifier;
	}

	public ProximityKitMonitorNotifier getProximityKitMonitorNotifier() {
		return this.proximityKitMonitorNotifier;
	}

	public synchronized void setProximityKitRangeNotifier(
			ProximityKitRangeNotifier proximityKitRangeNotifier) {
		this.proximityKitRangeNotifier = proximityKitRangeNotifier;
	}

	public ProximityKitRangeNotifier getProximityKitRangeNotifier() {
		return this.proximityKitRangeNotifier;
	}

	public synchronized void setProximityKitSyncNotifier(
			ProximityKitSyncNotifier notifier) {
		this.proximityKitSyncNotifier = notifier;
	}

	public ProximityKitSyncNotifier getProximityKitSyncNotifier() {
		return proximityKitSyncNotifier;
	}

	public Kit getKit() {
		return this.kit;
	}

	/**
	 * This method is deprecated and should not be called.
	 * @deprecated it is no longer recommended to manually set the kit.
	 * @param kit
	 * @see com.radiusnetworks.proximity.ProximityKitManager#getKit()
	 * @see com.radiusnetworks.proximity.ProximityKitManager#sync()
	 */
	@Deprecated
	public synchronized void setKit(Kit kit) {
		this.kit = kit;
	}

	/**
	 * Called from the constructor and from stop. With lastSuccessfulSync at NOT_SYNCED, the next
	 * ensureRetryStrategy picks ExponentialRetries.
	 */
	private void resetSync() {
		this.handler.removeCallbacks(syncTimer);
		syncRetryStrategy = null;
		lastSuccessfulSync = NOT_SYNCED;
	}

	void performSync() {
		if (!mStarted) {
			Log.w(TAG, "Cannot sync. The Proximity Kit manager is not running.");
			return;
		}

		if (netMonitor.isOffline()) {
			Log.i(TAG, "Cannot sync. No allowed network available.");
			return;
		}
		// An existing strategy is kept across retries, so the ExponentialRetries count keeps
		// climbing; a new one is chosen only after a success or resetSync.
		ensureRetryStrategy();
		new ProximityKitPersister(this.context, this.config).loadKitFromCloud(new ProximityKitPersister.SyncCallback() {
			@Override
			public void didSync(Kit freshKit) {
				// Recorded even for a 304 response, since an unchanged kit still counts as in
				// sync.
				lastSuccessfulSync = SystemClock.elapsedRealtime();
				syncRetryStrategy = null;

				// Null means the server reported no change, so the current kit stays.
				if (freshKit != null) {
					processKit(freshKit);
				}
				analytics.uploadAnalyticsToServer();
				// Checked after processKit and the analytics upload, so a stop during the request
				// still stores the kit but suppresses the notifier.
				if (!mStarted) {
					Log.w(TAG, "Cloud sync is done but the Proximity Kit manager is not running.");
					return;
				}
				// Copied to a local so a concurrent setter cannot null it between the check and
				// the call.
				ProximityKitSyncNotifier notifier = proximityKitSyncNotifier;
				if (notifier != null) {
					notifier.didSync();
				}
			}

			@Override
			public void didFailSync(Exception e) {
				Log.d(TAG, "FAILED: Loading from cloud with notifier: " + 
				ProximityKitManager.this.proximityKitSyncNotifier);

				ProximityKitSyncNotifier notifier = proximityKitSyncNotifier;
				if (notifier != null) {
					notifier.didFailSync(e);
				}

				// ExponentialRetries schedules another performSync; NoRetry does nothing and
				// leaves the next try to the periodic timer.
				if (syncRetryStrategy != null) {
					syncRetryStrategy.retry();
				}
			}
		});
	}

	/**
	 * @deprecated Only advanced users should use this method.
	 * @param partnerIdentifier
	 */
	@Deprecated
	public void setPartnerIdentifier(String partnerIdentifier) {
		this.getBeaconManager().getLicenseManager().setPartnerId(partnerIdentifier);
	}

	@Deprecated
	public void clearPartnerIdentifier() {
		this.getBeaconManager().getLicenseManager().setPartnerId(null);
	}

	/**
	 * Example: 60000 is raised to the 300000 five-minute floor. The new value takes effect the
	 * next time timedSync reschedules itself and on the next retry delay.
	 */
	public void setSyncInterval(long millis) {
		long georegionSyncInterval = millis;
		if (georegionSyncInterval < 5 * 60 * 1000)
			georegionSyncInterval = 5 * 60 * 1000;
		this.maxWaitInterval = georegionSyncInterval;
	}

	long getSyncInterval() {
		return this.maxWaitInterval;
	}

	boolean isRunning() {
		return mStarted;
	}

	@Deprecated
	public void setMaxRegionsBeforeRollup(int regions) {
		this.maxRegionsBeforeRollup = regions;
	}

	@Deprecated
	public int getMaxRegionsBeforeRollup() {
		return this.maxRegionsBeforeRollup;
	}

	/**
	 * Sets the notifier, starts the geofence manager, then loads geofences from the current kit if
	 * one is loaded; with no kit yet, processKit loads them after a sync.
	 */
	private void activateGeofences() {
		if (geofenceManagerInstance == null)
			return;			
		geofenceManagerInstance.setNotifier(proximityKitGeofenceNotifier);
		geofenceManagerInstance.start();
		if (kit != null)
			geofenceManagerInstance.resetGeofences(kit.getGeofences());
	}
	
	/**
	 * Kit, analytics URL and license configuration are updated even when stopped; beacon regions
	 * and geofences change only while running.
	 */
	private void processKit(Kit kit) {
		this.kit = kit;
		Map<String, String> partialConfig = new HashMap<String, String>();
		partialConfig.put(KitConfig.CONFIG_ANALYTICS_URL, this.kit.getAnalyticsURL());		
		// Merges the kit's analytics URL into the existing config.
		config = KitConfig.supplementConfig(config, partialConfig);
		BeaconManager.getInstanceForApplication(context).getLicenseManager().reconfigure(new Configuration(context, config));
		if (!mStarted) {
			return;
		}
		if (beaconAdapter != null) {
			beaconAdapter.updateRegions();
		}
		if (geofenceManagerInstance == null) {
			// Warns only when the kit carries map data but no geofence manager exists.
			if (this.kit.getMap() != null) {
				Log.w(TAG, "Geofences are disabled but were received from the cloud");
			}
		} else {
			geofenceManagerInstance.resetGeofences(this.kit.getGeofences());
		}
	}

	/**
	 * Skipped when a kit is already in memory, so a restart keeps that kit instead of reloading
	 * the cache.
	 */
	private void loadCachedKit() {
		if (this.kit != null) {
			return;
		}
		// The cache is keyed by API URL, the same key ProximityKitPersister saves under.
		Kit cachedKit = new KitCache(this.context).load(this.config.getApiUrl());
		if (cachedKit != null) {
			processKit(cachedKit);
		}
	}

	private void ensureRetryStrategy() {
		if (syncRetryStrategy != null)
			return;
		if (outOfSync())
			syncRetryStrategy = new ExponentialRetries();
		else
			syncRetryStrategy = new NoRetry();
	}

	/**
	 * Example: a last success at 1,000,000 ms with a 3,600,000 ms interval gives 4,600,000, so
	 * this returns true only once elapsedRealtime passes that value.
	 */
	private boolean outOfSync() {
		long nextSync = lastSuccessfulSync + maxWaitInterval;
		return nextSync < SystemClock.elapsedRealtime();
	}

	private synchronized void timedSync() {
		if (!mStarted) {
			return;
		}
		performSync();
		// Rescheduled after every run, whether the sync succeeds or fails, so it repeats until
		// resetSync removes it.
		handler.postDelayed(syncTimer, maxWaitInterval);
	}

	private final Runnable syncTimer = new Runnable() {
		@Override
		public void run() {
			ProximityKitManager.this.timedSync();
		}
	};

	private interface RetryStrategy {
		void retry();
	}

	/**
	 * Allows up to 10 extra syncs after failures, each delayed by 2^n seconds and capped at
	 * maxWaitInterval: 2 s, 4 s, 8 s, up to 1024 s for the tenth retry.
	 */
	private class ExponentialRetries implements RetryStrategy {
		int retryCount = 0;
		int maxRetries = 10;

		@Override
		public void retry() {
			// After the tenth retry, further failures schedule nothing more; the periodic timer
			// keeps running.
			if (retryCount >= maxRetries) return;
			retryCount++;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ProximityKitManager.this.performSync();
				}
			}, nextExpWaitInMs(retryCount, 2));
		}
	}

	/**
	 * Used when the last success is recent, so a failed sync waits for the next timed sync.
	 */
	private class NoRetry implements RetryStrategy {

		@Override
		public void retry() {
		}
	}
	
	/**
	 * Clears the analytics database before stopping.
	 */
	void reset() {
		this.analytics.resetDatabase();
		this.stop();
	}
	
	@Deprecated
	static void clearSingleton() {
		// Resets and drops the shared instance under the lock, so the next getInstance starts
		// fresh.
		synchronized (singletonInstanceLock) {
			if (instance != null) {
				instance.reset();
				instance = null;
			}
		}
	}
}
