/*
 * Checked exception of the PKCS#7 helpers; it carries a message and, with the second constructor,
 * a cause.
 */
package com.quatetix.pkcs7;

/**
 * PKCS7工具的异常
 */
public class PKCS7Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCS7Exception(String message) {
		super(message);
	}

	public PKCS7Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
