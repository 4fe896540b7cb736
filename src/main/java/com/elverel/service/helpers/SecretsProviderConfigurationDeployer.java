package com.elverel.service.helpers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.FreemarkerProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders bootstrap.yml in the service config directory from a Freemarker template. Values come
 * from the generated config, the service base name and, when secrets storage is on,
 * connection_details.yml. The output is rejected if any top-level value is null or empty.
 */
public class SecretsProviderConfigurationDeployer {
    public static final Logger LOGGER = LoggerFactory.getLogger(SecretsProviderConfigurationDeployer.class);

    private static final String TEMPLATE_DIRECTORY_PATH_KEY = "config.template.dir";
    /**
     * A fixed absolute path, independent of the service environment. It is read only when
     * features.SecretsStorageInOnline is true.
     */
    private static final String CONNECTION_DETAILS_PATH = "/var/opt/tableau/secretsprovider/connection/connection_details.yml";
    private static final Set<String> TEMPLATE_KEYS_FROM_CONFIG = ImmutableSet.of(
            "features.SecretsStorageInOnline",
            "secretsprovider.client.enabled",
            "secretsprovider.client.retry.initial-interval",
            "secretsprovider.client.retry.max-attempts",
            "secretsprovider.client.retry.max-interval",
            "secretsprovider.client.retry.multiplier");

    private static final String TEMPLATE_FILE_NAME = "bootstrap.yml.ftl";
    private static final String BOOTSTRAP_FILE_NAME = "bootstrap.yml";

    // Configuration passed to the template processor; also supplies the
    // template directory
    private final IConfigurationSettings m_bootstrapConfiguration;
    // This holds values previously generated in the configuration process chain
    private final IConfigurationSettings m_generatedConfiguration;
    // This service environment holds relevant service info that will be applied
    // to the template
    private final ServiceEnvironment m_serviceEnvironment;

    // The path for the connection_details.yml which contains secrets that only
    // exist in the secrets provider service installation directory
    private final Path m_connectionDetailsPath;
    // This is the path of the final file that is created
    private final Path m_bootstrapPath;
    // This is the path of the template file.
    private final Path m_templatePath;


    public SecretsProviderConfigurationDeployer(IConfigurationSettings bootstrapConfiguration,
                                                IConfigurationSettings generatedConfiguration,
                                                ServiceEnvironment serviceEnvironment) {
        m_bootstrapConfiguration = bootstrapConfiguration;
        m_generatedConfiguration = generatedConfiguration;
        m_serviceEnvironment = serviceEnvironment;

        this.m_connectionDetailsPath = Paths.get(CONNECTION_DETAILS_PATH);
        this.m_bootstrapPath = Paths.get(serviceEnvironment.getConfigDir().toString(), BOOTSTRAP_FILE_NAME);

        // Read once at construction. If the key is missing, Paths.get throws NullPointerException,
        // so the constructor fails rather than deploy.
        String templateDirectory = m_bootstrapConfiguration.getString(TEMPLATE_DIRECTORY_PATH_KEY);
        this.m_templatePath = Paths.get(templateDirectory, TEMPLATE_FILE_NAME);
    }

    /**
     * Every failure, validation included, is rethrown as a RuntimeException carrying the original
     * cause.
     */
    public void deploy()  {
        try {
            // This settings map is for configuration provided by tabsvc for the
            // template
            ConfigurationSettingsImpl settingsForTemplate = new ConfigurationSettingsImpl();
            // Standard templating step to copy values from the tabsvc generated
            // config. Copies over keys defined in TEMPLATE_KEYS_FROM_CONFIG
            for (String key : TEMPLATE_KEYS_FROM_CONFIG) {
                // Values are copied as returned, missing ones included. Only validateOutputFile
                // rejects them once they are rendered.
                settingsForTemplate.put(key, m_generatedConfiguration.get(key));
            }
            // application.name is taken from the service environment
            settingsForTemplate.put("application.name", m_serviceEnvironment.getBaseName());

            // Templating step to read the connection details yml within the
            // directory of the secrets provider service installation
            if (isSecretsProviderEnabled()) {
                LOGGER.info("Secrets Provider is enabled");
                // With the feature off, connection_details.yml is never read, so its absence
                // matters only when the feature is on.
                settingsForTemplate.putAll(readConnectionDetails(m_connectionDetailsPath));
            }
            // Execute core logic to pass our template and values to Freemarker
            createBootstrapYmlFromTemplate(settingsForTemplate, m_templatePath,
                    m_bootstrapPath);
            // Final check of output file to make sure that it is valid. The
            // bootstrap.yml will have null or empty values if either the
            // generated config or connection_details.yml are missing values
            validateOutputFile(m_bootstrapPath);
        } catch (Exception e) {
            throw new RuntimeException("SecretsProvider configuration deployment failed", e);
        }
    }

    // Determine if secrets is enabled from the generated configuration
    private boolean isSecretsProviderEnabled() {
        return m_generatedConfiguration.getBoolean("features.SecretsStorageInOnline");
    }

    /**
     * Uses the configuration generation process within FreeMarker in order to
     * create the output bootstrap.yml based on the provided template and
     * template input values
     */
    private void createBootstrapYmlFromTemplate(IConfigurationSettings templateInputConfig, Path template, Path output)
            throws IOException {
        // A single template-to-output pair. m_bootstrapConfiguration goes to the processor
        // alongside the template values.
        Map<Path, Path> templateAndTargetFilePaths = new HashMap<Path, Path>();
        templateAndTargetFilePaths.put(template, output);

        LOGGER.info("Generating {}", output.getFileName());
        FreemarkerProcessor.getInstance().generateFilesFromTemplates(templateAndTargetFilePaths,
                m_bootstrapConfiguration, templateInputConfig);
    }

    // Ensure the generated bootstrap.yml has no null or empty values
    private void validateOutputFile(Path bootstrapYmlPath) throws IOException {
        // Only top-level entries are checked. Nested maps, lists and non-string values such as
        // numbers (loaded as Long) always pass.
        Map<String, Object> yamlContents = YamlFile
                .loadWithNumbersAsLong(bootstrapYmlPath);
        List<String> missingKeys = new ArrayList<String>();
        yamlContents.forEach((key, value) -> {
            // A string of only spaces is not empty and passes.
            if (value == null || (value instanceof String && Strings.isNullOrEmpty((String) value))) {
                missingKeys.add(key);
            }
        });
        if (!missingKeys.isEmpty()) {
            // Every offending key is listed in one message, not just the first.
            String keys = String.join(", ", missingKeys);
            throw new RuntimeException(
                    "Invalid configuration, missing value for " + keys);
        }
    }

    // Read yml file within the service installation directory to get values
    // that only exist within that directory for the templating step
    private IConfigurationSettings readConnectionDetails(Path connectionDetailsPath) throws IOException {
        LOGGER.info("Reading {}", connectionDetailsPath);

        Map<String, Object> yamlContents = YamlFile
                .loadWithNumbersAsLong(connectionDetailsPath);
        // Top-level YAML keys become the setting keys.
        return ConfigurationSettingsImpl.newConfigurationSettings(yamlContents);
    }
}
