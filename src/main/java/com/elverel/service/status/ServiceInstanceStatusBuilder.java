package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.Json;
import com.elverel.service.SerializableServiceInstanceStatus;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceInstanceStatusDetails;
import com.elverel.service.ServiceProcessStatus;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Factory for the service status objects
 */
public final class ServiceInstanceStatusBuilder {

  /**
   * Mutated in place by every with*() call until build().
   */
  private ServiceInstanceStatus m_target;

  private ServiceInstanceStatusBuilder(ServiceInstanceStatus status) {
    Preconditions.checkNotNull(status);
    m_target = status;
  }

  /**
   * Creates a new ServiceInstanceStatusBuilder instance.
   * @return the new instance
   */
  public static ServiceInstanceStatusBuilder newInstance() {
    return new ServiceInstanceStatusBuilder(new ServiceInstanceStatus());
  }

  /**
   * Parses an instance of <code>ServiceInstanceStatus</code> from json text.
   * @param serializedStatus The serialized status
   * @return The service instance status that was parsed from <code>serializedStatus</code>.
   */
  public static ServiceInstanceStatus fromJson(String serializedStatus) {
    Preconditions.checkNotNull(serializedStatus);
    SerializableServiceInstanceStatus serializableStatus =
      Json.readValue(serializedStatus, SerializableServiceInstanceStatus.class);
    return serializableStatus.toServiceStatus();
  }

  /**
   * Serializes a <code>ServiceInstanceStatus</code> to json text.
   * @param status The service instance status to serialize.
   * @return The json representation of <code>status</code>
   */
  public static String toJson(ServiceInstanceStatus status) {
    Preconditions.checkNotNull(status);
    SerializableServiceInstanceStatus serializableStatus = new SerializableServiceInstanceStatus(status);
    return Json.writePrettyValue(serializableStatus);
  }

  /**
   * Builds the actual <code>ServiceInstanceStatus</code> object.
   * Sets the current time if no timestamp was given.
   * @return The newly constructed service status object.
   */
  public ServiceInstanceStatus build() {
    // Returns a new ServiceInstanceStatus built from the target, not the target itself.
    ServiceInstanceStatus instance = new ServiceInstanceStatus(m_target);
    // Zero means no timestamp was set, so an explicit epoch-0 timestamp is also replaced by the
    // current time.
    if(instance.getTimestampUtc() == 0L) {
      instance.setTimestampUtc(System.currentTimeMillis());
    }
    return instance;
  }

  /**
   * Sets the reported instance name for the status
   * @param name The name of the instance
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withInstanceName(String name) {
    m_target.setInstanceName(name);
    return this;
  }

  /**
   * Attach different microservice's status as an embedded JSON object to the instance status.
   * @param microservices The microservice statuses to be embedded in the instance status
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withMicroservices(Map<String, ServiceProcessStatus> microservices) {
    // The map is passed on as given.
    m_target.setMicroservices(microservices);
    return this;
  }

  /**
   * Set the version of the package the instance is reporting its state on.
   * @param version The version of the package
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withVersion(String version) {
    m_target.setVersion(version);
    return this;
  }

  /**
   * Sets the <code>reportedState</code> for the status
   * @param reportedState The state to assign to the status
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withProcessStatus(ServiceProcessStatus reportedState) {
    m_target.setProcessStatus(reportedState);
    return this;
  }

  /**
   * Sets the <code>message</code> for the details for this status
   * @param message The message to set for the status details
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withDetailMessage(String message) {
    // Message and code share one details object, created on first use by getDetails().
    ServiceInstanceStatusDetails details = getDetails();
    details.setMessage(message);
    return this;
  }

  /**
   * Sets the <code>code</code> for the details for this status
   * @param code The code to set for the status details
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withDetailCode(String code) {
    ServiceInstanceStatusDetails details = getDetails();
    details.setCode(code);
    return this;
  }

  /**
   * Sets the <code>timestamp</code> for the status
   * @param timestamp The timestamp to apply to the status
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withTimestamp(DateTime timestamp) {
    Preconditions.checkNotNull(timestamp);
    // getMillis() is milliseconds since the epoch, independent of the DateTime's zone.
    m_target.setTimestampUtc(timestamp.getMillis());
    return this;
  }

  /**
   * Sets the <code>timestamp</code> for the status to the current time
   *
   * @return The instance of the builder that was modified
   */
  public ServiceInstanceStatusBuilder withCurrentTimestamp() {
    // Fixes the time at this call; build() fills in the time only when none was set.
    m_target.setTimestampUtc(System.currentTimeMillis());
    return this;
  }

  private ServiceInstanceStatusDetails getDetails() {
    // Created lazily, so a status with neither a message nor a code keeps whatever details the
    // target already had.
    if (m_target.getDetails() == null) {
      m_target.setDetails(new ServiceInstanceStatusDetails());
    }
    return m_target.getDetails();
  }
}
