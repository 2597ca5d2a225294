package com.radiusnetworks.proximity.api;

public interface KitAsynchApiCallback {
    /**
     * Called on the main thread once the kit request is done, whatever its outcome.
     */
    void requestComplete(KitApi api);
}
