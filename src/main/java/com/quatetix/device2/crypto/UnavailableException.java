/*
 * Unchecked exception whose four constructors pass a message, a cause or both straight to
 * RuntimeException.
 */
package com.quatetix.device2.crypto;

public class UnavailableException extends RuntimeException {

	public UnavailableException() {
		super();
	}

	public UnavailableException(String s) {
		super(s);
	}

	public UnavailableException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public UnavailableException(Throwable throwable) {
		super(throwable);
	}

}
