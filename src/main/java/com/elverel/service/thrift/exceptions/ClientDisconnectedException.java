package com.elverel.service.thrift.exceptions;

/**
 * Exception that represents a port client disconnection.
 */
public class ClientDisconnectedException extends RuntimeException {

    /**
     * Creates a new instance of the client disconnected exception.
     */
    public ClientDisconnectedException() { }

    /**
     * Creates a new instance of the client disconnected exception.
     * @param message The exception message.
     */
    public ClientDisconnectedException(String message) {
        // The exception is unchecked, so callers need not declare or catch it.
        super(message);
    }

    /**
     * Creates a new instance of the client disconnected exception.
     * @param message The exception message.
     * @param cause The cause of the exception.
     */
    public ClientDisconnectedException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace is reported along with
        // this one.
        super(message, cause);
    }
}
