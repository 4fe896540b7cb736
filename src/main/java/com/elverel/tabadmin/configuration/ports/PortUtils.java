/*
 * Builds the port selectors that depend on configuration, here the two JMX ports.
 */
package com.elverel.tabadmin.configuration.ports;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.List;

public final class PortUtils {
    private PortUtils() {
    }

    /**
     * The JMX ports, when JMX is enabled.
     */
    public static List<PortSelector> getJmxPortSelectors(IConfigurationSettings config) {
        // With JMX disabled the list is empty, so selectPorts picks no JMX ports; otherwise the
        // names jmx and jmx.rmi give the keys <instance>.jmx.port and <instance>.jmx.rmi.port.
        if (!config.getBoolean("service.jmx_enabled")) {
            return ImmutableList.of();
        }
        return ImmutableList.of(PortSelector.builder("jmx").build(), PortSelector.builder("jmx.rmi").build());
    }
}
