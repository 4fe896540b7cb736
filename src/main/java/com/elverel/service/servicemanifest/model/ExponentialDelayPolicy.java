/*
 * Holds four integer backoff settings: timeout, multiplier, maximum timeout and continuous-up
 * reset, each starting at its DEFAULT_ constant. Jackson builds instances through the nested
 * Builder, whose with-methods write straight into a single target object that build() returns.
 * Equality and hashing cover all four fields, so two policies with the same numbers are
 * interchangeable as keys or in comparisons.
 */
package com.elverel.service.servicemanifest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * Jackson calls the no-arg Builder constructor, then the with-method for each property present in
 * the JSON, then build(), so any property left out keeps its default.
 */
@JsonDeserialize(builder = ExponentialDelayPolicy.Builder.class)
public class ExponentialDelayPolicy {

  public static final int DEFAULT_TIMEOUT = 300;
  public static final int DEFAULT_MULTIPLIER = 2;
  public static final int DEFAULT_MAX_TIMEOUT = 10800;
  public static final int DEFAULT_CONTINUOUS_UP_TIMEOUT_RESET = 300;

  /**
   * These initializers are what make an untouched Builder yield a policy of 300, 2, 10800 and 300.
   */
  private int m_timeout = DEFAULT_TIMEOUT;
  private int m_multiplier = DEFAULT_MULTIPLIER;
  private int m_maxTimeout = DEFAULT_MAX_TIMEOUT;
  private int m_continuousUpTimeoutReset = DEFAULT_CONTINUOUS_UP_TIMEOUT_RESET;

  public int getTimeout() {
    return m_timeout;
  }

  public int getMultiplier() {
    return m_multiplier;
  }

  public int getMaxTimeout() {
    return m_maxTimeout;
  }

  public int getContinuousUpTimeoutReset() {
    return m_continuousUpTimeoutReset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExponentialDelayPolicy that = (ExponentialDelayPolicy) o;
    return m_timeout == that.m_timeout &&
      m_multiplier == that.m_multiplier &&
      m_maxTimeout == that.m_maxTimeout &&
      m_continuousUpTimeoutReset == that.m_continuousUpTimeoutReset;
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_timeout, m_multiplier, m_maxTimeout, m_continuousUpTimeoutReset);
  }

  public static final class Builder {

    /**
     * build() returns this same object without copying it, so a with-call made after build()
     * changes the policy already handed out.
     */
    ExponentialDelayPolicy m_target;

    @JsonCreator
    public Builder() {
      m_target = new ExponentialDelayPolicy();
    }

    public ExponentialDelayPolicy build() {
      return m_target;
    }

    /**
     * No range check is applied; zero or negative values are stored as given, and the same holds
     * for the other with-methods.
     */
    public Builder withTimeout(int timeout) {
      m_target.m_timeout = timeout;
      return this;
    }

    public Builder withMultiplier(int multiplier) {
      m_target.m_multiplier = multiplier;
      return this;
    }

    public Builder withMaxTimeout(int maxTimeout) {
      m_target.m_maxTimeout = maxTimeout;
      return this;
    }

    public Builder withContinuousUpTimeoutReset(int continuousUpTimeoutReset) {
      m_target.m_continuousUpTimeoutReset = continuousUpTimeoutReset;
      return this;
    }
  }
}
