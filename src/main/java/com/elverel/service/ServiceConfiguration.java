/*
 * Maps each server service to its configuration entry: a service name, a config key (the same as
 * the service name except for zookeeper), and a config type whose suffix is appended to form a
 * config name such as "vizqlserver.procs". Static lookups resolve a constant from a service name
 * or a config name by scanning all constants, and a static block derives the host-based set and
 * fixed name sets for core and maintenance services once every constant exists. The config type
 * also decides whether a service counts as a singleton.
 */
package com.elverel.service;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Keys used to index into configuration values, there are as of now
 * three different types of configurations:
 *
 *   ENABLED: Config names end with the "enabled" suffix
 *          : Keys used to control enabling of services
 *
 *   PROCS:  Config names end with the "procs" suffix
 *         : Keys used to control number of service instances to run
 *
 *   HOST:   Config names end with the "host" suffix
 */
public enum ServiceConfiguration {

    APIGATEWAY("apigateway", ConfigType.PROCS),
    ANALYTICSEXTENSIONS("analyticsextensions", ConfigType.PROCS),
    BACKUPRESTORE("backuprestore", ConfigType.ENABLED),
    CLUSTERCONTROLLER("clustercontroller", ConfigType.ENABLED),
    DATABASEMAINTENANCE("databasemaintenance", ConfigType.ENABLED),
    HYPER("hyper", ConfigType.ENABLED),
    FLOWEDITOR("floweditor", ConfigType.PROCS),
    FLOWMINERVA("flowminerva", ConfigType.ENABLED),
    FLOWPROCESSOR("flowprocessor", ConfigType.PROCS),
    FLOWPROVIDER("flowprovider", ConfigType.PROCS),
    INTERACTIVE("interactive", ConfigType.PROCS),
    NONINTERACTIVE("noninteractive", ConfigType.PROCS),
    NLP("nlp", ConfigType.ENABLED),
    SAMLSERVICE("samlservice", ConfigType.ENABLED),
    SITEIMPORTEXPORT("siteimportexport", ConfigType.ENABLED),
    TABADMINAGENT("tabadminagent", ConfigType.ENABLED),
    WEBHOOKS("webhooks", ConfigType.PROCS),
    TDSNATIVESERVICE("tdsnativeservice", ConfigType.PROCS),
    MINERVA("minerva", ConfigType.PROCS),
    STATSSERVICE("statsservice", ConfigType.PROCS),
    VIZDATANATIVESERVICE("vizdatanativeservice", ConfigType.PROCS),
    ACTIVEMQ("activemqserver", ConfigType.ENABLED),
    ALLEGRO("allegro", ConfigType.PROCS),
    AUTHNSERVICE("authnservice", ConfigType.PROCS),
    BACKGROUNDER("backgrounder", ConfigType.PROCS),
    CACHESERVER("cacheserver", ConfigType.PROCS),
    CLIENTFILESERVICE("clientfileservice", ConfigType.ENABLED),
    COLLECTIONS("collections", ConfigType.PROCS),
    CONTENTEXPLORATION("contentexploration", ConfigType.PROCS),
    CONTENTMETADATA("contentmetadata", ConfigType.PROCS),
    CONTENTPROVIDER("contentprovider", ConfigType.PROCS),
    CRASHREPORTING("crashreporting", ConfigType.PROCS),
    CREDENTIALSSERVICE("credentialsservice", ConfigType.PROCS),
    DATAPROFILING("dataprofiling", ConfigType.PROCS),
    DATASERVER("dataserver", ConfigType.PROCS),
    EDGEPOOLREGISTRY("edgepoolregistry", ConfigType.PROCS),
    ELASTICSERVER("elasticserver", ConfigType.ENABLED),
    EXTCONTENTPROVIDER("extcontentprovider", ConfigType.PROCS),
    EXTENSIONSSERVER("extensionsserver", ConfigType.PROCS),
    EXTRACTSERVICE("extractservice", ConfigType.PROCS),
    FILESTORE("filestore", ConfigType.ENABLED),
    GATEWAY("gateway", ConfigType.ENABLED),
    HOSTEDCOMMANDER("hostedcommander", ConfigType.ENABLED),
    HOSTEDPROXY("hostedproxy", ConfigType.PROCS),
    INDEXANDSEARCHSERVER("indexandsearchserver", ConfigType.ENABLED),
    LENSPROVIDER("lensprovider", ConfigType.PROCS),
    LICENSESERVICE("licenseservice", ConfigType.ENABLED),
    /**
     * The constant name and service name differ; lookups by service name must use
     * "activationservice".
     */
    LICENSINGASASERVICE("activationservice", ConfigType.PROCS),
    MESSAGEBUS("messagebus", ConfigType.PROCS),
    METRICS("metrics", ConfigType.PROCS),
    /**
     * The only HOST entry, so HOST_BASED_CONFIGURATIONS holds just PGSQL and its config name is
     * "pgsql.host".
     */
    PGSQL("pgsql", ConfigType.HOST),
    PREDICTIVEMODELING("predictivemodeling", ConfigType.PROCS),
    PUBLISHEDCONNECTIONS("publishedconnections", ConfigType.PROCS),
    QUERYGATEWAY("querygateway", ConfigType.PROCS),
    QUERYPOLICY("querypolicy", ConfigType.PROCS),
    QUESTRON("questron", ConfigType.PROCS),
    RECOMMENDATIONS("recommendations", ConfigType.PROCS),
    RELATIONSHIPINGESTOR("relationshipingestor", ConfigType.PROCS),
    RELATIONSHIPSERVICE("relationshipservice", ConfigType.PROCS),
    REMOTEAGENTSERVER("remoteagentserver", ConfigType.ENABLED),
    SCHEDULING("scheduling", ConfigType.PROCS),
    SEARCHSERVER("searchserver", ConfigType.ENABLED),
    TABADMINCONTROLLER("tabadmincontroller", ConfigType.ENABLED),
    TDSSERVICE("tdsservice", ConfigType.PROCS),
    VIZDATASERVICE("vizdataservice", ConfigType.PROCS),
    VIZPORTAL("vizportal", ConfigType.PROCS),
    VIZQLSERVER("vizqlserver", ConfigType.PROCS),
    WKBKPERSISTENCE("wkbkpersistence", ConfigType.PROCS),
    /**
     * The only entry whose config key differs from its service name, so its config name is
     * "zookeeper.procs" rather than "appzookeeper.procs".
     */
    ZOOKEEPER("appzookeeper", "zookeeper", ConfigType.PROCS); // service name, config key

    public static final EnumSet<ServiceConfiguration> HOST_BASED_CONFIGURATIONS;
    public static final Set<String> CORE_SERVICES;
    public static final Set<String> MAINTENANCE_SERVICES;
    public static final String TABSVC = "tabsvc";

    private final String m_serviceName;
    private final String m_configName;
    private final String m_configKey;
    private final ConfigType m_configType;

    static {
        // Runs after all enum constants are built, so values() and each getServiceName() are
        // usable here; only entries of ConfigType.HOST are collected into the EnumSet.
        HOST_BASED_CONFIGURATIONS = Arrays.stream(ServiceConfiguration.values())
                .filter(item -> item.getConfigType().equals(ConfigType.HOST))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(ServiceConfiguration.class)));
        // Holds service-name strings, not constants; TABSVC has no enum entry and is included by
        // its plain name.
        CORE_SERVICES = ImmutableSet.of(ZOOKEEPER.getServiceName(),
                LICENSESERVICE.getServiceName(),
                TABADMINAGENT.getServiceName(),
                TABADMINCONTROLLER.getServiceName(),
                TABSVC,
                CLIENTFILESERVICE.getServiceName(),
                LICENSINGASASERVICE.getServiceName());
        // Service names of the three maintenance entries, all of ENABLED type.
        MAINTENANCE_SERVICES = ImmutableSet.of(DATABASEMAINTENANCE.getServiceName(),
                BACKUPRESTORE.getServiceName(),
                SITEIMPORTEXPORT.getServiceName()
        );
    }

    /**
     * The config name is always config key, a dot, then the type suffix, e.g. HYPER gives
     * "hyper.enabled" and ZOOKEEPER gives "zookeeper.procs".
     */
    ServiceConfiguration(String serviceName, String configKey, ConfigType configType) {
        m_serviceName = serviceName;
        m_configKey = configKey;
        m_configName = configKey + "." + configType.getConfigNameSuffix();
        m_configType = configType;
    }

    /**
     * Used by every entry except ZOOKEEPER, so for those the config key equals the service name.
     */
    ServiceConfiguration(String serviceName, ConfigType configType) {
        this(serviceName, serviceName, configType);
    }

    /**
     * Checks ZOOKEEPER's config key first, so both "zookeeper" and "appzookeeper" resolve to
     * ZOOKEEPER; any other name needs an exact, case-sensitive service-name match from the linear
     * scan. A null or unknown name yields an empty Optional, since StringUtils.equals and
     * String.equals both return false for null.
     */
    public static Optional<ServiceConfiguration> getServiceConfigurationForServiceName(String serviceName) {
        if (StringUtils.equals(ZOOKEEPER.getConfigKey(), serviceName)) {
            return Optional.of(ZOOKEEPER);
        }

        for (ServiceConfiguration serviceConfiguration : ServiceConfiguration.values()) {
            if (serviceConfiguration.getServiceName().equals(serviceName)) {
                return Optional.of(serviceConfiguration);
            }
        }
        return Optional.empty();
    }

    /**
     * Needs the full config name, e.g. "vizqlserver.procs" finds VIZQLSERVER while "vizqlserver"
     * finds nothing; config names are distinct across the constants, so findAny returns the single
     * match if there is one, and null gives empty.
     */
    public static Optional<ServiceConfiguration> getServiceConfigurationForConfigName(String configName) {
        return Arrays.stream(ServiceConfiguration.values())
                .filter(item -> item.getConfigName().equals(configName))
                .findAny();
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public String getConfigName() {
        return m_configName;
    }

    public String getConfigKey() {
        return m_configKey;
    }

    public ConfigType getConfigType() {
        return m_configType;
    }

    // Returns whether the service is a 'singleton' service, i.e. not configured via 'procs'.
    public boolean isSingleton() {
        // ENABLED and HOST entries both count as singletons; e.g. PGSQL and HYPER return true,
        // VIZQLSERVER returns false.
        return m_configType != ServiceConfiguration.ConfigType.PROCS;
    }

    // Kind of configuration, with the suffix appended to the config key to form the config name.
    public enum ConfigType {
        ENABLED("enabled"),
        PROCS("procs"),
        HOST("host");

        /**
         * Appended after a dot by the ServiceConfiguration constructor to build each config name.
         */
        private final String m_configNameSuffix;

        ConfigType(String configNameSuffix) {
            this.m_configNameSuffix = configNameSuffix;
        }

        public String getConfigNameSuffix() {
            return m_configNameSuffix;
        }
    }
}
