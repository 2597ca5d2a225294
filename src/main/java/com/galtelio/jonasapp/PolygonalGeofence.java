/*
 * Holds the ordered corner points of a polygonal geofence; a null input is stored as an empty
 * array, so neither getter meets null.
 */
package com.galtelio.jonasapp;

import com.google.android.gms.maps.model.LatLng;

public class PolygonalGeofence {

	private LatLng[] _locationCoordinates;

	public PolygonalGeofence(LatLng[] locationCoordinates) {

		// Starts empty so a null argument leaves a zero count; a non-null array is kept as the
		// caller's own reference.
		_locationCoordinates = new LatLng[0];

		if (locationCoordinates == null) {
			return;
		}

		_locationCoordinates = locationCoordinates;
	}

	public LatLng[] getLocationCoordinates() {

		return _locationCoordinates;
	}

	public Integer getLocationCoordinatesCount() {

		return _locationCoordinates.length;
	}
}
