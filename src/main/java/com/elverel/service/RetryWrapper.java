package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a wrapper class for common code retry functionality to exception
 * handling, exponential backoff retry intervals and short-term retry handling.
 */
public class RetryWrapper<T> implements Callable<T> {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RetryWrapper.class);

  /**
   * Delegate instance.
   */
  private final Callable<T> m_callable;

  /**
   * The retry options.
   */
  private final RetryOptions m_retryOptions;

  /**
   * Initializes a new instance of the {@link RetryWrapper} class.
   *
   * @param callable
   *   Callback that contains the operation logic that must be retried.
   * @param retryOptions
   *   Object containing options for how retries should be controlled.
   */
  public RetryWrapper(final Callable callable, final RetryOptions retryOptions) {
    Preconditions.checkNotNull(callable);
    Preconditions.checkNotNull(retryOptions);
    this.m_callable = callable;
    this.m_retryOptions = retryOptions;
  }

  /**
   * Repeatedly attempt to call a delegate method and handle any resulting
   * exceptions. This method respects retry intervals and exception handling
   * options specified in the {@link RetryOptions}.
   *
   * @return the result of the delegate method
   *
   * @throws Exception
   *   The exception thrown by the delegate.
   */
  @Override
  public T call()
    throws Exception {

    Exception exception = null;
    int retryCount = 0;

    // maxRetries counts total calls, not retries after the first. With 3, the delegate runs at
    // most three times.
    while (retryCount < this.m_retryOptions.getMaxRetries()) {

      try {

        return this.m_callable.call();

      } catch (Exception e) {
        LOGGER.debug("Retry attempt {} of {}", retryCount + 1, this.m_retryOptions.getMaxRetries()); // retryCount is zero-based
        exception = e;

        // A null handler retries every exception. A handler returning false ends the loop at once
        // and rethrows without sleeping.
        if (this.m_retryOptions.getExceptionHandler() != null
          && !this.m_retryOptions.getExceptionHandler().handle(exception)) {

          LOGGER.warn("Exception handler returned false. Exception is not retryable so throwing.");
          break;
        }

        this.sleepByStrategy(retryCount);
        // Incremented after sleeping, so the first backoff uses exponent 0.
        retryCount++;
      }
    }

    LOGGER.warn("{} failed retry attempts were made (out of {} max). Throwing exception.", retryCount, this.m_retryOptions.getMaxRetries());
    throw exception;
  }

  /**
   * Perform a thread sleep based on the retry options that have been
   * been set up.
   *
   * @param retryCount
   *   Int representing the number of the retry.
   */
  private void sleepByStrategy(int retryCount) {

    if (this.m_retryOptions.isExponentialBackoff()) {
      sleepExponential(retryCount);
    }
    else {
      sleepConstant();
    }
  }

  /**
   * Perform a constant-intervalled thread sleep based on the retry options
   * that have been set up.
   */
  private void sleepConstant() {

    long waitTime = this.m_retryOptions.getRetryInterval();

    if (this.m_retryOptions.getMaxRetryInterval() != null) {

      // The cap is applied before jitter, so the actual sleep can exceed maxRetryInterval by up to
      // half the base interval.
      waitTime = waitTime > this.m_retryOptions.getMaxRetryInterval() ? this.m_retryOptions.getMaxRetryInterval() : waitTime;
    }

    threadSleep(waitTime + getJitter());
  }

  /**
   * Perform a thread sleep based on the retry options that have been set up,
   * but exponentially back-off on sequential attempts.
   *
   * @param retryCount
   *   Int representing the number of the retry for which exponential back-off
   *   should be performed.
   */
  private void sleepExponential(int retryCount) {

    // Example: interval 100 ms gives 100, 200, 400 and 800 ms for retryCount 0 to 3, before the
    // cap.
    long waitTime = ((long) Math.pow(2, retryCount)) * this.m_retryOptions.getRetryInterval();

    if (this.m_retryOptions.getMaxRetryInterval() != null) {

      waitTime = waitTime > this.m_retryOptions.getMaxRetryInterval() ? this.m_retryOptions.getMaxRetryInterval() : waitTime;
    }

    threadSleep(waitTime + getJitter());
  }

  /**
   * Get a long representing the jitter to be applied to the interval between
   * sequential retries.
   *
   * @return long representing jitter interval
   */
  private long getJitter() {

    long jitter = 0L;

    //if configured to do so, add/subtract an amount from the current
    //interval from a uniformly distributed random range between +/- 50%.
    if (this.m_retryOptions.getJitter()) {

      //+/- 50% of current interval
      jitter = (long) (this.m_retryOptions.getRetryInterval()
          * (ThreadLocalRandom.current().nextFloat() - 0.5f));
    }

    return jitter;
  }

  /**
   * Perform a thread sleep utilizing the specified waitTime, value in
   * milliseconds.
   *
   * @param waitTime
   *   The length of time in milliseconds to sleep the thread.
   */
  private void threadSleep(final long waitTime) {

    try {

      LOGGER.debug("Thread sleeping for {} ms before next retry attempt", waitTime);
      Thread.sleep(waitTime);

    } catch (InterruptedException ex) {

      LOGGER.error("Thread was interrupted during a threadSleep operation", ex);
      // An interrupt ends the retry loop immediately as an unchecked exception.
      throw new RuntimeException(ex);
    }
  }
}
