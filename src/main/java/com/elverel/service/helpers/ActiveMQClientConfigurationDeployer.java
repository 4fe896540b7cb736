/*
 * Deploys the client-side ActiveMQ keystore and truststore when the "features.ActiveMQ" setting is
 * on. The store building is handed to ActiveMQServerKeystoreDeployer and
 * ActiveMQServerTruststoreDeployer for the CLIENT cert type. deployActiveMQConfigurationFiles is
 * the entry point: it runs one keystore deployment, then the SSL method, which clears the files at
 * the configured client keystore and truststore paths and rebuilds both.
 */
package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles deploying ActiveMQ Client configuration files.
 */
public class ActiveMQClientConfigurationDeployer {
  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQClientConfigurationDeployer.class);

  private final TabServiceEnvironment m_tabServiceEnvironment;
  private final IConfigurationSettings m_appConfig;

  public ActiveMQClientConfigurationDeployer(TabServiceEnvironment tabServiceEnvironment,
      IConfigurationSettings appConfig) {
    m_tabServiceEnvironment = tabServiceEnvironment;
    m_appConfig = appConfig;
  }
  
  /**
   * Deploys the ActiveMQ client configuration files if ActiveMQ is enabled.
   */
  public void deployActiveMQConfigurationFiles() throws Exception {
    // When the feature is off the method only logs, and no files are created or removed.
    if (isActiveMQEnabled()) {
      // Build the required keystore for the client to connect to this activemq if secured
      new ActiveMQServerKeystoreDeployer(m_tabServiceEnvironment, m_appConfig).deployKeyStoreForClient();
      deployActiveMQSslConfigurationFiles();
    } else {
      LOGGER.info("ActiveMQ is not enabled. Skipping deployment of ActiveMQ config files.");
    }
  }
  
  @VisibleForTesting
  void deployActiveMQSslConfigurationFiles() throws Exception {
    Path keystoreFilePath = Paths.get(String.valueOf(m_appConfig.get("activemqserver.ssl.client.keystore.file")));
    Path truststoreFilePath = Paths.get(String.valueOf(m_appConfig.get("activemqserver.ssl.client.truststore.file")));

    try {
      // Clean up any existing configs
      Files.deleteIfExists(keystoreFilePath);
      Files.deleteIfExists(truststoreFilePath);

      // Build client config files and set them on disk
      new ActiveMQServerKeystoreDeployer(m_tabServiceEnvironment, m_appConfig).deployKeyStoreForClient();
      new ActiveMQServerTruststoreDeployer(m_tabServiceEnvironment, m_appConfig).deployTrustStoreForClient();
      
      LOGGER.debug("Finished deploying ActiveMQ SSL config files at {} and {}", keystoreFilePath, truststoreFilePath);
    } catch (Exception e) {
      LOGGER.error("Deployment of ActiveMQ SSL config files failed", e);
      Files.deleteIfExists(keystoreFilePath);
      Files.deleteIfExists(truststoreFilePath);
      throw e;
    }
  }
  
  private boolean isActiveMQEnabled() {
    // The flag is read through getBoolean on every call; nothing is cached.
    return m_appConfig.getBoolean("features.ActiveMQ");
  }
}
