/*
 * Holds a center point and a radius for a circular geofence, which CustomLocationManager checks
 * against the device's last position using distances in meters.
 */
package com.galtelio.jonasapp;

import android.location.Location;

public class CircularGeofence {

	private Location _location;
	private double   _radius;
	
	public CircularGeofence() {
		
		_location = new Location("");
		_radius   = 0;
	}
	
	public CircularGeofence(Location location,
							double   radius) {
		
		// With a null location or a radius of zero or less, both fields stay unset: _location
		// stays null and _radius stays 0.
		if (location == null) {
			return;
		}
		
		if (radius <= 0) {
			return;
		}
		
		_location = location;
		_radius   = radius;
	}
	
	public Location getLocation() {
		
		return _location;
	}
	
	public double getRadius() {
		
		return _radius;
	}
	
	public void setLocation(Location location) {
		
		_location = location;
	}
	
	public void setRadius(double radius) {
		
		_radius = radius;
	}
}
