package com.elverel.tabadmin.util;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

/**
 * Adds the secrets held by a remote secrets store to a configuration. No remote store is configured
 * for these services, so the configuration with secrets is a copy of the configuration.
 */
public final class RemoteConfigSecretsHelper {
    private RemoteConfigSecretsHelper() {
    }

    @FunctionalInterface
    public interface ConfigurationAction {
        void accept(IConfigurationSettings configWithSecrets) throws Exception;
    }

    /**
     * No remote store is read. The result comes from config.newCopy() alone.
     */
    public static IConfigurationSettings addRemoteConfigSecretsToConfig(IConfigurationSettings config) {
        return config.newCopy();
    }

    public static void doWithRemoteConfigSecrets(IConfigurationSettings config, ConfigurationAction action)
            throws Exception {
        // The action receives the result of addRemoteConfigSecretsToConfig, and any exception it
        // throws passes to the caller unchanged.
        action.accept(addRemoteConfigSecretsToConfig(config));
    }
}
