/*
 * Turns a kit region into an Intent carrying the enter or exit action. The Intent's extras hold
 * the region's identifier and name, plus a Bundle of its attributes. Both public builders go
 * through newIntent, so enter and exit intents share one layout and differ only in their action.
 */
package com.radiusnetworks.proximity;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Builds the intents broadcast locally when a region of the kit is entered or exited.
 */
public final class RegionEvent {
    public static final String ACTION_ENTER = "com.radiusnetworks.proximity.REGION_ENTER";
    public static final String ACTION_EXIT = "com.radiusnetworks.proximity.REGION_EXIT";

    public static final String EXTRA_IDENTIFIER = "com.radiusnetworks.proximity.REGION_IDENTIFIER";
    public static final String EXTRA_NAME = "com.radiusnetworks.proximity.REGION_NAME";
    /** A Bundle of the region's attributes (String values). */
    public static final String EXTRA_ATTRIBUTES = "com.radiusnetworks.proximity.REGION_ATTRIBUTES";

    private RegionEvent() {
    }

    public static Intent newEnterIntent(ProximityRegion region) {
        return newIntent(ACTION_ENTER, region);
    }

    public static Intent newExitIntent(ProximityRegion region) {
        return newIntent(ACTION_EXIT, region);
    }

    /**
     * A null region throws here, before any Intent is built.
     */
    private static Intent newIntent(String action, ProximityRegion region) {
        if (region == null) {
            throw new NullPointerException("region cannot be null");
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_IDENTIFIER, region.getIdentifier());
        intent.putExtra(EXTRA_NAME, region.getName());
        // The attributes Bundle is always attached, empty when the region has no attributes, so
        // receivers can read it without a null check.
        Bundle attributes = new Bundle();
        Map<String, String> regionAttributes = region.getAttributes();
        if (regionAttributes != null) {
            for (Map.Entry<String, String> entry : regionAttributes.entrySet()) {
                // Each attribute is copied as a String, so a receiver reads it with getString
                // under the same key.
                attributes.putString(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra(EXTRA_ATTRIBUTES, attributes);
        return intent;
    }
}
