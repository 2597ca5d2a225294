package com.radiusnetworks.proximity;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A beacon region of the kit: an altbeacon {@link Region} (the kit's identifier for it is the
 * region's unique id) with the name and attributes given to it in the kit.
 */
public class ProximityKitBeaconRegion extends Region implements ProximityRegion {
    private final String name;
    private final Map<String, String> attributes;

    public ProximityKitBeaconRegion(String identifier, String name, Identifier id1, Identifier id2,
                                    Identifier id3, Map<String, String> attributes) {
        super(identifier, id1, id2, id3);
        this.name = name;
        this.attributes = attributes == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    /**
     * Wraps a region that is not known to the kit: no name and no attributes.
     */
    public ProximityKitBeaconRegion(Region region) {
        this(region.getUniqueId(), null, region.getId1(), region.getId2(), region.getId3(), null);
    }

    @Override
    public String getIdentifier() {
        return getUniqueId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return true if the other region has the same unique id and the same beacon identifiers.
     */
    public boolean regionEquals(Region other) {
        return other != null && getUniqueId().equals(other.getUniqueId()) && hasSameIdentifiers(other);
    }

    @Override
    public String toString() {
        return "ProximityKitBeaconRegion{" + super.toString() + ", name=" + name
                + ", attributes=" + attributes + "}";
    }
}
