/*
 * Contract for recording beacon sightings as sessions for one team, reading them, and removing
 * them by time.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;
import java.util.Iterator;

interface SessionTracker<E> {

    Iterator<E> getSessions();

    Iterator<E> getSessions(Calendar time);

    Integer getTeamId();

    void rangedBeacon(TrackableBeacon beacon, Calendar timeDetected);

    void removeSessions(Calendar time);
}
