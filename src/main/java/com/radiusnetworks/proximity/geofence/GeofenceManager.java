package com.radiusnetworks.proximity.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityRegion;
import com.radiusnetworks.proximity.RegionEvent;
import com.radiusnetworks.proximity.analytics.AnalyticsGeofenceLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps registered geofences in sync using the Google Play adapter.
 * Provides broadcast intent support for local notifications and enhanced logging for debugging.
 *
 */
public class GeofenceManager {
  private static final String SHORT_GEOFENCE_FORMAT
      = "{Geofence@%1$x:%2$s (%3$f, %4$f, %5$f)}";
  private static final String TAG = "GeofenceManager";

  /**
   * Chosen once at class load. Below KitKat the literal action string is used in place of the
   * LocationManager constant.
   */
  private static String MODE_CHANGED_ACTION;
  static{
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
      MODE_CHANGED_ACTION = "android.location.MODE_CHANGED";
    } else {
      MODE_CHANGED_ACTION = LocationManager.MODE_CHANGED_ACTION;
    }
  }

  /**
   * Singleton instance.
   */
  private static volatile GeofenceManager instance = null;
  /**
   * Used for thread safe (yet efficient) access to the instance.
   */
  private static final Object lock = new Object();
  /**
   * Runs the geofence add / remove actions off the calling thread.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Application context for registering self [broadcast] and platform callbacks.
   */
  private final Context appContext;

  /**
   * Google Play services adapter used to add and remove geofences.
   */
  private final GooglePlayAdapter playAdapter;
  /**
   * Analytics logger for geofence enter and exit events.
   */
  private AnalyticsGeofenceLogger analyticsLogger;
  /**
   * Receives the geofence transition callbacks.
   */
  private ProximityKitGeofenceNotifier geofenceNotifier;
  /**
   * Enhanced debugging policy.
   */
  private DebugLogger logger = new NullDebugLogger();
  /**
   * Retains state to be asynchronously flushed to monitored geofences.
   */
  private Map<String, ProximityKitGeofenceRegion> canonGeofences = Collections.emptyMap();
  /**
   * Retains the actual geofence regions that are being monitored.
   */
  private final Map<String, ProximityKitGeofenceRegion> monitoredGeofences = new ConcurrentHashMap<String, ProximityKitGeofenceRegion>();
  /**
   * Used to filter events from the geofence manager
   */
  private final IntentFilter broadcastFilter;
  /**
   * Registers and processes broadcast events using the instance specific filter
   */
  private final BroadcastReceiver broadcastReceiver;
  /**
   * Knows whether local notifications are enabled/disabled and whether the manager is started/stopped
   */
  private final boolean sendLocalNotifications;
  /**
   * Volatile because the sync action reads it on the executor thread without holding this object's
   * monitor.
   */
  private volatile boolean isStarted = false;

  private static String shortString(ProximityKitGeofenceRegion geofence) {
    // Locale.US keeps the decimal point a dot on every device. The identity hash tells apart
    // distinct objects that share a request id, e.g. "{Geofence@1b2c3:home (40.000000, -74.000000,
    // 100.000000)}".
    return String.format(Locale.US,
        SHORT_GEOFENCE_FORMAT,
        System.identityHashCode(geofence), geofence.getRequestId(),
        geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius());
  }

  private static String shortString(Collection<ProximityKitGeofenceRegion> geofences) {
    if (geofences.isEmpty()) {
      return "[]";
    }
    StringBuilder builder = new StringBuilder("[");
    for (ProximityKitGeofenceRegion geofence : geofences) {
      builder.append(shortString(geofence));
      builder.append(", ");
    }
    // Drops the trailing ", " after the last entry. The empty case returned above, so there is
    // always one to drop.
    builder.setLength(builder.length() - 2);
    return builder.append(']').toString();
  }

  /**
   * The LocalBroadcastManager lookup acts as a probe. If the androidx class is missing at runtime,
   * local enter and exit broadcasts are turned off instead of construction failing.
   */
  private GeofenceManager(Context context, GooglePlayAdapter adapter) throws GooglePlayServicesException {
    broadcastFilter = buildBroadcastFilter();
    broadcastReceiver = buildBroadcastReceiver();
    appContext = context;
    playAdapter = adapter;
    LocalBroadcastManager localBroadcastManager;
    try {
      localBroadcastManager = LocalBroadcastManager.getInstance(context);
    } catch (NoClassDefFoundError e) {
      Log.w(TAG, "Android compat lib not available local notifications will be disabled");
      localBroadcastManager = null;
    }
    sendLocalNotifications = localBroadcastManager != null;
  }

  /**
   * Factory returns instance which has been hooked up with the current location service (i.e. Google
   * Play adapter).
   */
  static GeofenceManager getInstanceForApplication(Context context, GooglePlayAdapter adapter)
      throws GooglePlayServicesException {
    // Double-checked locking on the volatile field, with a local copy to avoid a second volatile
    // read. Once an instance exists, the context and adapter of later calls are ignored.
    GeofenceManager result = instance;
    if (result == null) {
      synchronized (lock) {
        result = instance;
        if (result == null) {
          instance = result = new GeofenceManager(context, adapter);
        }
      }
    }
    return result;
  }

  /**
   * Enables geofencing. Must be called before geofences can be registered.
   */
  public synchronized void start() {
    // Repeated calls are no-ops, so the receiver is registered only once.
    if (isStarted) {
      return;
    }
    isStarted = true;
    registerBroadcastReceiver();
    logger.logd(TAG, StringResources.start_geofence_manager());
  }

  /**
   * Stops listening for geofence transition events. Clears ALL the existing geofences and can be
   * restarted later by calling {@link #start()}
   */
  public synchronized void stop() {
    if (!isStarted) {
      return;
    }
    isStarted = false;
    logger.logd(TAG, StringResources.stop_geofence_manager());
    // The single-thread executor runs the clear after any sync already queued. Those syncs see
    // isStarted false and return without touching the platform.
    canonGeofences = Collections.emptyMap();
    logger.logd(TAG, StringResources.geofences_action_stop());
    unregisterBroadcastReceiver();
    logger.logd(TAG, StringResources.geofence_action_stop_successful());
    executor.execute(getClearGeofencesAction());
  }


  /**
   * Ids that are not in the current canonical set are silently dropped. A null list yields an
   * empty result.
   */
  private List<ProximityKitGeofenceRegion> getGeofences(List<String> requestIds) {
    List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();
    if (requestIds != null) {
      for (String id : requestIds) {
        ProximityKitGeofenceRegion geofence = canonGeofences.get(id);
        if (geofence != null) {
          geofences.add(geofence);
        }
      }
    }
    return geofences;
  }

  /**
   * Updates the list of geofences being monitored.  The given geofences replace all previous
   * geofences.  The geofence will be registered asynchronously.
   *
   * @param geofences  the list of geofences to request.
   */
  public synchronized void resetGeofences(List<ProximityKitGeofenceRegion> geofences) {
    // Ignored while stopped. Geofences passed before start() are not kept, so they must be passed
    // again after starting.
    if (!isStarted) {
      return;
    }
    // Wrapped as unmodifiable so the executor thread can read this snapshot while a later reset
    // swaps in a new map.
    canonGeofences = Collections.unmodifiableMap(createGeofenceIdMapFrom(geofences));
    executor.execute(getSyncGeofencesAction());
  }

  /**
   * Sets the geofence notifier.
   *
   * @param notifier  the geofence notifier.
   */
  public void setNotifier(ProximityKitGeofenceNotifier notifier) {
    geofenceNotifier = notifier;
  }

  /**
   * Sets the analytics logger for tracking geofence enter and exit events.
   *
   * @param logger  the analytics geofence logger.
   */
  GeofenceManager useAnalyticsLogger(AnalyticsGeofenceLogger logger) {
    analyticsLogger = logger;
    return this;
  }

  /**
   * Sets debug logger for logging messages to the user.
   *
   * @param logger  the debug logger to set.
   */
  GeofenceManager useDebugLogger(DebugLogger logger) {
    this.logger = logger;
    return this;
  }

  private Map<String, ProximityKitGeofenceRegion> createGeofenceIdMapFrom(
      List<ProximityKitGeofenceRegion> geofences) {
    Map<String, ProximityKitGeofenceRegion> ids
        = new HashMap<String, ProximityKitGeofenceRegion>();
    // A later geofence with the same request id replaces an earlier one. A null list throws
    // NullPointerException here.
    for (ProximityKitGeofenceRegion geofence : geofences) {
      ids.put(geofence.getRequestId(), geofence);
    }
    return ids;
  }

  private void registerBroadcastReceiver() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
    broadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);
    // The mode-change action is a system broadcast, so it goes through the app context rather than
    // the local manager. The same receiver handles both, and unregister removes both
    // registrations.
    appContext.registerReceiver(broadcastReceiver, new IntentFilter(MODE_CHANGED_ACTION));
  }

  private void unregisterBroadcastReceiver() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
    broadcastManager.unregisterReceiver(broadcastReceiver);
    appContext.unregisterReceiver(broadcastReceiver);
  }

  private Runnable getClearGeofencesAction() {
    return new Runnable() {
      @Override  public void run() {
        // Just silently succeed if there are no previous geofences to remove
        if (monitoredGeofences.isEmpty()) {
          return;
        }
        // Using a copy of geofences as the original may be modified concurrently
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove
            = new HashMap<String, ProximityKitGeofenceRegion>(monitoredGeofences);
        AdapterStatus status = playAdapter.removeGeofences(geofencesToRemove.values());
        if (status.isSuccess()) {
          if (logger.logd()) {
            logger.logd(TAG, StringResources.geofences_action_remove_success(
                shortString(geofencesToRemove.values())));
          }
          // Cleared only on success. After a failure the entries stay, so a later clear or sync
          // still knows about them.
          monitoredGeofences.clear();
        } else {
          Log.e(TAG, StringResources.geofences_action_remove_fail(playAdapter,
                  status.getStatusCode(),
                  shortString(geofencesToRemove.values())));
        }
      }
    };
  }

  private Runnable getSyncGeofencesAction() {
    return new Runnable() {
      @Override public void run() {
        if (!isStarted) {
          return;
        }
        // The reference is read once, so a concurrent resetGeofences cannot change the set partway
        // through the diff.
        final Map<String, ProximityKitGeofenceRegion> geofences = canonGeofences;
        final Map<String, ProximityKitGeofenceRegion> toRemove
            = new HashMap<String, ProximityKitGeofenceRegion>(monitoredGeofences);
        final List<ProximityKitGeofenceRegion> toAdd = new ArrayList<ProximityKitGeofenceRegion>();
        // Diff example: monitored {A, B} and canonical {A', C}, where A' differs from A. toRemove
        // ends as {B} and toAdd as {A', C}. An unchanged A would not be re-added.
        for (ProximityKitGeofenceRegion geofence : geofences.values()) {
          ProximityKitGeofenceRegion current = toRemove.remove(geofence.getRequestId());
          // current is null for ids that are not yet monitored.
          if (!geofence.regionEquals(current)) {
            toAdd.add(geofence);
          }
        }
        AdapterStatus removeStatus = playAdapter.removeGeofences(toRemove.values());
        if (removeStatus.isSuccess()) {
          if (logger.logd()) {
            logger.logd(TAG, StringResources.geofences_action_remove_success(
                shortString(toRemove.values())));
          }
          for (String requestId : toRemove.keySet()) {
            monitoredGeofences.remove(requestId);
          }
        } else {
          Log.e(TAG, StringResources.geofences_action_remove_fail(playAdapter,
                  removeStatus.getStatusCode(),
                  shortString(toRemove.values())));
        }

        // The add runs even when the removal failed, and it runs even with an empty toAdd.
        AdapterStatus addStatus = playAdapter.addGeofences(appContext, toAdd);
        if (addStatus.isSuccess()) {
          if (logger.logd()) {
            logger.logd(TAG, StringResources.geofences_action_add_success(shortString(toAdd)));
          }
          // Records the whole canonical set, including entries that were unchanged and not
          // re-added.
          monitoredGeofences.putAll(geofences);
        } else {
          Log.e(TAG, StringResources.geofences_action_add_fail(playAdapter,
                  addStatus.getStatusCode(),
                  shortString(toAdd)));
        }
      }
    };
  }

  /**
   * Builds the broadcast receiver for use with geofence transitions.
   *
   * @return custom geofence broadcast receiver
   */
  private BroadcastReceiver buildBroadcastReceiver() {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        logger.logd(TAG, StringResources.geofence_event_received(intent));
        if (intent == null) {
          return; // Just ignore null intents
        }
        final String action = intent.getAction();
        if (action == null) {
          Log.e(TAG, "No action set for geofence intent: " + intent);
          return;
        }
        // A local copy, so a setNotifier call during dispatch cannot switch notifiers midway
        // through an event.
        final ProximityKitGeofenceNotifier notifier
            = geofenceNotifier;
        // When transitioning we must have a notifier to do the transitioning
        switch (action) {
          case GeofenceUtils.GEOFENCE_ENTER:
            if (notifier == null) {
              Log.w(TAG, "No PK geofence monitor notifier set. Ignoring monitoring callback");
              return;
            }
            logger.logd(TAG, "Calling notifier: " + notifier);
            List<ProximityKitGeofenceRegion> enterIntersected
                = getGeofences(intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS));
            for (ProximityKitGeofenceRegion fence : enterIntersected) {
              if (analyticsLogger != null) {
                analyticsLogger.didEnterGeofence(fence);
              }
              // Order per fence: analytics first, then the local broadcast, then the notifier
              // callbacks.
              sendEnterBroadcast(fence);
              notifier.didEnterGeofence(fence);
              // 1 = inside
              notifier.didDetermineStateForGeofence(1, fence);
            }
            break;
          case GeofenceUtils.GEOFENCE_EXIT:
            if (notifier == null) {
              Log.w(TAG, "No PK geofence monitor notifier set. Ignoring monitoring callback");
              return;
            }
            logger.logd(TAG, "Calling notifier: " + notifier);
            List<ProximityKitGeofenceRegion> exitIntersected
                = getGeofences(intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS));
            for (ProximityKitGeofenceRegion fence : exitIntersected) {
              if (analyticsLogger != null) {
                analyticsLogger.didExitGeofence(fence);
              }
              sendExitBroadcast(fence);
              notifier.didExitGeofence(fence);
              // 0 = outside
              notifier.didDetermineStateForGeofence(0, fence);
            }
            break;
          case GeofenceUtils.GEOFENCE_ERROR:
            // Integer.MIN_VALUE stands in when the status extra is absent.
            int status = intent.getIntExtra(GeofenceUtils.GEOFENCE_STATUS, Integer.MIN_VALUE);
            String error = playAdapter.getErrorType(status);
            // Switching on a null string throws NullPointerException, so getErrorType must return
            // a non-null name.
            switch (error) {
              case "GEOFENCE_NOT_AVAILABLE":
                // With nothing recorded as monitored, the next sync re-adds every canonical
                // geofence, because no entry matches.
                monitoredGeofences.clear();
                if (notifier == null) {
                  // Do nothing but playing nice to the null case
                } else {
                  for (ProximityKitGeofenceRegion region : canonGeofences.values()) {
                    // -1 = unknown state
                    notifier.didDetermineStateForGeofence(-1, region);
                  }
                  logger.logd(TAG, "Location services connection lost: monitored geofences cleared.");
                }
                break;
              case "GEOFENCE_TOO_MANY_GEOFENCES":
                Log.e(TAG, "Too many geofences have been registered");
                break;
              case "GEOFENCE_TOO_MANY_PENDING_INTENTS":
                Log.e(TAG, "Too many geofence pending intents have been used");
                break;
              default:
                Log.e(TAG, "Unknown geofence error (code=" + status + "): " + error);
                break;
            }
            break;
          default:
            // The mode-change action arrives through this same receiver. The SDK check matches the
            // KitKat split used for MODE_CHANGED_ACTION.
            if (MODE_CHANGED_ACTION.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              try {
                processLocationServicesMode(context);
              } catch (Settings.SettingNotFoundException e) {
                Log.w(TAG, "Unable to find location services setting", e);
              }
            } else {
              Log.w(TAG, "Unknown geofence action: " + action);
            }
            break;
        }
      }
    };
  }

  private void processLocationServicesMode(Context context) throws Settings.SettingNotFoundException {
    int mode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
        android.provider.Settings.Secure.LOCATION_MODE);
    // Any mode other than off queues a resync, which restores geofences cleared after a
    // GEOFENCE_NOT_AVAILABLE error.
    if(mode != android.provider.Settings.Secure.LOCATION_MODE_OFF) {
      executor.execute(getSyncGeofencesAction());
    }
    // The mode name is worked out only when debug output will actually be written.
    if (logger.logd()) {
      String modeName;
      switch (mode) {
        case android.provider.Settings.Secure.LOCATION_MODE_OFF:
          modeName = "LOCATION_MODE_OFF";
          break;
        case android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
          modeName = "LOCATION_MODE_BATTERY_SAVING";
          break;
        case android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
          modeName = "LOCATION_MODE_HIGH_ACCURACY";
          break;
        case android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
          modeName = "LOCATION_MODE_SENSORS_ONLY";
          break;
        default:
          modeName = "Unknown mode";
      }
      logger.logd(TAG, "Received location services mode change (mode=" + mode + "): " + modeName);
    }
  }

  private IntentFilter buildBroadcastFilter() {
    IntentFilter filter = new IntentFilter();
    // Local intents must carry this category to match. DWELL passes the filter but has no case in
    // the receiver, so it is logged as an unknown action.
    filter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
    filter.addAction(GeofenceUtils.GEOFENCE_DWELL);
    filter.addAction(GeofenceUtils.GEOFENCE_ENTER);
    filter.addAction(GeofenceUtils.GEOFENCE_ERROR);
    filter.addAction(GeofenceUtils.GEOFENCE_EXIT);
    return filter;
  }

  /**
   * Sends an enter intent to the local broadcast system.  This allows other
   * app components or services to receive the event.
   *
   * @param region  geofence having the event.
   */
  private void sendEnterBroadcast(ProximityRegion region) {
    // False when the androidx lookup failed in the constructor.
    if (!sendLocalNotifications) {
      return;
    }
    sendLocalBroadcast(RegionEvent.newEnterIntent(region));
  }

  /**
   * Sends an exit intent to the local broadcast system.  This allows other
   * app components or services to receive the event.
   *
   * @param region  geofence having the event.
   */
  private void sendExitBroadcast(ProximityRegion region) {
    if (!sendLocalNotifications) {
      return;
    }
    sendLocalBroadcast(RegionEvent.newExitIntent(region));
  }

  private void sendLocalBroadcast(Intent event) {
    // Setting the package limits delivery to this app's own receivers.
    event.setPackage(appContext.getPackageName());
    LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(appContext);
    localBroadcasts.sendBroadcast(event);
  }

}
