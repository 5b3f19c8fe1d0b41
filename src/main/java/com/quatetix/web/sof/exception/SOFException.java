/*
 * Checked exception of the SOF calls. It carries an int error number, either given directly or
 * taken from an SVSException or CryptoException cause.
 */
package com.quatetix.web.sof.exception;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.SVSException;

/**
 * Failure of a SOF call, with its error number.
 */
public class SOFException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when no number was given or the cause is of another type.
     */
    private int errno;

    public SOFException(String message) {
        super(message);
    }

    /** Takes the error number of an SVSException or CryptoException cause. */
    public SOFException(Throwable cause) {
        // A null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof SVSException) {
            errno = ((SVSException) cause).getErrno();
        } else if (cause instanceof CryptoException) {
            errno = ((CryptoException) cause).getErrno();
        }
    }

    public SOFException(String message, Throwable cause) {
        // Unlike the one-argument form, this constructor does not take the cause's error number.
        super(message, cause);
    }

    public SOFException(String message, int errno) {
        super(message);
        this.errno = errno;
    }

    public SOFException(String message, Throwable cause, int errno) {
        super(message, cause);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
