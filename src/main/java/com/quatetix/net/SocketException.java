/*
 * Failure of one socket exchange; because it extends NetException, NetCommunication catches it to
 * retry on another device while other NetExceptions propagate.
 */
package com.quatetix.net;

/**
 * Thrown by a device socket when connecting, logging in or exchanging a frame fails. Not to be
 * confused with java.net.SocketException.
 */
public class SocketException extends NetException {

	private static final long serialVersionUID = 1L;

	public SocketException(String message) {
		super(message);
	}

	public SocketException(Throwable cause) {
		super(cause);
	}

	public SocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
