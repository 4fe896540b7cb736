/*
 * Copies every setting whose key starts with asset_keys. into a map and writes that map as YAML to
 * asset_keys.yml in the service's config directory. The keys keep their full prefixed names. A
 * static method deletes the same file name from the bootstrap's config.target.dir.
 */
package com.elverel.tabadmin.configuration.assetkeys;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.YamlFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the asset keys ({@code asset_keys.*} settings) of a service to {@code <configDir>/asset_keys.yml}.
 */
public class AssetKeysFileHelper implements AutoCloseable {
    private static final String ASSET_KEYS_FILE_NAME = "asset_keys.yml";
    private static final String ASSET_KEYS_PREFIX = "asset_keys.";

    private final TabServiceEnvironment m_tabServiceEnvironment;

    public AssetKeysFileHelper(TabServiceEnvironment tabServiceEnvironment) {
        m_tabServiceEnvironment = tabServiceEnvironment;
    }

    public void writeAssetKeysFile(IConfigurationSettings configWithSecrets, IConfigurationSettings bootstrapConfig)
            throws IOException {
        // TreeMap sorts the keys, so the written file does not depend on the configuration map's
        // iteration order.
        final Map<String, Object> assetKeys = new TreeMap<>();
        configWithSecrets.forEach((key, value) -> {
            if (key.startsWith(ASSET_KEYS_PREFIX)) {
                assetKeys.put(key, value);
            }
        });
        YamlFile.write(m_tabServiceEnvironment.getConfigDir().resolve(ASSET_KEYS_FILE_NAME), assetKeys);
    }

    public static void deleteAssetKeysYmlIfPresent(IConfigurationSettings bootstrapConfig) throws IOException {
        // A missing file is not an error. BootstrapConfigurationBuilder sets config.target.dir to
        // the environment's config directory, which is where writeAssetKeysFile writes.
        Files.deleteIfExists(Paths.get(bootstrapConfig.getString("config.target.dir"), ASSET_KEYS_FILE_NAME));
    }

    @Override
    public void close() {
    }
}
