/*
 * Unchecked exception that carries only a message string.
 */
package com.radiusnetworks.proximity;

public class ProximityKitStateException extends RuntimeException {
	public ProximityKitStateException(String message) {
		super(message);
	}
}
