package com.elverel.service.deploy;

/**
 * An exception for when a command invoked by the control app fails.
 */
public class ControlAppCommandException extends RuntimeException {

    private String m_cmdOuput;

    public ControlAppCommandException(final String message, final String cmdOutput) {
        super(message);
        m_cmdOuput = cmdOutput;
    }

    /**
     * @return The output of the cmd that failed. Might be null.
     */
    public String getCmdOutput() {
        return m_cmdOuput;
    }
}
