package com.elverel.service.external;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.IExternalServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is a manager of the configuration for services that can be external,
 * such as Postgres.
 * <p>
 * This class is a aggregation class over sub-classes of IExternalServiceConfiguration.
 */
@Component
public class ExternalServiceConfigurationManager implements IPropertiesChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalServiceConfigurationManager.class);
    public static final String EXTERNAL_SERVICES_FEATURE_FLAG = "features.ExternalServices";

    /** True if external services are enabled */
    private boolean m_externalServicesEnabled;

    /** List of the services we are managing */
    private List<IExternalServiceConfiguration> m_serviceConfigurations;

    @Autowired
    public ExternalServiceConfigurationManager(IConfiguration configuration, List<IExternalServiceConfiguration> serviceConfigurations) {
        //services will be autowired by Spring when constructing this class.
        m_serviceConfigurations = serviceConfigurations;
        // m_serviceConfigurations must be set first, since initialize collects each service's
        // watched properties from it. The reload then sets the starting state.
        initialize(configuration);
        reload(configuration);
    }

    //Reload all services' configuration.
    synchronized void reload(IConfiguration configuration) {
        m_externalServicesEnabled = featureFlagOn(configuration);
        if (m_externalServicesEnabled) {
            LOGGER.info("External services are enabled. Reading configurations (if any)");
        } else {
            LOGGER.info("External services are not enabled");
        }

        //Load each service's configuration
        m_serviceConfigurations.forEach((IExternalServiceConfiguration serviceConfiguration) -> {
            // Postgres is the only service that can be read with the feature flag off, and only
            // when it is hosted. Every other service is disabled whenever the flag is off.
            if (ServiceConfiguration.PGSQL.equals(serviceConfiguration.getServiceConfiguration())) {
                //PGSQL configuration is also read when hosted, even if external services are not enabled.
                if (ExternalPostgresConfiguration.isHosted(configuration) || m_externalServicesEnabled) {
                    serviceConfiguration.readConfiguration(configuration);
                } else {
                    serviceConfiguration.disable();
                }
            } else {
                if (m_externalServicesEnabled) {
                    serviceConfiguration.readConfiguration(configuration);
                } else {
                    //Disable everything if external services are not enabled.
                    serviceConfiguration.disable();
                }
            }
        });
    }

    /**
     * Initialize the manager.
     * This will set up all the configuration subscribers
     */
    @VisibleForTesting
    void initialize(IConfiguration config) {
        Set<String> watchedProperties = new HashSet<>();
        watchedProperties.add(EXTERNAL_SERVICES_FEATURE_FLAG);
        m_serviceConfigurations.forEach(esConfig -> watchedProperties.addAll(esConfig.getWatchableProperties()));
        try {
            // The feature flag is watched together with every service's keys, so turning it on or
            // off also triggers a reload.
            config.watchTheseProperties(watchedProperties, this, ExternalServiceConfigurationManager.class.getName());
        } catch (UnsupportedOperationException e) {
            // Without watching, the state stays as the constructor loaded it.
            LOGGER.warn("The provided IConfiguration instance does not support dynamic properties updates.");
        }
    }

    /** True if external services are enabled */
    public boolean isExternalServicesEnabled() {
        return m_externalServicesEnabled;
    }

    /** True if any external service is enabled in the input configuration */
    public boolean configurationEnablesAnyExternalService(IConfiguration config) {
        boolean fflag = featureFlagOn(config);
        // With the feature flag off, only hosted Postgres counts. With it on, any service counts,
        // and Postgres already includes the hosted case in its own check.
        return fflag ? m_serviceConfigurations
                        .stream()
                        .anyMatch(cfg -> cfg.configurationEnablesExternalService(config))
                     : ExternalPostgresConfiguration.isHosted(config);
    }

    /**
     * Each update builds a fresh configuration from the given properties and reloads every service
     * from it.
     */
    @Override
    public void onPropertiesUpdate(Properties properties) {
        //Update all configs
        reload(IConfiguration.getIConfigurationFromProperties(properties));
    }

    /**
     * @return the names of configured ExternalServiceNames.
     */
    public Set<String> getConfiguredExternalServiceNames() {
        // Only enabled services are included. The set is rebuilt on every call, so it always
        // matches the last reload.
        return m_serviceConfigurations
                  .stream()
                  .filter(config -> config.isEnabled())
                  .map(config -> config.getServiceConfiguration().getServiceName())
                  .collect(Collectors.toSet());
    }

    /** Check whether a service of name serviceName is configured as an external service */
    public boolean isServiceExternal(String serviceName) {
        return getConfiguredExternalServiceNames().contains(serviceName);
    }

    /**
     * Get the pgsql configuration
     */
    public ExternalPostgresConfiguration getPgsqlConfiguration() {
      // Requires a service reporting PGSQL in the list. Otherwise get() throws
      // NoSuchElementException, and the cast throws if that service is not this class.
      return (ExternalPostgresConfiguration)m_serviceConfigurations
                   .stream()
                   .filter(config -> ServiceConfiguration.PGSQL.equals(config.getServiceConfiguration()))
                   .findFirst()
                   .get();
    }

    /**
     * A missing property counts as on.
     */
    public static boolean featureFlagOn(IConfiguration configuration) {
        //Default to true for this featureflag.
        return configuration.getProperty(EXTERNAL_SERVICES_FEATURE_FLAG, Boolean.class, true);
    }
}
