package com.radiusnetworks.proximity;

import java.util.Map;

/**
 * Common view of a region: identifier, display name and string attributes.
 */
public interface ProximityRegion {
	/**
	 * @return unique ProximityRegion identifier for matching up local regions to
	 * regions in the remote Kit configuration.
	 */
	String getIdentifier();

	/**
	 * @return name Human-readable name or label for the ProximityRegion.
	 */
	String getName();

	/**
	 * @return attributes map of attributes associated with the ProximityRegion.
	 */
	Map<String, String> getAttributes();
}
