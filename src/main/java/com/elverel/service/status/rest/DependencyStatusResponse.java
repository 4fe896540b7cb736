/*
 * Holds one dependency's probe entry from a health check JSON body: Jackson fills the private
 * fields by their JSON names, and the getters return them unchanged, with every timestamp kept as
 * the raw string.
 */
package com.elverel.service.status.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

// Deserialized object representing a dependency result in a health check response.
public final class DependencyStatusResponse {
    @JsonProperty("status")
    private ServiceState m_status;

    @JsonProperty("probeResult")
    private String m_probeResult;

    @JsonProperty("firstProbeTime")
    private String m_firstProbeTime;

    @JsonProperty("lastProbeTime")
    private String m_lastProbeTime;

    @JsonProperty("expirationTime")
    private String m_expirationTime;

    public ServiceState getStatus() {
        return m_status;
    }

    public String getProbeResult() {
        return m_probeResult;
    }

    public String getFirstProbeTime() {
        return m_firstProbeTime;
    }

    public String getLastProbeTime() {
        return m_lastProbeTime;
    }

    public String getExpirationTime() {
        return m_expirationTime;
    }

    /**
     * Private so instances come only from Jackson, which can call a no-argument constructor
     * regardless of access.
     */
    private DependencyStatusResponse() {
    }
}
