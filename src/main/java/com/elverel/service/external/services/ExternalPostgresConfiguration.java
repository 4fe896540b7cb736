/*
 * Decides whether the PostgreSQL repository is external and how to reach it. readConfiguration
 * first clears the state through disable, then marks the service enabled either when both hosted
 * flags are true (the flavor is then forced to RDS) or when the external-services feature flag and
 * the enabled property are both on (the flavor comes from its property, or RDS when that is
 * empty). The configuration given to the last readConfiguration call is kept, and the host, port,
 * credential, SSL and version getters read from it, so those getters need readConfiguration to
 * have run first. The static helpers test a configuration or a plain map without touching instance
 * state.
 */
package com.elverel.service.external.services;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.ExternalServiceConfigurationManager;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.ExternalRepositoryUser;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class defines how to configure an external PostgreSQL repository,
 * such as {@link RepositoryFlavor#RDS}.
 */
@Component
public class ExternalPostgresConfiguration implements IExternalServiceConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalPostgresConfiguration.class);

    /**
     * Used when the flavor property is absent or an empty string.
     */
    static final RepositoryFlavor DEFAULT_FLAVOR = RepositoryFlavor.RDS;
    public static final String EXTERNAL_PGSQL_FEATURE_FLAG = "features.ExternalPGSql";
    public static final String EXTERNAL_PGSQL_FLAG = "pgsql.external";
    public static final String ENABLED_PROPERTY_NAME = "external.service.pgsql.enabled";
    public static final String FLAVOR_PROPERTY_NAME = "external.service.pgsql.flavor";
    public static final String PGSQL_CERT_BYTES = "pgsql.ssl.cert.bytes";
    public static final String PGSQL_SSL_REQUIRED_PROPERTY_NAME = "pgsql.ssl.required";
    public static final String PGSQL_HOST_PROPERTY_NAME = "pgsql.host";
    public static final String PGSQL_PORT_PROPERTY_NAME = "pgsql.port";
    /**
     * Comma-separated list of accepted versions; the entry "*" turns the version check off.
     */
    public static final String ALTERNATE_PGSQL_VERSION_CHECK = "external.service.pgsql.alternateversions";
    private static final String WILDCARD_PGSQL_VERSION = "*";
    private static final String ALTERNATE_PGSQL_VERSION_SEPARATOR = ",";


    /** Properties that always blacklisted */
    static final Set<String> BLACKLISTED_PROPERTIES = ImmutableSet.of(
            EXTERNAL_PGSQL_FLAG,
            ENABLED_PROPERTY_NAME,
            FLAVOR_PROPERTY_NAME,
            ALTERNATE_PGSQL_VERSION_CHECK,
            ExternalRepositoryUser.SUPERUSER.getPasswordKey(),
            ExternalRepositoryUser.SUPERUSER.getUsernameKey()
    );

    /** Properties that are blacklisted only when the service is enabled */
    static final Set<String> BLACKLISTED_PROPERTIES_WHEN_ENABLED = ImmutableSet.of(
            "pgsql.ssl.enabled",
            PGSQL_SSL_REQUIRED_PROPERTY_NAME,
            "pgsql.ssl.sslmode",
            PGSQL_CERT_BYTES,
            "pgsql.ssl.key.bytes",
            "pgsql.ssl.key.alg",
            "pgsql.ssl.cert.days",
            "pgsql.ssl.cert.dir",
            "pgsql.ssl.cert.file",
            "pgsql.ssl.key.file",
            PGSQL_HOST_PROPERTY_NAME,
            PGSQL_PORT_PROPERTY_NAME
    );

    /** Is the PGSql server hosted */
    private boolean m_hosted;

    /** IS this configuration considered 'enabled' */
    private boolean m_enabled;

    /**
     * Set by each readConfiguration call and null before the first one; disable leaves it as it
     * is, so the getters keep reading the last configuration that was read.
     */
    private IConfiguration m_configuration;

    /** Postgres flavor */
    private RepositoryFlavor m_flavor;

    public ExternalPostgresConfiguration() {
    }

    @Override
    public Set<String> getWatchableProperties() {
        // The manager adds these keys to its watch set, along with its own feature flag.
        return ImmutableSet.of(ENABLED_PROPERTY_NAME, FLAVOR_PROPERTY_NAME);
    }

    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        return s -> {
            // isEnabled is checked on every test rather than once when the predicate is built, so
            // the result follows later enable and disable calls; for example "pgsql.host" is
            // rejected only while enabled, and "pgsql.external" is rejected at any time.
            Predicate<String> pred = isEnabled() ? Sets.union(BLACKLISTED_PROPERTIES,BLACKLISTED_PROPERTIES_WHEN_ENABLED)::contains :
                    BLACKLISTED_PROPERTIES::contains;
            return pred.test(s);
        };
     }

    @Override
    public void readConfiguration(IConfiguration configuration) {
        m_configuration = configuration;
        LOGGER.info("Reading configuration...");
        // Resetting first means a configuration that no longer enables the service leaves hosted
        // false, the flavor NONE and enabled false.
        disable();
        // The hosted case is checked first and ignores the flavor property and the
        // external-services feature flag.
        if (isHosted(m_configuration)) {
            LOGGER.info("Hosted External Postgres is configured");
            m_hosted = true;
            m_flavor = RepositoryFlavor.RDS;
            m_enabled = true;
        } else if (m_enabled = configurationEnablesExternalService(configuration)) {
            LOGGER.info("External Postgres is configured");
            // A null or empty value falls back to RDS; any other value goes through
            // RepositoryFlavor.fromString.
            String flavor = configuration.getProperty(FLAVOR_PROPERTY_NAME);
            m_flavor = Strings.isNullOrEmpty(flavor) ? DEFAULT_FLAVOR : RepositoryFlavor.fromString(flavor);
        }
    }

    /** Read PgSQL configuration from an input map of property values */
    public static boolean configurationEnablesExternalPgsql(Map<String, Object> configuration) {
       Properties props = new Properties();
       // Null values are skipped because Properties is a Hashtable and would throw
       // NullPointerException on a null value.
       configuration.entrySet().forEach(entry -> {if (entry.getValue() != null) {props.put(entry.getKey(), entry.getValue());}});
       return configurationEnablesExternalPgsql(IConfiguration.getIConfigurationFromProperties(props));
    }

    @Override
    public boolean configurationEnablesExternalService(IConfiguration configuration) {
        return configurationEnablesExternalPgsql(configuration);
    }

    public static boolean configurationEnablesExternalPgsql(IConfiguration configuration) {
        // With features.ExternalPGSql=true and pgsql.external=true the result is true. Otherwise
        // features.ExternalServices (true when absent) and external.service.pgsql.enabled (false
        // when absent) must both be true, so an empty configuration yields false.
        return isHosted(configuration) || (ExternalServiceConfigurationManager.featureFlagOn(configuration)
                       && configuration.getProperty(ENABLED_PROPERTY_NAME, Boolean.class, false));
    }

    @Override
    public void disable() {
        m_hosted = false;
        m_flavor = RepositoryFlavor.NONE;
        m_enabled = false;
    }

    @Override
    public ServiceConfiguration getServiceConfiguration() {
        return ServiceConfiguration.PGSQL;
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    public RepositoryFlavor getRepositoryFlavor() {
        return m_flavor;
    }

    /**
     * True if hosted external Postgres is configured
     */
    public boolean isHosted() {
        return m_hosted;
    }

    public static boolean isHosted(IConfiguration configuration) {
        // Both properties default to false, so each must be set to true explicitly.
        return configuration.getProperty(EXTERNAL_PGSQL_FEATURE_FLAG, Boolean.class, false) &&
               configuration.getProperty(EXTERNAL_PGSQL_FLAG, Boolean.class, false);
    }

    public String getHost() {
        return m_configuration.getProperty(PGSQL_HOST_PROPERTY_NAME);
    }

    public int getPort() {
        // Returns 0 when the port property is unset.
        return m_configuration.getProperty(PGSQL_PORT_PROPERTY_NAME, Integer.class, 0);
    }

    /**
     * Returns the master username of external repository.
     *
     * @return master username
     */
    public String getMasterUsername() {
        // The property key comes from the current flavor, so the same configuration can give
        // different usernames depending on which flavor was read.
        return m_configuration.getProperty(getRepositoryFlavor().getMasterUserPropertyName());
    }

    /**
     * Returns the master password of external repository.
     *
     * @return master password
     */
    public String getMasterPassword() {
        return m_configuration.getProperty(getRepositoryFlavor().getMasterPasswordPropertyName());
    }

    /** Does the pgsql connection require an SSL conn */
    public boolean isRequiresSsl() {
        // SSL counts as required unless the property explicitly says false.
        return m_configuration.getProperty(PGSQL_SSL_REQUIRED_PROPERTY_NAME, Boolean.class, true);
    }

    /** Get the SSL Cert in PEM format */
    public String getCertPemString() {
        String encodedBytes = m_configuration.getProperty(PGSQL_CERT_BYTES);
        // The stored value is Base64 text, and the decoded bytes are read as UTF-8; the result is
        // null when unset, and text that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        return encodedBytes == null ? null : new String(Base64.getDecoder().decode(encodedBytes), Charset.forName("UTF-8"));
    }

    public boolean skipVersionCheck() {
        // For example, "9.6, *" yields the set {"9.6", "*"}, so the check is skipped.
        return getAlternatePgsqlVersions().contains(WILDCARD_PGSQL_VERSION);
    }

    public Set<String> getAlternatePgsqlVersions() {
        String commaSepValues = m_configuration.getProperty(ALTERNATE_PGSQL_VERSION_CHECK);
        LOGGER.debug("alternatePgsqlVersions: {}", commaSepValues);

        if (commaSepValues == null) {
            return Collections.emptySet();
        }

        // For example, " 10, 11 ,,*" splits on commas and is then trimmed, with empty entries
        // dropped, leaving {"10", "11", "*"}; the returned set is immutable.
        Set<String> versionSet = Sets.newHashSet(commaSepValues.split(ALTERNATE_PGSQL_VERSION_SEPARATOR))
            .stream()
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toSet());

        return ImmutableSet.copyOf(versionSet);
    }
    public boolean isRDSPgsqlConfigured() {
        // True after a hosted read, or when the flavor property is empty, because both cases pick
        // RDS.
        return RepositoryFlavor.RDS.equals(getRepositoryFlavor());
    }
}
