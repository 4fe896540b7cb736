package com.elverel.service;

import com.google.common.base.Preconditions;

/**
 * Settings for governing operation retry behavior.
 */
public final class RetryOptions {

  //region --- Private Fields ----------------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * The maximum number of attempts.
   */
  private final int m_maxRetries;

  /**
   * The exponential backoff.
   */
  private final boolean m_exponentialBackoff;

  /**
   * The exception handler.
   */
  private final IRetryExceptionHandler m_exceptionHandler;

  /**
   * Value indicating whether to add or subtract a random value representing
   * the amount of "jitter" to introduce into inter-request times.
   */
  private final boolean m_jitter;

  /**
   * Interval to wait between retried operations.
   */
  private long m_retryInterval;

  /**
   * Maximum retry interval.
   */
  private Integer m_maxRetryInterval;

  //endregion --- Private Fields -------------------------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Initializes a new instance of the {@link RetryOptions} class.
   *
   * @param builder
   *   The builder.
   */
  private RetryOptions(final Builder builder) {
    // Range checks happen only in the builder setters. The constructor takes the values as they
    // are.
    this.m_maxRetries = builder.m_maxRetries;
    // The builder's int is widened to long here. The value is in milliseconds, and no upper bound
    // is checked.
    this.m_retryInterval = builder.m_retryInterval;
    this.m_exponentialBackoff = builder.m_exponentialBackoff;
    // This is null when withExceptionHandler was never called.
    this.m_exceptionHandler = builder.m_exceptionHandler;
    // This is null when no maximum was given. When present, the builder guarantees it is zero or
    // more.
    this.m_maxRetryInterval = builder.m_maxRetryInterval;
    this.m_jitter = builder.m_jitter;
  }

  /**
   * Builder factory method.
   */
  public static Builder builder() {
    // Each call returns a fresh builder with the defaults: 3 retries, a 100 ms interval, no
    // backoff, jitter on, no maximum interval and no handler.
    return new Builder();
  }

  //region --- Properties ---------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Gets the max attempts.
   */
  public int getMaxRetries() {
    return this.m_maxRetries;
  }

  /**
   * Gets an interval to wait between retried operations.
   */
  public long getRetryInterval() {
    return this.m_retryInterval;
  }

  /**
   * Gets a value indicating exponential backoff.
   */
  public boolean isExponentialBackoff() {
    return this.m_exponentialBackoff;
  }

  /**
   * Gets an instance of an exception handler.
   */
  public IRetryExceptionHandler getExceptionHandler() {
    return this.m_exceptionHandler;
  }

  /**
   * Gets the Maximum retry interval.
   */
  public Integer getMaxRetryInterval() {
    return this.m_maxRetryInterval;
  }

  /**
   * Gets a value indicating whether to introduce random "jitter" into
   * inter-request times to decrease contention on the peer.
   */
  public boolean getJitter() {
    return this.m_jitter;
  }

  //endregion --- Properties ------------------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Builder class for {@link RetryOptions}.
   */
  public static final class Builder {

    //region --- Private Fields ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * The default maximum attempts.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;

    /**
     * The default retry interval milliseconds.
     */
    private static final int DEFAULT_RETRY_INTERVAL_MILLISECONDS = 100;

    /**
     * The maximum number of attempts.
     */
    private int m_maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * The retry interval.
     */
    private int m_retryInterval = DEFAULT_RETRY_INTERVAL_MILLISECONDS;

    /**
     * The maximum retry interval.
     */
    private Integer m_maxRetryInterval = null;

    /**
     * The exponential backoff.
     */
    private boolean m_exponentialBackoff = false;

    /**
     * Value indicating whether to add or subtract a random value representing
     * the amount of "jitter" to introduce into inter-request times.  Defaults
     * to true.
     */
    private boolean m_jitter = true;

    /**
     * The exception handler.
     */
    private IRetryExceptionHandler m_exceptionHandler;

    //endregion --- Private Fields -------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Initializes a new instance of the Builder class.
     */
    private Builder() {
    }

    /**
     * Builder method to specify the maximum number of retries.
     *
     * If the specified exception handler indicates that an exception is not
     * to be retried, then no retries will be performed.
     *
     * Must be greater than or equal to zero.
     *
     * @param maxRetries
     *   The max retries.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withMaxRetries(final int maxRetries) {
      // A negative value throws IllegalArgumentException and leaves the previous value unchanged.
      // Zero is allowed.
      Preconditions.checkArgument(maxRetries >= 0);
      this.m_maxRetries = maxRetries;

      return this;
    }

    /**
     * Builder method to specify whether to introduce random "jitter" into
     * inter-request times to decrease contention on the peer.
     *
     * @param set true to set.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withJitter(final boolean set) {
      // Jitter defaults to true, so callers must pass false to turn it off.
      this.m_jitter = set;

      return this;
    }

    /**
     * Builder method to specify the interval between retries in milliseconds.
     * This operates in conjunction with exponential backoff.
     *
     * Must be greater than or equal to zero.  Zero indicates that no interval
     * will be applied between retries.
     *
     * @param interval
     *   The interval in milliseconds.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withRetryIntervalMilliseconds(final int interval) {
      // A negative value throws IllegalArgumentException and leaves the previous value unchanged.
      // Zero is allowed.
      Preconditions.checkArgument(interval >= 0);
      this.m_retryInterval = interval;

      return this;
    }

    /**
     * Builder method to specify whether to use an exponential backoff
     * strategy.
     *
     * Invoking this will double the interval between retries with each
     * retry.
     *
     * @param set
     *   The set.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withExponentialBackoff(final boolean set) {
      this.m_exponentialBackoff = set;

      return this;
    }

    /**
     * Builder method to specify the class containing the logic through which
     * retries will be managed.
     *
     * @param handler
     *   The handler.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withExceptionHandler(final IRetryExceptionHandler handler) {
      // A null handler is rejected here with NullPointerException, but the field starts as null,
      // so a builder that never calls this method still builds options with a null handler.
      Preconditions.checkNotNull(handler);
      this.m_exceptionHandler = handler;

      return this;
    }

    /**
     * Builder method to specify the maximum wait interval between retries.
     *
     * @param interval
     *   The interval.
     *
     * @return Returns a builder instance for chaining.
     */
    public Builder withMaximumRetryIntervalMilliseconds(final Integer interval) {
      // Check the null case first, because comparing a null Integer would unbox it and throw
      // NullPointerException. Passing null is accepted and clears any maximum set earlier.
      if (interval != null) {
        Preconditions.checkArgument(interval >= 0);
      }
      this.m_maxRetryInterval = interval;

      return this;
    }

    /**
     * Builds a new RetryOptions instance that is immutable.
     *
     * @return RetryOptions object
     */
    public RetryOptions build() {
      // Every call copies the builder's current values into a new instance, so later builder calls
      // do not change options already built. The handler object itself is shared by reference, not
      // copied.
      return new RetryOptions(this);
    }
  }
}
