/*
 * Checked exception used by every crypto operation, optionally carrying a numeric errno beside the
 * message and cause.
 */
package com.quatetix.svs;

public class SVSException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 for the four constructors that take no errno, so getErrno cannot tell an unset code
     * from an explicit 0.
     */
    private int errno = 0;

    public SVSException() {
        super();
    }

    public SVSException(String message, Throwable cause) {
        super(message, cause);
    }

    public SVSException(String message) {
        super(message);
    }

    public SVSException(Throwable cause) {
        super(cause);
    }

    public int getErrno() {
        return errno;
    }

    public SVSException(String message, int errno) {
        super(message);
        this.errno = errno;
    }

    public SVSException(String message, Throwable cause, int errno) {
        super(message, cause);
        this.errno = errno;
    }
}
