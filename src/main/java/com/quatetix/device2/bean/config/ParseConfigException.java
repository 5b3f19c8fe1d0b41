/*
 * Checked, so callers must catch or declare it; the constructors take a message, a cause, or both.
 */
package com.quatetix.device2.bean.config;

/**
 * A configuration that cannot be read or is incomplete.
 */
public class ParseConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseConfigException(String message) {
		super(message);
	}

	public ParseConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseConfigException(Throwable cause) {
		super(cause);
	}
}
