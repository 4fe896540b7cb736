package com.elverel.service.external.services;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The manager receives every implementation. It calls readConfiguration when the service may be
 * active and disable otherwise, and it picks Postgres by getServiceConfiguration.
 */
public interface IExternalServiceConfiguration {

    /** Get the external service configuration */
    public ServiceConfiguration getServiceConfiguration();

    /** Is this service 'enabled' as an external service */
    public boolean isEnabled();

    /** Reads the configuration and configure the service appropriately. */
    public void readConfiguration(IConfiguration config);

    /** Returns true if the input IConfiguration specifies this part as enabled */
    public boolean configurationEnablesExternalService(IConfiguration config);

    /** Disable the service */
    public void disable();

    /** List of property names to watch for this service */
    public Set<String> getWatchableProperties();


    /**
     * Get the predicates that define which configuration parameters cannot be exported/imported.
     */
    public Predicate<String> getImportExportBlacklistedPropertyPredicates();
}
