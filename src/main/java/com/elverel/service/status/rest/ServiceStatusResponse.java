/*
 * Turns raw health check JSON into a read-only object: fromJsonString passes the text to the
 * shared Json helper, which fills the annotated fields, and callers read them back through the
 * getters.
 */
package com.elverel.service.status.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.Json;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Deserialized object representing a health check response.
public final class ServiceStatusResponse {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceStatusResponse.class);

    @JsonProperty("status")
    private ServiceState m_status;

    @JsonProperty("statusTime")
    private String m_statusTime;

    @JsonProperty("startupTime")
    private String m_startupTime;

    /**
     * Each list element maps a string key to its own list of dependency entries.
     */
    @JsonProperty("dependencies")
    private List<Map<String, List<DependencyStatusResponse>>> m_dependencies;

    public ServiceState getStatus() {
        return m_status;
    }

    public String getStatusTime() {
        return m_statusTime;
    }

    /**
     * Exposes the startupTime JSON field.
     */
    public String getHealthCheckerInitializationTime() {
        return m_startupTime;
    }

    public List<Map<String, List<DependencyStatusResponse>>> getDependencies() {
        return m_dependencies;
    }

    private ServiceStatusResponse() {

    }

    /**
     * Any exception while parsing is logged and yields null, so callers must check for null rather
     * than catch.
     */
    public static ServiceStatusResponse fromJsonString(final String rawJson) {
        try {
            return Json.readValue(rawJson, ServiceStatusResponse.class);
        } catch (final Exception e) {
            LOGGER.error("Failed to deserialize status into a health status object.", e);
            return null;
        }
    }
}
