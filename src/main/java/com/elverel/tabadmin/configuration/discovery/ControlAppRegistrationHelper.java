/*
 * Builds a registration record from the service's base name, the local host's canonical name and
 * the ports ControlAppPortsHelper reports for the configuration. It writes the record as
 * pretty-printed JSON to registration/<instanceName>.json in the config directory, creating that
 * folder first.
 */
package com.elverel.tabadmin.configuration.discovery;

import com.elverel.service.Json;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the registration of a service instance (service, host and ports) to
 * {@code <configDir>/registration/<instanceName>.json}.
 */
public class ControlAppRegistrationHelper {
    private final TabServiceEnvironment m_tabServiceEnvironment;

    public ControlAppRegistrationHelper(TabServiceEnvironment tabServiceEnvironment) {
        m_tabServiceEnvironment = tabServiceEnvironment;
    }

    public void writeRegistrationFile(IConfigurationSettings config, IConfigurationSettings bootstrapConfig)
            throws IOException {
        final ServiceRegistrationInfo.Builder builder = new ServiceRegistrationInfo.Builder()
                .service(m_tabServiceEnvironment.getBaseName())
                .host(InetAddress.getLocalHost().getCanonicalHostName());
        ControlAppPortsHelper.getPorts(m_tabServiceEnvironment, config).forEach(builder::port);

        final Path file = m_tabServiceEnvironment.getConfigDir().resolve("registration")
                .resolve(m_tabServiceEnvironment.getInstanceName() + ".json");
        Files.createDirectories(file.getParent());
        Json.writePrettyValue(file, builder.build());
    }
}
