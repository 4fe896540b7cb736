/*
 * Produces the license file tableau.lic by rendering the template license/tableau.lic.ftl, found
 * under the environment's template source directory, into its config target directory. deploy
 * builds a one-entry map from template path to target path and hands it, with the bootstrap and
 * app settings, to the FtlTemplateFileProcessor that each instance creates for itself.
 */
package com.elverel.service.helpers;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingConfigurationDeployer {
    public static final String LICENSE_CONFIG_FILENAME = "tableau.lic";
    static final String LICENSE_TEMPLATE_FILENAME = "tableau.lic.ftl";
    private static final Logger LOGGER = LoggerFactory.getLogger(LicensingConfigurationDeployer.class);

    private final TabServiceEnvironment m_tabServiceEnvironment;
    private final IConfigurationSettings m_bootstrapConfig;
    private final IConfigurationSettings m_appConfig;
    private final FtlTemplateFileProcessor m_templateProcessor;

    /**
     * App settings come second and bootstrap settings third here, the reverse of the order passed
     * to generateConfigFiles, so callers must keep this order.
     */
    public LicensingConfigurationDeployer(
            final TabServiceEnvironment tabServiceEnvironment,
            final IConfigurationSettings appConfig,
            final IConfigurationSettings boostrapConfig) {
        m_tabServiceEnvironment = tabServiceEnvironment;
        m_appConfig = appConfig;
        m_bootstrapConfig = boostrapConfig;
        m_templateProcessor = new FtlTemplateFileProcessor();
    }

    public void deploy() {
        final Map<Path, Path> templateAndTargetFilePaths = getLicenseTemplateAndTargetMap();

        LOGGER.debug("Templating license configuration with the following source and destination paths: {}",
            templateAndTargetFilePaths);

        m_templateProcessor.generateConfigFiles(m_bootstrapConfig, m_appConfig, templateAndTargetFilePaths);
    }

    private Map<Path, Path> getLicenseTemplateAndTargetMap() {
        final Path templateSourceDir = m_tabServiceEnvironment.getConfigTemplatesSourceDir();
        final Path configDestDir = m_tabServiceEnvironment.getConfigTargetDir();

        // For a template source directory /t and a target directory /c, the single entry maps
        // /t/license/tableau.lic.ftl to /c/tableau.lic.
        return ImmutableMap.of(
            templateSourceDir.resolve("license").resolve(LICENSE_TEMPLATE_FILENAME),
            configDestDir.resolve(LICENSE_CONFIG_FILENAME));
    }
}
