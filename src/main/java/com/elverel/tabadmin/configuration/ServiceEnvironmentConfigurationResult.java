package com.elverel.tabadmin.configuration;

/**
 * Result of configuring or installing a service; the error code is the control app's exit code.
 */
public enum ServiceEnvironmentConfigurationResult {
    /**
     * These numbers are exit codes seen by callers, so keep each constant's number unchanged.
     */
    SUCCESS(0),
    FAILED(1),
    UNKNOWN(2),
    FAILED_PERMISSIONS(3),
    FAILED_CREATE_RUN_CONFIG(4);

    private final int m_errorCode;

    ServiceEnvironmentConfigurationResult(int errorCode) {
        m_errorCode = errorCode;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * The constant's name, so renaming a constant changes this text.
     */
    public String getTextCode() {
        return name();
    }
}
