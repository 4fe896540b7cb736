package com.elverel.tabadmin.configuration.builder;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds the configuration of a service from the files of its config directory, each overriding the ones
 * before it: the ports file (the ports chosen at install), {@code <configName>.yml} and
 * {@code <configName>-customization.yml}.
 */
public class AppConfigurationBuilder {
    private static final String WORKGROUP_FILE_NAME = "workgroup.yml";

    private final TabServiceEnvironment m_tabServiceEnvironment;

    public AppConfigurationBuilder(ServiceEnvironment serviceEnvironment) {
        m_tabServiceEnvironment = TabServiceEnvironment.newEnvironment(serviceEnvironment);
    }

    public IConfigurationSettings buildConfigurations(IConfigurationSettings bootstrapConfig) throws IOException {
        final IConfigurationSettings config = ConfigurationSettingsImpl.newConfigurationSettings();
        // Order matters: each file overrides the keys of the ones before it, so customization wins
        // over overrides, which win over ports.
        for (Path file : new Path[] {
                m_tabServiceEnvironment.getConfigDir().resolve(ControlAppPortsHelper.PORTS_FILE_NAME),
                m_tabServiceEnvironment.getDefaultConfigOverridesFile(),
                m_tabServiceEnvironment.getDefaultCustomizationOverridesFile() }) {
            // Missing files are skipped; with none present the configuration is empty.
            if (Files.exists(file)) {
                // Numbers load as Long. getProperty converts them to Integer through their text
                // when asked.
                config.putAll(YamlFile.loadWithNumbersAsLong(file));
            }
        }
        return config;
    }

    /**
     * Builds the configuration and writes it to workgroup.yml in the config directory.
     */
    public IConfigurationSettings buildAndWriteConfigurations(IConfigurationSettings bootstrapConfig)
            throws IOException {
        final IConfigurationSettings config = buildConfigurations(bootstrapConfig);
        // workgroup.yml holds the merged result and is rewritten on each call.
        YamlFile.write(m_tabServiceEnvironment.getConfigDir().resolve(WORKGROUP_FILE_NAME), config);
        return config;
    }
}
