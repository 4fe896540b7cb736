package com.elverel.service;

/**
 * Provides access to a unique node info related to the service environment
 */
public class NodeInfoProvider implements INodeInfoProvider {

    private EnvironmentManifest m_environmentManifest;

    /**
     * Takes the environment manifest from the service environment
     * @param serviceEnvironment - service environment
     */
    public NodeInfoProvider(ServiceEnvironment serviceEnvironment) {
        // The manifest is read once here and kept for the life of this provider.
        m_environmentManifest = serviceEnvironment.getEnvironmentManifest();
    }

    /**
     * Sets the service environment manifest
     * @param environmentManifest - Service environment manifest
     */
    public NodeInfoProvider(EnvironmentManifest environmentManifest) {
        m_environmentManifest = environmentManifest;
    }

    /**
     * Gets the identifier of this node
     * @return node ID in lower case
     */
    public String getUniqueNodeIdentifier() {
        // Lower-casing uses the JVM default locale. Callers comparing node IDs should expect the
        // lower-case form.
        return m_environmentManifest.getNodeId().toLowerCase();
    }
}
