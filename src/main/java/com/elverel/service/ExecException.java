package com.elverel.service;

/**
 * Thrown when error occurs while trying to execute another process.
 */
public final class ExecException extends RuntimeException {
  
  /**
   * Unchecked, so callers need not declare it. The exit code and output travel with the message
   * for callers that inspect the failure.
   */
  private final int m_exitCode;
  private final String m_output;

  //--------------------------------------------------------------------------------------------------------------
  // Initialization
  //--------------------------------------------------------------------------------------------------------------

  /**
   * Creates new instance of {@link ExecException} for the specified parameters.
   *
   * @param message
   *          Exception message.
   * @param exitCode
   *          Exit code.
   * @param output
   *          Output.
   */
  public ExecException(String message, int exitCode, String output) {
    // Only the message is passed up; no cause is chained.
    super(message);
    m_exitCode = exitCode;
    m_output = output;
  }

  //--------------------------------------------------------------------------------------------------------------
  // Public methods
  //--------------------------------------------------------------------------------------------------------------

  /**
   * Gets output of the failed process.
   *
   * @return Output from the process.
   */
  public String getOutput() {
    // Returned exactly as given to the constructor; null is not rejected.
    return m_output;
  }

  /**
   * Gets exit code, returned by the failed process.
   *
   * @return Exit code.
   */
  public int getExitCode() {
    return m_exitCode;
  }
}
