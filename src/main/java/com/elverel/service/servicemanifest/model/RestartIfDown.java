/*
 * Pairs an enabled flag, true by default, with an ExponentialDelayPolicy that defaults to an
 * all-default policy. It is built by Jackson through the nested Builder in the same way as that
 * policy, and equality covers both fields.
 */
package com.elverel.service.servicemanifest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

@JsonDeserialize(builder = RestartIfDown.Builder.class)
public class RestartIfDown {

  private boolean m_enabled = true;
  /**
   * Each instance gets its own default policy object, built with every field at its default.
   */
  private ExponentialDelayPolicy m_exponentialDelayPolicy = new ExponentialDelayPolicy.Builder().build();

  public boolean getEnabled() {
    return m_enabled;
  }

  public ExponentialDelayPolicy getExponentialDelayPolicy() {
    return m_exponentialDelayPolicy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RestartIfDown that = (RestartIfDown) o;
    // Objects.equals also copes with a null policy, which the Builder can store.
    return m_enabled == that.m_enabled &&
      Objects.equals(m_exponentialDelayPolicy, that.m_exponentialDelayPolicy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_enabled, m_exponentialDelayPolicy);
  }

  public static final class Builder {

    /**
     * As in ExponentialDelayPolicy, build() hands back this object itself, so later with-calls
     * modify it.
     */
    RestartIfDown m_target;

    @JsonCreator
    public Builder() {
      m_target = new RestartIfDown();
    }

    public RestartIfDown build() {
      return m_target;
    }

    public Builder withEnabled(boolean enabled) {
      m_target.m_enabled = enabled;
      return this;
    }

    /**
     * A null argument is stored as is, and getExponentialDelayPolicy() then returns null.
     */
    public Builder withExponentialDelayPolicy(ExponentialDelayPolicy exponentialDelayPolicy) {
      m_target.m_exponentialDelayPolicy = exponentialDelayPolicy;
      return this;
    }
  }
}
