/*
 * Builds a new settings map of four path strings, taken from the service environment and the
 * running Java: the template source directory, the config target directory, the New Relic config
 * path and the JRE's default cacerts file. All four are stored as strings, so readers get them
 * with getString.
 */
package com.elverel.tabadmin.configuration.builder;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.helpers.NewRelicConfigurationDeployer;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The bootstrap configuration: where the templates of a service are and where the generated files go.
 */
public class BootstrapConfigurationBuilder {
    private final TabServiceEnvironment m_tabServiceEnvironment;

    public BootstrapConfigurationBuilder(TabServiceEnvironment tabServiceEnvironment) {
        m_tabServiceEnvironment = tabServiceEnvironment;
    }

    public IConfigurationSettings build() throws IOException {
        final IConfigurationSettings bootstrap = ConfigurationSettingsImpl.newConfigurationSettings();
        bootstrap.put("config.template.dir", m_tabServiceEnvironment.getConfigTemplatesSourceDir().toString());
        bootstrap.put("config.target.dir", m_tabServiceEnvironment.getConfigDir().toString());
        bootstrap.put("config.target.newrelic",
                NewRelicConfigurationDeployer.getNewRelicConfigPath(m_tabServiceEnvironment).toString());
        // Follows the java.home of whichever JVM runs this code, giving
        // <java.home>/lib/security/cacerts.
        bootstrap.put("repository.cacerts",
                Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        return bootstrap;
    }
}
