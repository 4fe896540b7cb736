package com.elverel.service.deploy;

/**
 * An exception for when a command invoked by the control app fails.
 */
public class ControlAppCommandException extends RuntimeException {

    private String m_cmdOutput;

    /**
     * Command output is kept apart from the message so callers can show it separately.
     */
    public ControlAppCommandException(final String message, final String cmdOutput) {
        super(message);
        m_cmdOutput = cmdOutput;
    }

    /**
     * @return The output of the cmd that failed. Might be null.
     */
    public String getCmdOutput() {
        return m_cmdOutput;
    }
}
