package com.elverel.service;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.Objects;

/**
 * The ServiceStatus class is used to report the list of health metrics
 * for a service instance (e.g. searchserver). It has no setters; instances are
 * created through the constructors or the builder.
 */
@JsonDeserialize(builder = SerializableServiceInstanceStatus.Builder.class)
public final class SerializableServiceInstanceStatus implements Comparable<SerializableServiceInstanceStatus> {

    /**
     * toServiceStatus returns this object itself and most getters read through to it. Changes made
     * to it show up here.
     */
    private ServiceInstanceStatus m_status;
    private CurrentDeploymentState m_currentDeploymentState;
    private long m_configurationMtime;
    private String m_errorMessage;

    /**
     * Starts from an empty status, NONE deployment state, mtime 0 and no error message.
     */
    public SerializableServiceInstanceStatus() {
        this(new ServiceInstanceStatus());
    }

    /**
     * Public constructor. Uses the ServiceInstanceStatus as the container object to serialize/deserialize.
     *
     * @param status backing object
     */
    public SerializableServiceInstanceStatus(ServiceInstanceStatus status) {
        this(status, CurrentDeploymentState.NONE);
    }

    public SerializableServiceInstanceStatus(ServiceInstanceStatus status, CurrentDeploymentState deploymentState) {
        this(status, deploymentState, 0L);
    }

    public SerializableServiceInstanceStatus(
            ServiceInstanceStatus status,
            CurrentDeploymentState currentDeploymentState,
            long configurationMTime) {
        this(status, currentDeploymentState, configurationMTime, null);
    }

    public SerializableServiceInstanceStatus(
            ServiceInstanceStatus status,
            CurrentDeploymentState currentDeploymentState,
            long configurationMTime,
            String errorMessage) {
        // Status and deployment state are required; errorMessage may be null.
        if (status == null) {
            throw new IllegalArgumentException("status was null");
        }
        if (currentDeploymentState == null) {
            throw new IllegalArgumentException("deploymentState was null");
        }
        m_status = status;
        m_currentDeploymentState = currentDeploymentState;
        m_configurationMtime = configurationMTime;
        m_errorMessage = errorMessage;
    }

    /**
     * Returns the name for the service, as it knows itself (e.g. "interactive").
     *
     * @return name.
     */
    public String getName() {
        return m_status.getInstanceName();
    }

    /**
     * Returns the process status of this ServiceStatus object.
     *
     * @return Process status (e.g. UP).
     */
    public ServiceProcessStatus getProcessStatus() {
        return m_status.getProcessStatus();
    }

    /**
     * Returns the current deployment state of this ServiceStatus object.
     */
    public CurrentDeploymentState getCurrentDeploymentState() {
        return m_currentDeploymentState;
    }

    /**
     * Returns the version string for this service.
     *
     * @return version string.
     */
    public String getVersion() {
        return m_status.getVersion();
    }

    /**
     * Returns the timestamp representing when the service wrote its health data.
     *
     * @return UTC timestamp.
     */
    public long getTimestampUtc() {
        return m_status.getTimestampUtc();
    }

    /**
     * Returns a object containing the details (e.g. message, code) for this service's health.
     *
     * @return Details containing additional information about the health of the overall service instance, or null.
     */
    public SerializableServiceStatusDetails getDetails() {
        // Wraps on each call, so two calls return distinct wrapper objects.
        return m_status.getDetails() == null ? null : new SerializableServiceStatusDetails(m_status.getDetails());
    }

    /**
     * Returns a map where each key is the name of the microservice and each value is the process status of that microservice
     *
     * @return map of each microservice of this service name to its process status
     */
    public Map<String, ServiceProcessStatus> getMicroservices() {
        return m_status.getMicroservices();
    }

    public long getConfigurationMTime() {
        return m_configurationMtime;
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    /**
     * Returns the backing ServiceInstanceStatus.
     */
    public ServiceInstanceStatus toServiceStatus() {
        return m_status;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.format("Service Status [%s], CurrentDeploymentState [%s]", m_status, m_currentDeploymentState);
    }

    @Override
    public int compareTo(SerializableServiceInstanceStatus other) {
        String name;
        String otherName;
        // Orders by instance name. If either status or either name is null, the two compare as
        // equal, so sorting never throws on a missing name.
        if (m_status == null || (name = m_status.getInstanceName()) == null ||
                other.toServiceStatus() == null || (otherName = other.toServiceStatus().getInstanceName()) == null) {
            return 0;
        }
        return name.compareTo(otherName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerializableServiceInstanceStatus that = (SerializableServiceInstanceStatus) o;
        // equals covers all four fields, including the whole backing status. equivalent compares a
        // narrower set.
        return m_configurationMtime == that.m_configurationMtime &&
                Objects.equals(m_status, that.m_status) &&
                m_currentDeploymentState == that.m_currentDeploymentState &&
                Objects.equals(m_errorMessage, that.m_errorMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_status, m_currentDeploymentState, m_configurationMtime, m_errorMessage);
    }

    public boolean equivalent(SerializableServiceInstanceStatus other) {
        // Ignores version, timestamp, details, microservices and error message. Two snapshots
        // taken at different times still match if name, process status, deployment state and
        // configuration mtime agree. other must not be null.
        return Objects.equals(getName(), other.getName()) &&
                Objects.equals(getProcessStatus(), other.getProcessStatus()) &&
                Objects.equals(getCurrentDeploymentState(), other.getCurrentDeploymentState()) &&
                m_configurationMtime == other.getConfigurationMTime();
    }

    /**
     * Builder for
     * {@link SerializableServiceInstanceStatus}
     */
    public static final class Builder {
        /**
         * build() passes this same object. Two builds share one backing status, and later with*
         * calls change instances already built.
         */
        private ServiceInstanceStatus m_targetStatus = new ServiceInstanceStatus();
        private CurrentDeploymentState m_currentDeploymentState = CurrentDeploymentState.NONE;
        private long m_configurationMTime = 0;
        private String m_errorMessage;

        private Builder() {}

        public SerializableServiceInstanceStatus build() {
            return new SerializableServiceInstanceStatus(
                    m_targetStatus, m_currentDeploymentState, m_configurationMTime, m_errorMessage);
        }

        public Builder withName(String name) {
            // Only the name is null-checked here; the other setters accept null.
            if (name == null) {
                throw new IllegalArgumentException("name was null");
            }
            m_targetStatus.setInstanceName(name);
            return this;
        }

        public Builder withProcessStatus(ServiceProcessStatus processStatus) {
            m_targetStatus.setProcessStatus(processStatus);
            return this;
        }

        public Builder withCurrentDeploymentState(CurrentDeploymentState currentDeploymentState) {
            // A null state is accepted here, but build() then throws IllegalArgumentException.
            this.m_currentDeploymentState = currentDeploymentState;
            return this;
        }

        public Builder withVersion(String version) {
            m_targetStatus.setVersion(version);
            return this;
        }

        public Builder withTimestampUtc(long timestampUtc) {
            m_targetStatus.setTimestampUtc(timestampUtc);
            return this;
        }

        public Builder withDetails(SerializableServiceStatusDetails details) {
            // Stores the unwrapped details; getDetails wraps them again on read.
            m_targetStatus.setDetails(details == null ? null : details.toServiceStatusDetails());
            return this;
        }

        public Builder withMicroservices(Map<String, ServiceProcessStatus> microservices) {
            m_targetStatus.setMicroservices(microservices);
            return this;
        }

        /**
         * Set the configuration mtime;
         */
        public Builder withConfigurationMTime(long configurationMTime) {
            this.m_configurationMTime = configurationMTime;
            return this;
        }

        public Builder withErrorMessage(String errorMessage) {
            this.m_errorMessage = errorMessage;
            return this;
        }
    }
}
