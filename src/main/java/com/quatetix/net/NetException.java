/*
 * Base of the network layer's checked errors; SocketException extends it, so catching NetException
 * also catches socket failures.
 */
package com.quatetix.net;

/**
 * Checked exception of the network layer: a device cannot be reached, a login is refused or a
 * frame cannot be exchanged.
 */
public class NetException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetException(String message) {
		super(message);
	}

	public NetException(Throwable cause) {
		super(cause);
	}

	public NetException(String message, Throwable cause) {
		super(message, cause);
	}
}
