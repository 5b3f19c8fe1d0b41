/*
 * The project's stand-in for an outside product: the exception of the maker's timestamp-server
 * client, which can't be had (see com.quatetix.tsa.client.MOFClient).
 */
package com.quatetix.tsa.client.exceptions;

public class NewCSSException extends Exception {

    private static final long serialVersionUID = 1L;

    public NewCSSException(String message) {
        super(message);
    }

    public NewCSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
