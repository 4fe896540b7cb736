package com.elverel.service.status;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;

/**
 * A serializable version of {@link ServiceStatus}.
 */
@JsonDeserialize(builder = SerializableServiceStatus.Builder.class)
public final class SerializableServiceStatus {

    /** The service status */
    private ServiceStatus m_status;

    /**
     * Constructs a new instance.
     */
    public SerializableServiceStatus() {
        // Wraps a new ServiceStatus, so the getters return its default values until something is
        // set.
        this(new ServiceStatus());
    }

    /**
     * Constructs a new instance using the specified service status.
     *
     * @param status
     *            a ServiceStatus
     */
    public SerializableServiceStatus(ServiceStatus status) {
        Preconditions.checkNotNull(status);
        // Keeps the reference: later changes to status show through the getters, and
        // toServiceStatus returns this same object.
        this.m_status = status;
    }

    /**
     * @return the name
     */
    public String getName() {
        return m_status.getName();
    }

    /**
     * @return the state
     */
    public ServiceStatusReportedState getState() {
        return m_status.getState();
    }

    /**
     * @return the topologyState
     */
    public String getTopologyState() {
        return m_status.getTopologyState();
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return m_status.getVersion();
    }

    /**
     * @return the timestampUtc
     */
    public long getTimestampUtc() {
        return m_status.getTimestampUtc();
    }

    /**
     * @return the details
     */
    public SerializableServiceStatusDetails getDetails() {
        // A new serializable view on every call; null details stay null.
        return m_status.getDetails() == null
                ? null
                : new SerializableServiceStatusDetails(m_status.getDetails());
    }

    /**
     * Converts this instance to a service status.
     *
     * @return a service status
     */
    public ServiceStatus toServiceStatus() {
        // Returns the wrapped object itself, not a copy.
        return m_status;
    }

    /**
     * Creates a new builder.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the SerializableServiceStatus.
     */
    public static final class Builder {

        /** The target of the builder */
        private ServiceStatus m_target = new ServiceStatus();

        /**
         * Constructs a new instance.
         */
        private Builder() {
            // Jackson's default builder prefix is "with" and its default build method is build(),
            // so the with*() names map JSON properties.
            super();
        }

        /**
         * Constructs a SerializableServiceStatus using the current state of the
         * builder.
         *
         * @return a SerializableServiceStatus
         */
        public SerializableServiceStatus build() {
            // The target is handed over as is, so calling with*() after build() changes the built
            // instance; use each builder once.
            return new SerializableServiceStatus(this.m_target);
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param name
         *            the name to set
         * @return this {@link Builder} instance
         */
        public Builder withName(String name) {
            // Name is the only field rejected when null.
            Preconditions.checkNotNull(name);
            m_target.setName(name);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param state
         *            the state to set
         * @return this {@link Builder} instance
         */
        public Builder withState(ServiceStatusReportedState state) {
            m_target.setState(state);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param topologyState
         *            the topologyState to set
         * @return this {@link Builder} instance
         */
        public Builder withTopologyState(String topologyState) {
            m_target.setTopologyState(topologyState);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param version
         *            the version to set
         * @return this {@link Builder} instance
         */
        public Builder withVersion(String version) {
            m_target.setVersion(version);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param timestampUtc
         *            the timestampUtc to set
         * @return this {@link Builder} instance
         */
        public Builder withTimestampUtc(long timestampUtc) {
            m_target.setTimestampUtc(timestampUtc);
            return this;
        }

        /**
         * Sets the value and returns the Builder.
         *
         * @param details
         *            the details to set
         * @return this {@link Builder} instance
         */
        public Builder withDetails(SerializableServiceStatusDetails details) {
            // Stored unwrapped; null clears the details.
            m_target.setDetails(details == null ? null : details.toServiceStatusDetails());
            return this;
        }

    }

}
