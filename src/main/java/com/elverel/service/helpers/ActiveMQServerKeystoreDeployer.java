/*
 * Builds Java keystores that hold an ActiveMQ cert and private key, either for every
 * ActiveMQServerCertType or for CLIENT only. For each type an ActiveMQServerSecurityHelper
 * supplies the paths, bytes, alias, keystore type and password. The cert and key are written to
 * temp files, bundled into a PKCS12 file, and that file is imported into an empty keystore created
 * beforehand. Temp files and the generation directory are deleted whether or not the import
 * succeeds, and a failed import also removes the keystore.
 */
package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.tableau.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.ActiveMQServerSecurityHelper;
import com.elverel.tabadmin.certmanager.ActiveMQServerSecurityHelper.ActiveMQServerCertType;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles generation of keystores for ActiveMQ Server.
 */
public class ActiveMQServerKeystoreDeployer {
  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQServerKeystoreDeployer.class);

  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfigurationSettings m_appConfig;
  private final IJavaCertManager m_javaCertManager;

  public ActiveMQServerKeystoreDeployer(ServiceEnvironment serviceEnvironment, IConfigurationSettings appConfig) {
    m_serviceEnvironment = serviceEnvironment;
    // Settings pass through RemoteConfigSecretsHelper before use, so the helpers below read the
    // config as that call returns it, including any secrets it adds.
    m_appConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(appConfig);
    m_javaCertManager = new JavaCertManager(m_serviceEnvironment);
  }

  public void deployKeyStores() throws Exception {
    LOGGER.trace("Starting deployment of ActiveMQ Server keystores");

    // Types are handled in enum declaration order; an exception for one type stops the loop, and
    // stores already built for earlier types stay in place.
    for (final ActiveMQServerCertType certType : ActiveMQServerCertType.values()) {
      doDeployKeystore(certType);
      LOGGER.info("ActiveMQ Server keystore deployed for {}", certType);
    }

    LOGGER.debug("Finished deployment of ActiveMQ Server keystores");
  }

  public void deployKeyStoreForClient() throws Exception {
    final ActiveMQServerCertType certType = ActiveMQServerCertType.CLIENT;

    LOGGER.trace("Starting deployment of ActiveMQ Server keystore for {}", certType);
    doDeployKeystore(certType);
    LOGGER.info("ActiveMQ Server keystore deployed for {}", certType);
  }

  @VisibleForTesting
  void doDeployKeystore(final ActiveMQServerCertType certType)
      throws Exception {
    // A helper is built per call, and every path and secret used below comes from it for this one
    // cert type.
    final ActiveMQServerSecurityHelper securityHelper = new ActiveMQServerSecurityHelper(certType,
        m_serviceEnvironment.getDataDir(), m_appConfig);

    LOGGER.debug("Deploying ActiveMQ Server keystore from configuration to {}",
        securityHelper.getKeystoreFilePath().toAbsolutePath().toString());

    LOGGER.info("Creating keystore for {}", certType);
    // createDirectories succeeds when the directory already exists, so a repeated run does not
    // fail at this step.
    Files.createDirectories(securityHelper.getActiveMQServerCertGenerationDir());

    // The keystore is created before the try block, so an exception here goes straight to the
    // caller and none of the deletions below run.
    m_javaCertManager.createEmptyKeystoreFile(securityHelper.getKeystoreType(), securityHelper.getKeystoreFilePath(),
        securityHelper.getKeyPassword());
    LOGGER.info("ActiveMQ Server keystore file has been created for {}", securityHelper.getActiveMQServerCertGenerationDir());

    try {
      // Copy private key and cert to the temporary location for import.
      Files.write(securityHelper.getCertFilePath(), securityHelper.getCertBytes());
      Files.write(securityHelper.getKeyFilePath(), securityHelper.getKeyBytes());

      // Generate password file(s). Use the private key password for the keystore password as well.
      CertificateUtils.writePasswordToFile(securityHelper.getKeyPasswordFilePath(), securityHelper.getKeyPassword());
      // Both password files must exist before the PKCS12 step, which reads the passwords from
      // these files rather than taking them as strings.
      CertificateUtils.writePasswordToFile(securityHelper.getKeystorePasswordFilePath(),
          securityHelper.getKeyPassword());

      // The PKCS12 bundle is built from the PEM cert and key under the helper's alias; the import
      // below reads this file, so the two steps cannot be swapped.
      m_javaCertManager.generatePkcs12FromCertAndKey(securityHelper.getCertFilePath(), securityHelper.getKeyFilePath(),
          securityHelper.getPkcs12FilePath(), securityHelper.getKeyPasswordFilePath(),
          securityHelper.getKeystorePasswordFilePath(), securityHelper.getCertAlias());

      // Moves the cert and key from the PKCS12 file into the keystore created earlier, under the
      // same alias.
      m_javaCertManager.importPkcs12WithCertAndKeyIntoKeystore(securityHelper.getKeystorePasswordFilePath(),
          securityHelper.getKeyPasswordFilePath(), securityHelper.getKeystoreFilePath(),
          securityHelper.getPkcs12FilePath(), securityHelper.getKeystorePasswordFilePath(),
          securityHelper.getCertAlias());
      
      LOGGER.info("ActiveMQ Server keystore successfully deployed for {}", certType);
    } catch (Exception e) {
      // Only the keystore is deleted here; the finally block then clears the temp files, and the
      // original exception is rethrown.
      FileUtils.deleteQuietly(securityHelper.getKeystoreFilePath().toFile());
      throw e;
    } finally {
      // Always attempt to remove the files to prevent certificate contents from floating around on disk.
      FileUtils.deleteQuietly(securityHelper.getCertFilePath().toFile());
      FileUtils.deleteQuietly(securityHelper.getKeyFilePath().toFile());
      FileUtils.deleteQuietly(securityHelper.getPkcs12FilePath().toFile());
      FileUtils.deleteQuietly(securityHelper.getKeyPasswordFilePath().toFile());
      FileUtils.deleteQuietly(securityHelper.getKeystorePasswordFilePath().toFile());
      // Delete the cert generation directory as well.
      FileUtils.deleteQuietly(securityHelper.getActiveMQServerCertGenerationDir().toFile());
      LOGGER.debug("ActiveMQ Server keystore temp files successfully deleted for {}", certType);
    }

  }
}
