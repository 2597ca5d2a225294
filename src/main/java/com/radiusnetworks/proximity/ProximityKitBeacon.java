package com.radiusnetworks.proximity;

import org.altbeacon.beacon.Beacon;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A detected beacon with the attributes that the kit gives to it.
 */
public class ProximityKitBeacon extends Beacon {
    private final Map<String, String> attributes;

    public ProximityKitBeacon(Beacon beacon, Map<String, String> attributes) {
        super(beacon);
        this.attributes = attributes == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    /**
     * @return the kit's attributes for this beacon (e.g. {@code alias}); empty if the kit has none.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return the battery level the beacon advertises in its first data field, or null when its
     * layout carries no data field (e.g. iBeacon).
     */
    public Integer getBatteryLevel() {
        List<Long> dataFields = getDataFields();
        if (dataFields == null || dataFields.isEmpty() || dataFields.get(0) == null) {
            return null;
        }
        return dataFields.get(0).intValue();
    }
}
