/*
 * Throttles error logging for status factories the same way as the client base. logError logs at
 * error level until its per-instance count passes the threshold, then only at debug until
 * resetErrorCount is called. getLogger hands subclasses the shared static logger.
 */
package com.elverel.service.status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for factories that return service status.
 */
public abstract class StatusFactoryBase {

    private static final int DEFAULT_LOG_ERROR_THRESHOLD = 10;
    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusClientBase.class);

    private int m_errorCount = 0;
    private final int m_errorCountThreshold;

    protected StatusFactoryBase() {
        this(DEFAULT_LOG_ERROR_THRESHOLD);
    }

    protected StatusFactoryBase(int errorCountThreshold) {
        m_errorCountThreshold = errorCountThreshold;
    }

    protected void resetErrorCount() {
        m_errorCount = 0;
    }

    protected static Logger getLogger() {
        return s_logger;
    }

    protected void logError(String message, Exception e) {
        // Once the count exceeds the threshold, this early return skips the increment, so the
        // count stays at threshold plus one and cannot overflow.
        if (m_errorCount > m_errorCountThreshold) {
            s_logger.debug("{}", message, e);
            return;
        }

        String fullMessage = (m_errorCount < m_errorCountThreshold)
                ? message
                : String.format("%s. Subsequent errors will be logged at a lower severity.", message);
        if (e != null) {
            s_logger.error("{}", fullMessage, e);
        }
        else {
            s_logger.error("{}", fullMessage);
        }

        m_errorCount++;
    }

}
