/*
 * Checked exception thrown by GeofenceServiceManager when the SDK level or the Play services
 * version code rules out geofencing. Its constructors mirror those of Exception.
 */
package com.radiusnetworks.proximity.geofence;

public class GooglePlayServicesException extends Exception {
    public GooglePlayServicesException() {
    }

    public GooglePlayServicesException(String detailMessage) {
        super(detailMessage);
    }

    public GooglePlayServicesException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GooglePlayServicesException(Throwable throwable) {
        super(throwable);
    }
}
