/*
 * Unchecked exception raised when a repository user's configuration is missing or inconsistent;
 * its message names the user through name().
 */
package com.elverel.service.repository.user.source;

import com.elverel.service.repository.user.IRepositoryUser;

public class RepositoryUserNotConfiguredException extends RuntimeException {
    IRepositoryUser m_user;

    public RepositoryUserNotConfiguredException(IRepositoryUser user) {
        super(String.format("The RepositoryUser %s is not configured", user.name()));
        m_user = user;
    }

    public RepositoryUserNotConfiguredException(IRepositoryUser user, String message) {
        // The detail text follows a colon after the standard message.
        super(String.format("The RepositoryUser %s is not configured: %s", user.name(), message));
        m_user = user;
    }
}
