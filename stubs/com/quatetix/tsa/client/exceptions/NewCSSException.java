/*
 * The project's stand-in for an outside product: the exception of the maker's timestamp-server
 * client, which can't be had (see com.quatetix.tsa.client.MOFClient). It is the SDK's own
 * NewCSSException under the client's package.
 */
package com.quatetix.tsa.client.exceptions;

public class NewCSSException extends cn.com.talvevo.new_vstk.exception.NewCSSException {

    private static final long serialVersionUID = 1L;

    public NewCSSException(String message) {
        super(message);
    }

    public NewCSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
