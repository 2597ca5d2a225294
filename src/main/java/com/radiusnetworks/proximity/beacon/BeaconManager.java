/*
 * Extends the open-source beacon manager as one shared instance per process that adds a parser in
 * its constructor and lazily owns a LicenseManager built from the stored context.
 * getInstanceForApplication creates that instance with double-checked locking on SINGLETON_LOCK
 * and builds the license manager straight away. If the inherited sInstance slot already holds a
 * plain base-class manager, the cast fails and the slot is overwritten with a new instance of this
 * subclass. licenseChanged rebuilds the license manager, and clearClient empties the slot so the
 * next lookup creates a new manager.
 */
package com.radiusnetworks.proximity.beacon;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.logging.LogManager;

@Deprecated
public class BeaconManager extends org.altbeacon.beacon.BeaconManager
{
  private final static String TAG = "BeaconManager_proximity";

  private static final Object SINGLETON_LOCK = new Object();

	@Deprecated
	protected BeaconDataNotifier dataNotifier = null;

	Context context = null;
	private LicenseManager licenseManager = null;

	BeaconManager(Context context) {
		super(context);
		this.context = context;
		// The parser is appended to the list inherited from the base manager, next to any parsers
		// the base constructor already put there.
		getBeaconParsers().add(new BeaconParser("IBEACON").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}

  @Deprecated
	public static BeaconManager getInstanceForApplication(final Context context) {		
		// The outer check skips locking once an instance exists; the inner check under the lock
		// keeps two racing threads from both constructing one.
		if (sInstance == null) {
			synchronized(SINGLETON_LOCK) {
				if (sInstance == null) {
                    Log.d(TAG, "AndroidProximityLibrary version 2.12.4-SNAPSHOT starting up");
	                LogManager.d(TAG, "BeaconManager instance creation");
	                sInstance = new BeaconManager(context);
	                BeaconManager bm = ((BeaconManager)sInstance);
	                // Builds the license manager at creation time instead of waiting for the first
	                // getLicenseManager call.
	                bm.getLicenseManager();
				}
			}
			
		}
		// The cast fails when sInstance was created by the base library's own factory, so it is
		// not this subclass.
		try {
		  BeaconManager manager = (BeaconManager)sInstance;
      return manager;
		} catch (ClassCastException e) {
	    Log.e(TAG, "Cannot cast " + sInstance + " to " + BeaconManager.class);
      Log.e(TAG, "BeaconManager was instantiated with the open-source library prior to use by the " +
          "ProximityKitManager.  All BeaconManager changes will be lost, and a service connection " +
          "may have been leaked.  Please ensure that you do not use BeaconManager.getInstanceForApplication(Context c) " +
          "when using the ProximityKitManager in the same application.");
      // The replaced instance and anything configured on it are dropped; only the new subclass
      // instance is returned from now on.
      sInstance = new BeaconManager(context);
      return (BeaconManager) sInstance;
		}
	}

  @Deprecated
	public LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = constructLicenseManager();
		}
		return licenseManager;
	}

	/**
	 * Assigns the field as well as returning it, so getLicenseManager stores the same object it
	 * receives.
	 */
	private LicenseManager constructLicenseManager() {
		licenseManager = new LicenseManager(context);
		LogManager.d(TAG, "constructing BeaconDataFactorySetter");
		return licenseManager;
	}

  @Deprecated
	public void licenseChanged(Context context) {
		// Clearing the field first makes getLicenseManager build a new LicenseManager from the
		// constructor's context instead of returning the old one.
		licenseManager = null;
		getLicenseManager();
	}

  @Deprecated
	public BeaconDataNotifier getDataNotifier() {
		return dataNotifier;
	}

  @Deprecated
	public void setDataNotifier(BeaconDataNotifier dataNotifier) {
		this.dataNotifier = dataNotifier;
	}

  @Deprecated
	public MonitorNotifier getMonitorNotifier() {
		return getMonitoringNotifier();
	}

  /**
   * Clears the singleton instance.
   */
   @Deprecated  
   protected static void clearClient() {
    // After this, the next getInstanceForApplication call constructs a new manager.
    BeaconManager.sInstance = null;
   }
}
