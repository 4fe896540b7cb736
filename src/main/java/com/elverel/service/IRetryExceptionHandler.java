package com.elverel.service;

/**
 * Handler used to perform custom exception inspection when deciding whether to retry.
 */
public interface IRetryExceptionHandler {

  /**
   * Executes custom predicate over the exception.
   *
   * @param exception
   *          Exception to analyze.
   * @return {@code true} if custom exception condition met and the function should be retried,
   *         {@code false} if the function cannot repeat in case of an exception.
   * @throws Exception
   *           if some error occurs during exception processing.
   */
  boolean handle(Exception exception) throws Exception;
}
