package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.Json;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusDetails;
import com.elverel.service.ServiceStatusReportedState;

import org.joda.time.DateTime;

/**
 * Produces {@link ServiceStatus} objects in a fluent style.
 */
public final class ServiceStatusBuilder {

    /** The service status being built */
    private ServiceStatus m_target;

    /**
     * Constructs a new instance.
     *
     * @param target
     *            a {@link ServiceStatus}
     */
    private ServiceStatusBuilder(ServiceStatus target) {
        // Every with* method writes through m_target, so a null target is rejected here rather
        // than on the first setter call.
        Preconditions.checkNotNull(target);
        this.m_target = target;
    }

    /**
     * Creates a new {@link ServiceStatusBuilder} instance.
     *
     * @return a new {@link ServiceStatusBuilder} instance
     */
    public static ServiceStatusBuilder newInstance() {
        return new ServiceStatusBuilder(new ServiceStatus());
    }

    /**
     * Creates a {@link ServiceStatus} object from a JSON-serialized version of
     * a ServiceStatus object.
     *
     * @param serializedServiceStatus
     *            a JSON-serialized version of a ServiceStatus object
     * @return a {@link ServiceStatus} object
     */
    public static ServiceStatus fromJson(String serializedServiceStatus) {
        Preconditions.checkNotNull(serializedServiceStatus);
        // Goes through SerializableServiceStatus in both directions, so fromJson reads exactly the
        // shape that toJson writes.
        SerializableServiceStatus serializableStatus = Json.readValue(serializedServiceStatus, SerializableServiceStatus.class);
        return serializableStatus.toServiceStatus();
    }

    /**
     * Creates a JSON-serialized representation of a ServiceStatus object.
     *
     * @param serviceStatus
     *            a ServiceStatus object
     * @return a JSON-serialized representation of a ServiceStatus object
     */
    public static String toJson(ServiceStatus serviceStatus) {
        Preconditions.checkNotNull(serviceStatus);
        SerializableServiceStatus serializableStatus = new SerializableServiceStatus(serviceStatus);
        // Output is pretty-printed, so it spans several lines rather than one compact line.
        return Json.writePrettyValue(serializableStatus);
    }

    /**
     * @return a {@link ServiceStatus}
     */
    public ServiceStatus build() {
        ServiceStatus instance = new ServiceStatus(this.m_target);
        // A timestamp of 0 counts as unset. A status built without withTimestamp gets the build
        // time, and an explicit timestamp at epoch millisecond 0 is replaced the same way.
        if (instance.getTimestampUtc() == 0) {
            instance.setTimestampUtc(new DateTime().getMillis());
        }
        return instance;
    }

    /**
     * Sets the name and returns the builder.
     *
     * @param name
     *            a name
     * @return a builder
     */
    public ServiceStatusBuilder withName(String name) {
        m_target.setName(name);
        return this;
    }

    /**
     * Sets the state and returns the builder.
     *
     * @param state
     *            a state
     * @return a builder
     */
    public ServiceStatusBuilder withState(ServiceStatusReportedState state) {
        m_target.setState(state);
        return this;
    }

    /**
     * Sets the message of the status details and returns the builder.
     *
     * @param detailMessage
     *            a detail message
     * @return a builder
     */
    public ServiceStatusBuilder withDetailMessage(String detailMessage) {
        // The details object is created on first use, so any one detail setter is enough. If none
        // is called, details stay as the target had them.
        ServiceStatusDetails detailsToSet = getDetails();
        detailsToSet.setMessage(detailMessage);
        return this;
    }

    /**
     * Sets the code of the status details and returns the builder.
     *
     * @param detailCode
     *            a detail code
     * @return a builder
     */
    public ServiceStatusBuilder withDetailCode(String detailCode) {
        ServiceStatusDetails detailsToSet = getDetails();
        detailsToSet.setCode(detailCode);
        return this;
    }

    /**
     * Sets the data of the status details and returns the builder.
     *
     * @param detailData
     *            a detail data
     * @return a builder
     */
    public ServiceStatusBuilder withDetailData(String detailData) {
        ServiceStatusDetails detailsToSet = getDetails();
        detailsToSet.setData(detailData);
        return this;
    }

	/**
	 * Sets the topology state and returns the builder.
	 *
	 * @param topologyState
	 * @return a builder
	 */
	public ServiceStatusBuilder withTopologyState(String topologyState) {
		m_target.setTopologyState(topologyState);
		return this;
	}

    /**
     * Sets the version and returns the builder.
     *
     * @param version
     *            a version
     * @return a builder
     */
    public ServiceStatusBuilder withVersion(String version) {
        m_target.setVersion(version);
        return this;
    }

    /**
     * Sets the timestamp and returns the builder.
     *
     * @param timestamp
     *            a timestamp
     * @return a builder
     */
    public ServiceStatusBuilder withTimestamp(DateTime timestamp) {
        // Null is rejected; there is no way to clear the timestamp through this builder.
        Preconditions.checkNotNull(timestamp);
        m_target.setTimestampUtc(timestamp.getMillis());
        return this;
    }

    /**
     * Sets the timestamp to the current time and returns the builder.
     *
     * @return a builder
     */
    public ServiceStatusBuilder withCurrentTimestamp() {
        // The time is taken now, not at build(). build() keeps it because it is non-zero.
        m_target.setTimestampUtc(new DateTime().getMillis());
        return this;
    }

    /**
     * Gets the details of the target status. If the target's {@code details}
     * field is {@code null}, creates a new ServiceStatusDetails instance and
     * assigns it to the target's {@code details} field.
     *
     * @return a {@link ServiceStatusDetails} object
     */
    private ServiceStatusDetails getDetails() {
        // Created at most once per target, so message, code and data set by separate calls all
        // land in the same details object.
        if (m_target.getDetails() == null) {
            m_target.setDetails(new ServiceStatusDetails());
        }
        return m_target.getDetails();
    }

}
