/*
 * Marks the standalone gateway as an external service when gateway.sg.enabled is true; the
 * property defaults to false. readConfiguration clears the flag and then sets it from that single
 * property, and only the log line depends on the result. The enabled key and the gateway-list key
 * are the ones watched for changes, and the same two keys are excluded from import and export.
 */
package com.elverel.service.external.services;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StandaloneGatewayConfiguration implements IExternalServiceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandaloneGatewayConfiguration.class);

    public static String SG_ENABLED = "gateway.sg.enabled";
    public static String SG_GATEWAYS = "gateway.sg.gateways";
    public static String SG_GATEWAYS_IDS = "gateway.sg.gateways_ids";

    private boolean m_enabled;

    @Override
    public ServiceConfiguration getServiceConfiguration() {
        return ServiceConfiguration.GATEWAY;
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void readConfiguration(IConfiguration configuration) {
        LOGGER.info("Reading configuration...");
        disable();
        // The assignment inside the condition stores the result, so m_enabled matches the property
        // whether or not the log line runs.
        if (m_enabled = configurationEnablesExternalService(configuration)) {
            LOGGER.info("Standalone Gateway is enabled");
        }
    }

    @Override
    public boolean configurationEnablesExternalService(IConfiguration configuration) {
        return configuration.getProperty(SG_ENABLED, Boolean.class, false);
    }

    @Override
    public void disable() {
        m_enabled = false;
    }

    @Override
    public Set<String> getWatchableProperties() {
        return ImmutableSet.of(SG_ENABLED, SG_GATEWAYS);
    }

    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        // Matches only exact names; a new set is built on each call.
        return ImmutableSet.of(SG_ENABLED, SG_GATEWAYS)::contains;
    }
}
