/*
 * A DebugLogger that does nothing: every call is ignored, and logd() always reports debugging as
 * off.
 */
package com.radiusnetworks.proximity.geofence;

public class NullDebugLogger implements DebugLogger {
    @Override
    public void debugOn() {
        // do nothing
    }

    @Override
    public void debugOff() {
        // do nothing
    }

    @Override
    public boolean logd() {
        return false;
    }

    @Override
    public void logd(String tag, String text) {
        // do nothing
    }
}
