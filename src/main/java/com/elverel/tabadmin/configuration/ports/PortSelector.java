/*
 * Holds the name of one port that a service needs; ControlAppPortsHelper.selectPorts turns that
 * name into the key <instanceName>.<name>.port. The builder carries only the name, and build makes
 * an immutable selector from it.
 */
package com.elverel.tabadmin.configuration.ports;

/**
 * Names a port that a service needs.
 */
public final class PortSelector {
    private final String m_name;

    private PortSelector(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String m_name;

        private Builder(String name) {
            m_name = name;
        }

        public PortSelector build() {
            return new PortSelector(m_name);
        }
    }
}
