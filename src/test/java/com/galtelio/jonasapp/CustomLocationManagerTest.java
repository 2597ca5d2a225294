/*
 * Checks that the circular and polygonal geofence tests of CustomLocationManager answer for the
 * location last passed to onLocationChanged, and that every check answers false once no location
 * is held. One manager instance answers every check, so each onLocationChanged call sets the
 * location that the assertions after it are tested against. The polygon cases use a concave U
 * whose notch lies inside the shape's bounding box.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomLocationManagerTest {

    /**
     * Builds a fix with only latitude and longitude set, for the manager to take as its last
     * location.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void circularAndPolygonalChecksAnswerForTheLastLocation() throws Exception {
        CustomLocationManager manager = CustomLocationManager.getInstance();

        // 100 m around the club; 0.0004 deg of latitude is about 44 m, 0.002 about 222 m
        CircularGeofence club = new CircularGeofence(at(43.6500, -79.3800), 100);
        CircularGeofence elsewhere = new CircularGeofence(at(43.7000, -79.4000), 100);
        manager.onLocationChanged(at(43.6504, -79.3800));
        assertTrue(manager.isUserLocationWithinACircularGeofence(club));
        assertFalse(manager.isUserLocationWithinACircularGeofence(elsewhere));
        // The matching fence comes second in the array, so the check must look past a first fence
        // that fails.
        assertTrue(manager.isUserLocationWithinOneOfCircularGeofences(new CircularGeofence[]{elsewhere, club}));
        manager.onLocationChanged(at(43.6520, -79.3800));
        assertFalse(manager.isUserLocationWithinACircularGeofence(club));
        assertFalse(manager.isUserLocationWithinOneOfCircularGeofences(new CircularGeofence[]{elsewhere, club}));

        // a U: a bar along the south and two arms going north; the notch between the arms is outside
        PolygonalGeofence u = new PolygonalGeofence(new LatLng[]{
                new LatLng(43.0, -79.0), new LatLng(43.0, -78.0), new LatLng(44.0, -78.0),
                new LatLng(44.0, -78.3), new LatLng(43.3, -78.3), new LatLng(43.3, -78.7),
                new LatLng(44.0, -78.7), new LatLng(44.0, -79.0)});
        PolygonalGeofence square = new PolygonalGeofence(new LatLng[]{
                new LatLng(10.0, 10.0), new LatLng(10.0, 11.0), new LatLng(11.0, 11.0), new LatLng(11.0, 10.0)});

        // At longitude -78.9, between the west edge at -79.0 and the arm's inner edge at -78.7,
        // and north of the bar's top at 43.3.
        manager.onLocationChanged(at(43.8, -78.9));   // west arm
        assertTrue(manager.isUserLocationWithinPolygonalGeofence(u));
        assertFalse(manager.isUserLocationWithinPolygonalGeofence(square));
        assertTrue(manager.isUserLocationWithinPolygonalGeofences(new PolygonalGeofence[]{square, u}));
        // Latitude 43.1 lies below the bar's top edge at 43.3, so any longitude between -79.0 and
        // -78.0 is inside.
        manager.onLocationChanged(at(43.1, -78.5));   // south bar
        assertTrue(manager.isUserLocationWithinPolygonalGeofence(u));
        // Longitude -78.5 lies between the arms' inner edges at -78.3 and -78.7 and north of the
        // bar, so only a true polygon test answers false here; a bounding-box test would answer
        // true.
        manager.onLocationChanged(at(43.8, -78.5));   // the notch, inside the U's bounding box
        assertFalse(manager.isUserLocationWithinPolygonalGeofence(u));
        assertFalse(manager.isUserLocationWithinPolygonalGeofences(new PolygonalGeofence[]{square, u}));
        manager.onLocationChanged(at(45.0, -78.9));   // north of the west arm
        assertFalse(manager.isUserLocationWithinPolygonalGeofence(u));

        // no location fix yet: within none
        Field last = CustomLocationManager.class.getDeclaredField("_lastLocation");
        // The field is private, so reflection must open it before it can be cleared.
        last.setAccessible(true);
        last.set(manager, null);
        assertFalse(manager.isUserLocationWithinACircularGeofence(club));
        assertFalse(manager.isUserLocationWithinOneOfCircularGeofences(new CircularGeofence[]{club}));
        assertFalse(manager.isUserLocationWithinPolygonalGeofence(u));
        assertFalse(manager.isUserLocationWithinPolygonalGeofences(new PolygonalGeofence[]{u}));
    }
}
