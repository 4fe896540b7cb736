package com.elverel.service;

import java.io.Closeable;

/**
 * ISystemProcess represents native process.
 * <p/>
 * {@link ISystemProcess} also implements {@link java.io.Closeable} interface
 * to ensure proper cleanup of all underlying resources.
 */
public interface ISystemProcess extends Closeable {

  /**
   * Get unique process identifier.
   *
   * @return Process identifier.
   */
  int getProcessId();

  /**
   * Terminate process.
   */
  void terminate();

  /**
   * Waits for process termination to finish.
   *
   * @param timeoutMs
   *          Timeout in milliseconds to wait for termination to finish.
   * @return {@code true} if the exiting operation has been completed successfully,
   *         {@code false}, if the operation timed out.
   */
  boolean waitForExit(int timeoutMs);

  /**
   * Gracefully stops the associated process.
   */
  void sendCtrlC();

  /**
   * Starts process execution.
   */
  void start();

  /**
   * Gets the exit code of the process.
   */
  int getExitCode();

  /**
   * Closes the process and it's associated resources.
   */
  @Override
  void close();
}
