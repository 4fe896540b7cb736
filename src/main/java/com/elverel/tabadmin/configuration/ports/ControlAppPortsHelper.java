/*
 * Records the ports of one service instance in a ports.yml file in its config directory, keyed
 * <instanceName>.<portName>.port. selectPorts takes the instance's ports already present in the
 * configuration, adds an OS-chosen port for each selector that has none, and rewrites the file.
 * writePortsFile rewrites the file from the configuration alone, and unregisterPorts deletes it.
 * getPorts maps full keys back to port names, and getPortSettings turns that result into full keys
 * again, so every write holds only this instance's port keys.
 */
package com.elverel.tabadmin.configuration.ports;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the ports of a service instance in {@code <configDir>/ports.yml}, a flat map whose keys are
 * {@code <instanceName>.<portName>.port}.
 */
public final class ControlAppPortsHelper implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ControlAppPortsHelper.class);

    /**
     * StatusServiceByConfiguration reads a file of the same name to find an instance's primary
     * port.
     */
    public static final String PORTS_FILE_NAME = "ports.yml";
    private static final String PORT_KEY_SUFFIX = ".port";

    private final TabServiceEnvironment m_tabServiceEnvironment;

    public ControlAppPortsHelper(TabServiceEnvironment tabServiceEnvironment) {
        m_tabServiceEnvironment = tabServiceEnvironment;
    }

    /**
     * Keeps the port that the configuration sets for each selector, picks a free port for the others, and
     * writes them all to the ports file.
     */
    public void selectPorts(List<PortSelector> portSelectors, IConfigurationSettings config,
            IConfigurationSettings bootstrapConfig, AppConfigurationBuilder appConfigurationBuilder)
            throws IOException {
        // Starting from the configured ports lets a port that is already set keep its value. Keys
        // of other instances and non-port settings are dropped here, and the file is overwritten
        // with only this map.
        final Map<String, Object> ports = getPortSettings(config);
        for (PortSelector selector : portSelectors) {
            final String key = m_tabServiceEnvironment.getInstanceName() + "." + selector.getName() + PORT_KEY_SUFFIX;
            if (!ports.containsKey(key)) {
                // Binding to port 0 makes the OS pick a free port; the socket is closed at the end
                // of the try, so only the number is kept.
                try (ServerSocket socket = new ServerSocket(0)) {
                    ports.put(key, socket.getLocalPort());
                }
                LOGGER.info("Selected port {} = {}", key, ports.get(key));
            }
        }
        YamlFile.write(getPortsFile(), ports);
    }

    /**
     * Writes the ports of this instance that the configuration holds to the ports file.
     *
     * @return the ports, as settings
     */
    public IConfigurationSettings writePortsFile(IConfigurationSettings config, IConfigurationSettings bootstrapConfig)
            throws IOException {
        final Map<String, Object> ports = getPortSettings(config);
        YamlFile.write(getPortsFile(), ports);
        return ConfigurationSettingsImpl.newConfigurationSettings(ports);
    }

    public void unregisterPorts(IConfigurationSettings config) throws IOException {
        // The configuration argument is not read, and an absent file is not an error.
        Files.deleteIfExists(getPortsFile());
    }

    /**
     * @return the ports of the instance by port name
     */
    public static Map<String, Integer> getPorts(TabServiceEnvironment environment, IConfigurationSettings config) {
        final String prefix = environment.getInstanceName() + ".";
        final Map<String, Integer> ports = new TreeMap<>();
        for (String key : config.keySet()) {
            if (key.startsWith(prefix) && key.endsWith(PORT_KEY_SUFFIX)) {
                // Strips the prefix and the suffix: with instance name node1, the key
                // node1.jmx.rmi.port gives jmx.rmi. The TreeMap orders the result by port name.
                ports.put(key.substring(prefix.length(), key.length() - PORT_KEY_SUFFIX.length()),
                        config.getProperty(key, Integer.class).get());
            }
        }
        return ports;
    }

    private Map<String, Object> getPortSettings(IConfigurationSettings config) {
        final Map<String, Object> settings = new TreeMap<>();
        getPorts(m_tabServiceEnvironment, config).forEach((name, port) -> settings.put(
                m_tabServiceEnvironment.getInstanceName() + "." + name + PORT_KEY_SUFFIX, port));
        return settings;
    }

    private Path getPortsFile() {
        return m_tabServiceEnvironment.getConfigDir().resolve(PORTS_FILE_NAME);
    }

    @Override
    public void close() {
    }
}
