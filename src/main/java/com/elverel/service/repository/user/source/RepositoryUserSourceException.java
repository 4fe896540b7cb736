/*
 * Unchecked exception that carries only a message.
 */
package com.elverel.service.repository.user.source;

public class RepositoryUserSourceException extends RuntimeException {
    public RepositoryUserSourceException(String message) {
        super(message);
    }
}
