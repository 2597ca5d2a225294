package com.radiusnetworks.proximity;

/**
 * An exception used to indicate an issue has occurred with the ProximityKit
 * sync process with the cloud.
 */
public class ProximityKitSyncException extends Exception {
	/**
	 * Used when the server answers with an HTTP code other than 200 or 304.
	 */
	public ProximityKitSyncException(String detailMessage) {
		super(detailMessage);
	}
	
	public ProximityKitSyncException(Exception cause) {
		super(cause);
	}
}
