package com.elverel.service.helpers;

import com.tableau.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CryptoPropertiesFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to retrieve local data (eg service-generated password) for some setting
 * from a file stored in the service environment's data directory.
 * If the local data hasn't been generated already, it will generate and save it to the
 * data directory.
 *
 */
public abstract class LocalGeneratedSettingsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalGeneratedSettingsProvider.class);
    private static final String GENERATED_PROPERTIES_FILE = "generated.properties";

    protected final ServiceEnvironment m_serviceEnvironment;

    public LocalGeneratedSettingsProvider(final ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = serviceEnvironment;
    }

    /**
     * Every call saves the file, even when it was reused, so subclass merge results persist. The
     * same crypto provider both loads and saves.
     */
    public IConfigurationSettings getSettings() throws IOException {
        final Path localGeneratedPropertiesFileName = getLocalGeneratedPropertiesFileName();

        final IConfigurationCryptoProvider cryptoProvider =
            CryptoProviderFactory.constructConfigurationCryptoProviderFromTabServiceEnvironment(
                TabServiceEnvironment.newEnvironment(m_serviceEnvironment));

        Properties properties;
        // By default, only a missing file triggers generation. An override returning true discards
        // saved values and starts from empty properties.
        if (shouldGenerate()) {
            LOGGER.debug("Generating new local settings.");
            properties = new Properties();
        } else {
            properties = CryptoPropertiesFile.loadApplicationProperties(
                localGeneratedPropertiesFileName, cryptoProvider);
            LOGGER.debug("Reusing previously saved local settings from {}", localGeneratedPropertiesFileName);
        }
        properties = mergeWithPreviouslyGeneratedProperties(properties);
        CryptoPropertiesFile.saveApplicationProperties(properties, localGeneratedPropertiesFileName, cryptoProvider);

        return convertToConfigurationSettings(properties);
    }

    /**
     * Should local properties be (re)generated.
     *
     * @return true if the file does not exist, false otherwise.
     *
     */
    protected boolean shouldGenerate() {
        return !Files.exists(getLocalGeneratedPropertiesFileName());
    }

    /**
     * Subclasses can override this to perform additional property generation/manipulation and merge
     * it into the input properties.
     *
     * @param properties The existing (or a newly generated) properties
     * @return The merged properties.
     */
    protected Properties mergeWithPreviouslyGeneratedProperties(Properties properties) {
        return properties;
    }

    private IConfigurationSettings convertToConfigurationSettings(final Properties properties) {
        final IConfigurationSettings configurationSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        // Every key is copied as a string into a new settings object; later changes to it do not
        // touch the file.
        for (Object key : properties.keySet()) {
            final String config_key = key.toString();
            configurationSettings.putString(config_key, properties.getProperty(config_key));
        }
        return configurationSettings;
    }

    protected Path getLocalGeneratedPropertiesFileName() {
        // A relative data dir is resolved against the working directory.
        return m_serviceEnvironment.getDataDir().resolve(GENERATED_PROPERTIES_FILE).toAbsolutePath();
    }
}
