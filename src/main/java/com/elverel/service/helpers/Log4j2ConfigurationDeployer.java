/*
 * Renders log4j2 configuration files from FreeMarker templates and supplies the JVM options that
 * point a Java service at the rendered service file. Each deploy method puts one
 * template-to-target pair in a map, stores the computed log file path under its own key in the
 * generated settings this deployer holds, and passes both setting sets with the map to the
 * template processor. Templates are read from the environment's template directory with an ".ftl"
 * suffix and written to its config directory. getJvmOptions therefore names the same target path
 * that deployTsmLog4j2Xml writes.
 */
package com.elverel.service.helpers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log4j2ConfigurationDeployer implements IJavaServiceConfigurationProvider  {
    private static final Logger LOGGER = LoggerFactory.getLogger(Log4j2ConfigurationDeployer.class);

    private static final String LOG4J2_XML_FILENAME_SERVICE = "log4j2.xml";
    private static final String LOG4J2_XML_FILENAME_CONTROL = "controlapp.log4j2.xml";
    private static final String TEMPLATE_SUFFIX = ".ftl";
    private static final String LOG4J2_SPRINGCONFIG_SETTING = "logging.config";
    private static final String LOG4J2_CONFIG_SETTING = "log4j.configurationFile";

    private final TabServiceEnvironment m_tabServiceEnvironment;
    private final IConfigurationSettings m_bootstrapConfig;
    private final IConfigurationSettings m_generatedConfig;
    private final FtlTemplateFileProcessor m_templFileProcessor;
    public Log4j2ConfigurationDeployer(TabServiceEnvironment tabServiceEnvironment,
                                       IConfigurationSettings bootstrapConfig, IConfigurationSettings generatedConfig, FtlTemplateFileProcessor templFileProcessor) {
        m_tabServiceEnvironment = tabServiceEnvironment;
        m_bootstrapConfig = bootstrapConfig;
        // setupConfigFile writes its log file keys into the object returned by newCopy, not into
        // the generatedConfig argument itself.
        m_generatedConfig = generatedConfig.newCopy();
        m_templFileProcessor = templFileProcessor;
    }

    /**
     * Transforms log4j2.xml.ftl into log4j2.xml in the config directory via freemarker.
     *
     * Deploys and configures the TSM log4j2 configuration.
     */
    public void deployTsmLog4j2Xml() {
        // Arguments fill the pattern in the order base name, node id, instance id: base "svc",
        // node "node1" and instance 0 give "svc_node1-0.log", which setupConfigFile then resolves
        // under the log directory.
        deployTsmLog4j2Xml(getOutputFilename("%s_%s-%d.log"));
    }

    public void deployTsmLog4j2Xml(final String logFileName) {
        Map<Path, Path> fileMap = Maps.newHashMap();

        // The caller's logFileName is used only when tsm.log.file_name has no value yet, because
        // setupConfigFile stores it with putIfAbsent.
        setupConfigFile(fileMap, LOG4J2_XML_FILENAME_SERVICE, logFileName, "tsm.log.file_name");

        LOGGER.info("Deploying config files: {}", fileMap);

        m_templFileProcessor.generateConfigFiles(m_bootstrapConfig, m_generatedConfig, fileMap);
   }

   public void deploySharedControlLog4j2Xml() {
        Map<Path, Path> fileMap = Maps.newHashMap();

        // The control-app file uses the same name pattern with a "control_" prefix and a separate
        // key, so both log paths can be held in one settings object.
        setupConfigFile(fileMap, LOG4J2_XML_FILENAME_CONTROL, getOutputFilename("control_%s_%s-%d.log"),
                "tsm.log.file_name_control");

        LOGGER.info("Deploying config files: {}", fileMap);

        m_templFileProcessor.generateConfigFiles(m_bootstrapConfig, m_generatedConfig, fileMap);
    }

    private void setupConfigFile(final Map<Path, Path> fileMap, final String configFilename,
                                 final String outputFileName, final String configKey
    ) {
        // The map is keyed by source path, so adding the same config file name twice keeps only
        // one entry.
        fileMap.put(getSource(configFilename), getTarget(configFilename));
        final Path logDir = m_tabServiceEnvironment.getLogDir();
        final Path logFilePath = logDir.resolve(outputFileName);

        LOGGER.info("Setting log file name: {}", logFilePath.toString());
        // putIfAbsent keeps any existing value, so a path already set under configKey overrides
        // the computed one, even though the log line above prints the computed path.
        m_generatedConfig.putIfAbsent(configKey, logFilePath.toString());
    }

    @Override
    public Collection<String> getClassPath() {
        return Lists.newArrayList();
    }

    @Override
    public Collection<String> getJvmOptions() {
        List<String> jvmOptions = Lists.newArrayList();
        // Both properties name the rendered service file in the config directory, never the
        // control-app file.
        jvmOptions.add(String.format("-D%s=%s", LOG4J2_CONFIG_SETTING, getTarget(LOG4J2_XML_FILENAME_SERVICE)));
        // Points Spring's logging configuration at the same log4j2 file
        jvmOptions.add(String.format("-D%s=%s", LOG4J2_SPRINGCONFIG_SETTING, getTarget(LOG4J2_XML_FILENAME_SERVICE)));
        return jvmOptions;
    }

    @Override
    public Collection<String> getLibraryPath() {
        return Lists.newArrayList();
    }

    private Path getSource(final String fileName) {
        // For "log4j2.xml" this gives "<templates dir>/log4j2.xml.ftl".
        return m_tabServiceEnvironment.getConfigTemplatesSourceDir().resolve(fileName + TEMPLATE_SUFFIX);
    }

    private Path getTarget(final String fileName) {
        return m_tabServiceEnvironment.getConfigDir().resolve(fileName);
    }

    /**
     * generates log file name with the particular format.
     */
    private String getOutputFilename(final String format) {
        return String.format(format, m_tabServiceEnvironment.getBaseName(),
                m_tabServiceEnvironment.getEnvironmentManifest().getNodeId(), m_tabServiceEnvironment.getInstanceId());
    }
}
