package com.elverel.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppEnvironment is a data class housing additional information about the running process.
 */
public class AppEnvironment {

  private static final Logger LOG = LoggerFactory.getLogger(AppEnvironment.class);
  private final String m_serviceName;
  private ServiceEnvironment m_serviceEnvironment = ServiceEnvironment.newEnvironmentForCurrentService();

  public AppEnvironment(String defaultServiceName) {
    // If the environment were assigned after this call, getName would throw NullPointerException,
    // which is caught, and the default name would be used without any other sign.
    m_serviceName = extractServiceName(defaultServiceName);
  }

  public ServiceEnvironment getServiceEnvironment() {
    return m_serviceEnvironment;
  }

  public String getServiceName() {
    return m_serviceName;
  }


  /**
   * Tries to extract service name either from service environment or from
   * the given {@code serviceName} parameter.
   *
   * @param serviceName
   *          Default name to return if service environment is not available.
   * @return Service name.
   */
  private String extractServiceName(String serviceName) {
    // Try to read service name from service environment.
    // If it's not available, use 'serviceName' method argument.
    try {
      return m_serviceEnvironment.getName();
    } catch (Exception e) {
      // Any exception falls back to the argument, including a null environment.
      LOG.warn("No service environment found, extracting name from JVM parameters.", e);
      return serviceName;
    }
  }
}
