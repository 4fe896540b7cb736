package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.ActiveMQServerSecurityHelper;
import com.elverel.tabadmin.certmanager.ActiveMQServerSecurityHelper.ActiveMQServerCertType;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles import of certs into the truststores for ActiveMQ Server.
 */
public class ActiveMQServerTruststoreDeployer {
  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQServerTruststoreDeployer.class);

  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfigurationSettings m_appConfig;
  private final IJavaCertManager m_javaCertManager;

  public ActiveMQServerTruststoreDeployer(ServiceEnvironment serviceEnvironment, IConfigurationSettings appConfig) {
    this.m_serviceEnvironment = serviceEnvironment;
    // Secrets from remote configuration are merged in so that cert bytes and the truststore
    // password resolve the same way as in the keystore deployer.
    this.m_appConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(appConfig);
    this.m_javaCertManager = new JavaCertManager(m_serviceEnvironment);
  }

  public void deployTruststore()
      throws Exception {
    LOGGER.trace("Starting deployment of ActiveMQ Server truststores");
    
    // Bootstrap truststore for each type of cert
    for (ActiveMQServerCertType trustStoreType : ActiveMQServerCertType.values()) {
      doDeployTruststore(trustStoreType);
      LOGGER.info("ActiveMQ Server truststore deployed for {}", trustStoreType);
    }

    LOGGER.debug("Finished deployment of ActiveMQ Server truststores");
  }

  /**
   * Rebuilds only the CLIENT truststore.
   */
  public void deployTrustStoreForClient() throws Exception {
    final ActiveMQServerCertType certType = ActiveMQServerCertType.CLIENT;
    
    LOGGER.trace("Starting deployment of ActiveMQ Server truststore for {}", certType);
    doDeployTruststore(certType);
    LOGGER.info("ActiveMQ Server truststore deployed for {}", certType);
  }

  /**
   * @param trustStoreType the trust store type
   */
  @VisibleForTesting
  void doDeployTruststore(final ActiveMQServerCertType trustStoreType)
      throws Exception {
    // This helper supplies the truststore path and password. Each imported cert type gets its own
    // helper below for its cert bytes, alias and temp paths.
    ActiveMQServerSecurityHelper trustStoreSecurityHelper = new ActiveMQServerSecurityHelper(trustStoreType,
        m_serviceEnvironment.getDataDir(), m_appConfig);

    LOGGER.debug("Starting deployment of ActiveMQ Server truststore {}", trustStoreType);
    Files.createDirectories(trustStoreSecurityHelper.getActiveMQServerCertGenerationDir());

    // Create an empty java keystore file
    m_javaCertManager.createEmptyKeystoreFile(trustStoreSecurityHelper.getKeystoreType(),
        trustStoreSecurityHelper.getTruststoreFilePath(), trustStoreSecurityHelper.getTruststorePassword());
    
    // getCertTypesToImport decides which certs this truststore trusts. Each one is imported under
    // its own alias.
    final Collection<ActiveMQServerCertType> certTypesToImport = ActiveMQServerSecurityHelper.getCertTypesToImport(
        trustStoreType);

    // Start importing the necessary certs into the truststore.
    for (ActiveMQServerCertType certTypeToImport : certTypesToImport) {
      ActiveMQServerSecurityHelper certTypeSecurityHelper = new ActiveMQServerSecurityHelper(certTypeToImport,
          m_serviceEnvironment.getDataDir(), m_appConfig);
      Path certPath = certTypeSecurityHelper.getCertFilePath();
      Path derCertPath = certTypeSecurityHelper.getDerCertFilePath();
      
      // Any failed import deletes the whole truststore and rethrows, so certs already imported in
      // this loop are lost too. No partially filled truststore remains.
      try {
        importCertIntoStore(trustStoreSecurityHelper.getTruststoreFilePath(),
            trustStoreSecurityHelper.getTruststorePassword(), certTypeSecurityHelper);
      } catch (Exception e) {
        FileUtils.deleteQuietly(trustStoreSecurityHelper.getTruststoreFilePath().toFile());
        throw e;
      } finally {
        // Always attempt to remove the files to prevent certificate contents from floating around on disk.
        FileUtils.deleteQuietly(certPath.toFile());
        FileUtils.deleteQuietly(derCertPath.toFile());
        LOGGER.debug("ActiveMQ Server truststore temp files successfully deleted");
      }
    }
  }

  /**
   * Imports the given cert into the truststore
   *
   * @param truststoreFilePath the truststore file path
   * @param truststorePassword the truststore password
   * @param certTypeSecurityHelper the certificate type security helper
   */
  @VisibleForTesting
  void importCertIntoStore(final Path truststoreFilePath, final String truststorePassword,
      final ActiveMQServerSecurityHelper certTypeSecurityHelper) throws IOException, Exception {
    
    final Path certPath = certTypeSecurityHelper.getCertFilePath();
    final Path derCertPath = certTypeSecurityHelper.getDerCertFilePath();
    
    // Copy cert to the temporary location for import.
    Files.write(certPath, certTypeSecurityHelper.getCertBytes());

    // Convert the cert to DER (binary) format.
    m_javaCertManager.convertPkcs10CertFromPEMToDER(certPath, derCertPath);

    // Import the DER cert into the keystore
    m_javaCertManager.importDERCertIntoJavaKeystore(derCertPath, certTypeSecurityHelper.getCertAlias(),
        truststoreFilePath, truststorePassword);
    LOGGER.info("ActiveMQ Server truststore successfully deployed");
  }
}
