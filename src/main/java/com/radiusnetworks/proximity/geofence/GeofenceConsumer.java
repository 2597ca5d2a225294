package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * An interface for a class that wants to bind to the geofence service.
 *
 */
public interface GeofenceConsumer {
	
  /**
	 * Called when we can now use the geofence service
	 */
  public void onGeofenceServiceConnect();

  /**
   * @return the application context of the consumer
	 */
	public Context getApplicationContext();
	
	/**
	 * Replaces the normal unbindService method on a consumer (activity, application, etc.)
	 * @param serviceConnection
	 */
	public void unbindService(ServiceConnection serviceConnection);
	
	/**
	 * Replaces the normal bindService method on a consumer (activity, application, etc.)
	 * @param intent
	 * @param serviceConnection
	 * @param flags
	 * @return whether binding was successful
	 */
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags);
		
}
