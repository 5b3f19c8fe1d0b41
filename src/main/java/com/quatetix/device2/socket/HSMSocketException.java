/*
 * Checked exception with a message and optional cause; ListenerTask treats it as a lost connection
 * and starts a repair.
 */
package com.quatetix.device2.socket;

/**
 * A failure on a connection to the server.
 */
public class HSMSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public HSMSocketException(String message) {
		super(message);
	}

	public HSMSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
