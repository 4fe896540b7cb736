/*
 * Renders every entry in the messagebus/topics folder of the template directory into the same
 * relative folder of the config target directory, then deploys ActiveMQ client files when the
 * platform type asks for it. Template rendering runs first and its exceptions propagate out of
 * deploy. Only the ActiveMQ step is wrapped, so its failures are logged and swallowed. The
 * constructor creates both the template processor and the ActiveMQ deployer, and the deployer
 * shares the same app settings object used for rendering.
 */
package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that will enable resources related to MessageBus
 * <p>
 * It will prepare ActiveMQ as well as templating MessageBus topic
 * configuration
 */
public class MessageBusConfigurationDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBusConfigurationDeployer.class);

    @VisibleForTesting
    static final String MESSAGE_BUS_TOPIC_CONFIG_DIR_NAME = "messagebus/topics";

    private final TabServiceEnvironment m_tabServiceEnvironment;
    private final IConfigurationSettings m_bootstrapConfig;
    private final IConfigurationSettings m_appConfig;
    final FtlTemplateFileProcessor m_templateProcessor;
    private final ActiveMQClientConfigurationDeployer m_activeMQConfigurationDeployer;

    public MessageBusConfigurationDeployer(
            TabServiceEnvironment tabServiceEnvironment,
            IConfigurationSettings appConfig,
            IConfigurationSettings bootstrapConfig) {
        m_tabServiceEnvironment = tabServiceEnvironment;
        m_appConfig = appConfig;
        m_bootstrapConfig = bootstrapConfig;
        m_templateProcessor = new FtlTemplateFileProcessor();
        m_activeMQConfigurationDeployer = new ActiveMQClientConfigurationDeployer(
                m_tabServiceEnvironment, m_appConfig);
    }

    //Deploys the configuration files related to MessageBus
    public void deploy() {

        Map<Path, Path> templateAndTargetFilePaths = getMessageBusTemplateAndTargetMap();
        LOGGER.debug("Templating MessageBus configuration with the following source and destination paths: {}",
                templateAndTargetFilePaths);
        // If rendering throws here, deploy exits before the ActiveMQ check, so no ActiveMQ files
        // are written.
        m_templateProcessor.generateConfigFiles(m_bootstrapConfig, m_appConfig, templateAndTargetFilePaths);

        //Wrap activemq config deploy in a try and catch so that other platforms
        // continue if configuration fails
        try {
            // The platform check runs inside the try, so an exception from reading or trimming the
            // setting is logged as an ActiveMQ deployment failure rather than thrown.
            if (isActiveMQRequired()) {
                m_activeMQConfigurationDeployer.deployActiveMQConfigurationFiles();
            } else {
                LOGGER.info("ActiveMQ not required. Skipping Deployment of ActiveMQ");
            }
        } catch (final Exception e) {
            LOGGER.error("ActiveMQ config deployment failed. This platform (ActiveMQ) will not work correctly. " +
                    "Other platforms (SnsSqs) will continue to work.", e);
        }

    }

    /**
     * Helper method to check whether ActiveMQ is required. ActiveMQ is required if config
     * messagebus.platformType=ACTIVE_MQ.
     */
    private boolean isActiveMQRequired() {
        // The match is case-sensitive after trimming surrounding whitespace: " ACTIVE_MQ "
        // matches, "active_mq" does not.
        return m_appConfig.getString("messagebus.platformType")
                .trim().equals("ACTIVE_MQ");
    }

    @VisibleForTesting
    Map<Path, Path> getMessageBusTemplateAndTargetMap() {
        Path templateSourceDir = m_tabServiceEnvironment.getConfigTemplatesSourceDir();
        Path configTargetDir = m_tabServiceEnvironment.getConfigTargetDir();
        Map<Path, Path> templateAndTargetMap = new HashMap<>();

        // The topics folder must exist under the template directory, since File.listFiles returns
        // null for a missing path. Every entry is listed, with no filter on name, suffix or
        // whether it is a directory.
        File[] templateFiles = templateSourceDir.resolve(MESSAGE_BUS_TOPIC_CONFIG_DIR_NAME).toFile()
                .listFiles();

        Path messageBusSourceDirPath = templateSourceDir.resolve(MESSAGE_BUS_TOPIC_CONFIG_DIR_NAME);

        // Targets use getConfigTargetDir, so rendered files land under that directory's
        // messagebus/topics folder.
        Path messageBusTargetDirPath = configTargetDir.resolve(MESSAGE_BUS_TOPIC_CONFIG_DIR_NAME);

        // An empty folder yields an empty map, and generateConfigFiles is still called with it.
        for (File templateFile : templateFiles) {
            String templateFileName = templateFile.getName();
            Path templateFileSourcePath = messageBusSourceDirPath.resolve(templateFileName);
            // The file name is kept unchanged: "<templates>/messagebus/topics/a.yml" maps to
            // "<target>/messagebus/topics/a.yml".
            Path templateFileDestinationPath = messageBusTargetDirPath.resolve(templateFileName);

            templateAndTargetMap.put(templateFileSourcePath, templateFileDestinationPath);
        }

        return templateAndTargetMap;
    }
}
