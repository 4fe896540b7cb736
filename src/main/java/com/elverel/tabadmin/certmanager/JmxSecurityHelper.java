/*
 * Reads a service's JMX settings from configuration: two on/off switches, three file paths, and
 * the JMX user's name, password and access value. Path getters wrap the configured strings with
 * Paths.get.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The JMX security settings of a service ({@code jmx.*} keys).
 */
public class JmxSecurityHelper {
    private final IConfigurationSettings m_config;

    public JmxSecurityHelper(IConfigurationSettings config) {
        m_config = config;
    }

    public boolean isJMXSecurityEnabled() {
        // Through ConfigurationSettingsImpl, a missing key reads as false, and so does any text
        // other than "true" (ignoring case). The same holds for jmx.ssl.enabled.
        return m_config.getBoolean("jmx.security.enabled");
    }

    public boolean isJMXSSLEnabled() {
        return m_config.getBoolean("jmx.ssl.enabled");
    }

    public Path getJmxPasswordFilePath() {
        return Paths.get(m_config.getString("jmx.password.file"));
    }

    public Path getJmxAccessFilePath() {
        return Paths.get(m_config.getString("jmx.access.file"));
    }

    public Path getKeyStorePath() {
        return Paths.get(m_config.getString("jmx.ssl.keystore.file"));
    }

    public String getJmxUserName() {
        return m_config.getString("jmx.user.name");
    }

    public String getJmxUserPassword() {
        return m_config.getString("jmx.user.password");
    }

    public String getJmxUserAccess() {
        return m_config.getString("jmx.user.access");
    }
}
