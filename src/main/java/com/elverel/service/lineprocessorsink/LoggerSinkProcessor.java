/*
 * Line sink for a process runner that writes each output line to the given logger at info level;
 * close releases nothing.
 */
package com.elverel.service.lineprocessorsink;

import com.google.common.base.Preconditions;
import com.elverel.service.TabProcessRunner;

import org.slf4j.Logger;

public class LoggerSinkProcessor implements TabProcessRunner.ILineProcessor {

    private final Logger m_logger;

    public LoggerSinkProcessor(Logger logger) {
        // Fails at construction on a null logger, not on the first line.
        Preconditions.checkNotNull(logger);
        m_logger = logger;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void processLine(String input) {
        m_logger.info(input);
    }
}
