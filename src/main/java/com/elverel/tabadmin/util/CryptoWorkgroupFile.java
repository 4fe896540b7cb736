package com.elverel.tabadmin.util;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The workgroup.yml file of a service. Its values are stored in clear, so nothing is decrypted.
 */
public final class CryptoWorkgroupFile {
    private CryptoWorkgroupFile() {
    }

    public static IConfigurationSettings load(Path path) throws IOException {
        // Integers are read as Long before wrapping, and a missing or unreadable file raises the
        // IOException from the read.
        return ConfigurationSettingsImpl.newConfigurationSettings(YamlFile.loadWithNumbersAsLong(path));
    }
}
