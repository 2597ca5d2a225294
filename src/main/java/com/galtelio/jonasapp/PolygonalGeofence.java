package com.galtelio.jonasapp;

import com.google.android.gms.maps.model.LatLng;

public class PolygonalGeofence {

	private LatLng[] _locationCoordinates;

	public PolygonalGeofence() {

		_locationCoordinates = new LatLng[0];
	}

	public PolygonalGeofence(LatLng[] locationCoordinates) {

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

	public void setLocationCoordinates(LatLng[] locationCoordinates) {

		if (locationCoordinates == null) {
			_locationCoordinates = new LatLng[0];
			return;
		}

		_locationCoordinates = locationCoordinates;
	}
}
