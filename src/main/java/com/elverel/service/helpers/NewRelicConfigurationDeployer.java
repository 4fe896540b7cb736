package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.FreemarkerProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.YamlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes the value to substitute for ${newrelic.config.app_name} in the newrelic.yml template
 * and generates the actual newrelic.yml file at the configured target path.
 *
 * Name rules (first applicable rule):
 *
 * 1) If the topological_name_enabled feature is enabled (config value = true): by topological name
 * 2) If the PerServiceNewRelicName feature is enabled (config value = true)
 *    a) If Hosted: by hosted name
 *    b) If On-Prem: by on-prem name
 * 3) If Hosted: by legacy name
 * 4) By the configured app name
 *
 * Configuration values it needs:
 * - serviceName - the service's base name
 * - non-Hosted:
 *   - deploymentName
 * - Hosted:
 *   - deploymentName
 *   - pod.id
 *   - pod.universe
 *   - pod.name
 * - Topological
 *   - cluster ID
 *   - node ID
 *   - deployment name
 *   - Instance name
 */
public class NewRelicConfigurationDeployer {
    public static final String NEW_RELIC_ENABLED_CONFIG_SUFFIX = ".newrelic_enabled";
    private static final String NEW_RELIC_APP_NAME_KEY = "newrelic.config.app_name";
    private static final String PER_SERVICE_NAMING_FEATURE_FLAG = "features.PerServiceNewRelicName";
    private static final String NEW_RELIC_EXCLUDE_LEGACY_NAME = "features.NewRelicExcludeLegacyName";
    private static final String POD_ID_KEY = "pod.id";
    private static final String POD_NAME_KEY = "pod.name";
    private static final String TARGET_FILE_PATH_KEY = "config.target.newrelic";
    private static final String TEMPLATE_DIRECTORY_PATH_KEY = "config.template.dir";
    private static final String TOPOLOGICAL_NAME_KEY = "newrelic.topological_name_enabled";
    private static final String UNIVERSE_KEY = "pod.universe";
    private static final String LEGACY_NAME_SUFFIX = " TableauServer";
    private static final String NAME_DELIMITER = ".";
    private static final String NEW_RELIC_NAME_DELIMITER = ";";
    private static final String TEMPLATE_FILE_NAME = "newrelic.yml.ftl";
    private static final String CONFIG_FILE_NAME = "newrelic.yml";

    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationSettings m_bootstrapConfiguration;
    private final IConfigurationSettings m_configSettings;

    public NewRelicConfigurationDeployer(
            final ServiceEnvironment serviceEnvironment,
            final IConfigurationSettings configSettings,
            final IConfigurationSettings bootstrapConfiguration
    ) {
        // Fail fast at construction rather than on the first use of a missing dependency.
        Preconditions.checkNotNull(serviceEnvironment);
        Preconditions.checkNotNull(configSettings);
        Preconditions.checkNotNull(bootstrapConfiguration);

        m_serviceEnvironment = serviceEnvironment;
        m_configSettings = configSettings;
        m_bootstrapConfiguration = bootstrapConfiguration;
    }

    /**
     * Builds and writes the appropriate New Relic app name to the config settings. Also writes the
     * newrelic.yml file to the configured target path.
     *
     * @return The settings loaded back from the generated newrelic.yml file.
     */
    public IConfigurationSettings buildAndWriteConfiguration() throws Exception {
        // If either path key is unset, Paths.get fails before anything is written.
        final String templateDirectory = m_bootstrapConfiguration.getString(TEMPLATE_DIRECTORY_PATH_KEY);

        final Path newRelicYmlTemplatePath = Paths.get(templateDirectory, TEMPLATE_FILE_NAME);
        final Path newRelicYmlPath = Paths.get(m_bootstrapConfiguration.getString(TARGET_FILE_PATH_KEY));

        // This must run before template generation, so the template sees the computed name rather
        // than the raw deployment name.
        setAppName(m_configSettings);

        final Map<Path, Path> templateAndTargetFilePaths = new HashMap<>();
        templateAndTargetFilePaths.put(newRelicYmlTemplatePath, newRelicYmlPath);

        // Each template path maps to exactly one output path, so only newrelic.yml is generated.
        FreemarkerProcessor.getInstance().generateFilesFromTemplates(
                templateAndTargetFilePaths,
                m_bootstrapConfiguration,
                m_configSettings
        );

        // Produce a settings file from YAML to easily inspect the app name that was written.
        return ConfigurationSettingsImpl.newConfigurationSettings(YamlFile.loadWithNumbersAsLong(newRelicYmlPath));
    }

    /**
     * Sets the given settings' NEW_RELIC_APP_NAME_KEY to the appropriate cascade of NewRelic app
     * names.
     */
    @VisibleForTesting
    void setAppName(final IConfigurationSettings settings) {
        final String appName;

        if (isTopologicalNameEnabled(settings)) {
            appName = getTopologicalName(settings);
        } else if (isPerServiceNamingEnabled(settings)) {
            if (isHosted(settings)) {
                appName = getHostedName(settings);
            } else {
                appName = getOnPremName(settings);
            }
        } else if (isHosted(settings)) {
            appName = getLegacyHostedName(settings);
        } else {
            // The key is both input and output here. On input it holds the deployment name, and
            // when no rule applies the name is kept as is, but it must be non-empty.
            appName = getValueFromConfigOrThrow(settings, NEW_RELIC_APP_NAME_KEY);
        }

        // This overwrites the deployment name. A second call on the same settings would read the
        // already-composed name as the deployment name.
        settings.put(NEW_RELIC_APP_NAME_KEY, appName);
    }

    /**
     * <p>Get a config value from a key, and throw <code>IllegalStateException</code> when it's not set.
     * <p>Helper method used in the New Relic config generation.
     *
     * @param settings A non-null <code>IConfigrationSettings</code> instance with the config values required to generate the New Relic app name
     * @param key      The key of the config value to get
     * @return <code>String</code> non-null and non-empty string of <code>key</code>'s config value
     * @throws IllegalStateException if config value does not exist
     */
    @VisibleForTesting
    String getValueFromConfigOrThrow(final IConfigurationSettings settings, final String key) {
        final String value = settings.getString(key);

        if (Strings.isNullOrEmpty(value)) {
            throw new IllegalStateException("The " + key + " config value is not set.");
        }

        return value;
    }

    /**
     * Returns whether or not topological naming is enabled.
     */
    @VisibleForTesting
    boolean isTopologicalNameEnabled(final IConfigurationSettings settings) {
        final Boolean enabled = settings.getBoolean(TOPOLOGICAL_NAME_KEY);

        // An unset flag counts as disabled.
        return enabled == null
                ? false
                : enabled;
    }

    /**
     * Returns whether or not the PerServiceNewRelicName feature is enabled.
     */
    @VisibleForTesting
    boolean isPerServiceNamingEnabled(final IConfigurationSettings settings) {
        final Boolean perServiceNamingEnabled = settings.getBoolean(PER_SERVICE_NAMING_FEATURE_FLAG);

        return perServiceNamingEnabled == null
                ? false
                : perServiceNamingEnabled;
    }

    @VisibleForTesting
    boolean isNewRelicExcludeLegacyNameEnabled(final IConfigurationSettings settings) {
        final Boolean newRelicExcludeLegacyNameEnabled = settings.getBoolean(NEW_RELIC_EXCLUDE_LEGACY_NAME);

        return newRelicExcludeLegacyNameEnabled == null
                ? false
                : newRelicExcludeLegacyNameEnabled;
    }

    @VisibleForTesting
    boolean isHosted(final IConfigurationSettings settings) {
        // Hosted is decided by whether the key is present at all. A present but empty pod.id still
        // counts as hosted, and getHostedName then throws.
        return settings.containsKey(POD_ID_KEY);
    }

    @VisibleForTesting
    String getTopologicalName(final IConfigurationSettings settings) {
        final String deploymentName = getValueFromConfigOrThrow(settings, NEW_RELIC_APP_NAME_KEY);
        // These three values come from the environment and are not checked for empty, unlike the
        // config values.
        final String instanceName = m_serviceEnvironment.getInstanceName();
        final String nodeId = m_serviceEnvironment.getEnvironmentManifest().getNodeId();
        final String clusterId = m_serviceEnvironment.getClusterId();

        // This builds three names from most to least specific, separated by ";". Instance "i1",
        // node "n1", cluster "c1" and deployment "dep" give "i1.n1.c1.dep;n1.c1.dep;c1.dep".
        final StringBuilder sb = new StringBuilder()
                .append(instanceName)
                .append(NAME_DELIMITER)
                .append(nodeId)
                .append(NAME_DELIMITER)
                .append(clusterId)
                .append(NAME_DELIMITER)
                .append(deploymentName)
                .append(NEW_RELIC_NAME_DELIMITER)
                .append(nodeId)
                .append(NAME_DELIMITER)
                .append(clusterId)
                .append(NAME_DELIMITER)
                .append(deploymentName)
                .append(NEW_RELIC_NAME_DELIMITER)
                .append(clusterId)
                .append(NAME_DELIMITER)
                .append(deploymentName);

        return sb.toString();
    }

    @VisibleForTesting
    String getHostedName(final IConfigurationSettings settings) {
        final String serviceName = m_serviceEnvironment.getBaseName();
        final String podId = getValueFromConfigOrThrow(settings, POD_ID_KEY);
        final String universe = getValueFromConfigOrThrow(settings, UNIVERSE_KEY);

        // Universe "prod", pod id "p1" and service "svc" give "prod.p1.svc".
        String hostedName = new StringBuilder()
                .append(universe)
                .append(NAME_DELIMITER)
                .append(podId)
                .append(NAME_DELIMITER)
                .append(serviceName)
                .toString();

        // Unless excluded, the legacy name is appended, e.g. "prod.p1.svc;podA TableauServer".
        // This makes pod.name required as well.
        if (!isNewRelicExcludeLegacyNameEnabled(settings)) {
            final String legacyName = getLegacyHostedName(settings);
            hostedName = new StringBuilder()
                    .append(hostedName)
                    .append(NEW_RELIC_NAME_DELIMITER)
                    .append(legacyName)
                    .toString();
        }

        return hostedName;
    }

    @VisibleForTesting
    String getOnPremName(final IConfigurationSettings settings) {
        final String serviceName = m_serviceEnvironment.getBaseName();
        final String deploymentName = getValueFromConfigOrThrow(settings, NEW_RELIC_APP_NAME_KEY);

        // Service "svc" and deployment "dep" give "svc.dep".
        return new StringBuilder()
                .append(serviceName)
                .append(NAME_DELIMITER)
                .append(deploymentName)
                .toString();
    }

    @VisibleForTesting
    String getLegacyHostedName(final IConfigurationSettings settings) {
        final String podName = getValueFromConfigOrThrow(settings, POD_NAME_KEY);

        // Pod name "podA" gives "podA TableauServer".
        return podName + LEGACY_NAME_SUFFIX;
    }

    public static boolean isNewRelicEnabled(final IConfigurationSettings configSettings, final ServiceEnvironment serviceEnvironment) {
        // The key is per service, e.g. "svc.newrelic_enabled" for base name "svc".
        return configSettings.getBoolean(serviceEnvironment.getBaseName() + NEW_RELIC_ENABLED_CONFIG_SUFFIX);
    }

    public static Path getNewRelicConfigPath(final ServiceEnvironment serviceEnvironment) {
        return serviceEnvironment.getConfigDir().resolve(CONFIG_FILE_NAME);
    }
}
