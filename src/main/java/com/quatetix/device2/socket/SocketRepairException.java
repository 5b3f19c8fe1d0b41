/*
 * Checked exception marking a socket as needing repair; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.quatetix.device2.socket;

/**
 * Exception signalling that a socket needs repair.
 * 
 */
public class SocketRepairException extends Exception {

    private static final long serialVersionUID = 1L;

    public SocketRepairException() {
        super();
    }

    public SocketRepairException(String msg) {
        super(msg);
    }

    public SocketRepairException(String message, Throwable cause) {
        super(message, cause);
    }

    public SocketRepairException(Throwable cause) {
        super(cause);
    }

}
