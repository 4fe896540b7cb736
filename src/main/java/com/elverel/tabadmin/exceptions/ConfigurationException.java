/*
 * Unchecked exception for a failed configuration step. It carries a
 * ServiceEnvironmentConfigurationResult alongside the message and the optional cause, so a handler
 * can read which result to report through getErrorCode.
 */
package com.elverel.tabadmin.exceptions;

import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;

/**
 * A configuration step failed; carries the result that the control app exits with.
 */
public class ConfigurationException extends RuntimeException {
    /**
     * Set once by either constructor and stored as given.
     */
    private final ServiceEnvironmentConfigurationResult m_errorCode;

    public ConfigurationException(ServiceEnvironmentConfigurationResult errorCode, String message, Throwable cause) {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public ConfigurationException(ServiceEnvironmentConfigurationResult errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }

    public ServiceEnvironmentConfigurationResult getErrorCode() {
        return m_errorCode;
    }
}
