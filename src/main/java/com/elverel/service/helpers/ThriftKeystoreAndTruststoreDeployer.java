/*
 * Builds a PKCS12 keystore from the certificate and private key held in configuration settings,
 * plus a separate PKCS12 truststore holding that same certificate. The static deploy entry point
 * checks the flag and only then creates an instance. The instance's run method stages the PEM text
 * and passwords as files in the environment's temp directory, passes them through the certificate
 * manager's conversions, and deletes the staged files in a finally block whether or not a step
 * throws.
 */
package com.elverel.service.helpers;

import com.tableau.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.CertPathResolver;
import com.elverel.tabadmin.certmanager.CertificateFileUtilities;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up Thrift keystore and truststore for servers and clients that do mTLS.
 * Deployment only happens when the features.ThriftMTLS feature flag is enabled.
 */
public final class ThriftKeystoreAndTruststoreDeployer {
  private final static Logger LOGGER = LoggerFactory.getLogger(ThriftKeystoreAndTruststoreDeployer.class);

  /**
   * Built from the keytool and OpenSSL paths resolved for the environment, so each conversion
   * below runs through those tools.
   */
  private final IJavaCertManager m_certificateManager;
  private final IConfigurationSettings m_configurationSettings;
  /**
   * Staging area for the intermediate files; their names are fixed, so every run uses the same
   * five paths under this directory.
   */
  private final Path m_temporaryDirectory;

  public static void deploy(ServiceEnvironment env, IConfigurationSettings settings) throws Exception {
    boolean useMTLS = settings.getBoolean("features.ThriftMTLS");
    if (useMTLS) {
      LOGGER.debug("Deploying Thrift keystore and truststore");
      new ThriftKeystoreAndTruststoreDeployer(env, settings).run();
    } else {
      LOGGER.debug("Not deploying the Thrift key and truststore because the feature is disabled.");
    }
  }

  /**
   * Private, so an instance exists only after deploy has seen the feature flag enabled.
   */
  private ThriftKeystoreAndTruststoreDeployer(ServiceEnvironment env, IConfigurationSettings settings) {
    m_certificateManager = new JavaCertManager(CertPathResolver.getKeytoolPath(env),
                                               CertPathResolver.getOpenSSLPath(env));
    m_configurationSettings = settings;
    m_temporaryDirectory = env.getTempDir();
  }

  private void run() throws Exception {
    // Every setting is read before any file is written; the cert and key values are text that is
    // written out as file content.
    final String certBytes = m_configurationSettings.getString("thrift.mtls.cert.bytes");
    final String keyBytes = m_configurationSettings.getString("thrift.mtls.key.bytes");
    final String keyPassphrase = m_configurationSettings.getString("thrift.mtls.key.passphrase");
    final String keystorePassword = m_configurationSettings.getString("thrift.mtls.keystore.password");
    final String trustStorePassword = m_configurationSettings.getString("thrift.mtls.truststore.password");
    final Path keystoreFilePath = Paths.get(m_configurationSettings.getString("thrift.mtls.keystore.filepath"));
    final Path truststoreFilePath = Paths.get(m_configurationSettings.getString("thrift.mtls.truststore.filepath"));

    final Path certFilePath = m_temporaryDirectory.resolve("thrift.pem");
    final Path keyFilePath = m_temporaryDirectory.resolve("thrift.key");
    final Path passphraseFilePath = m_temporaryDirectory.resolve("thrift_key_passphrase.txt");
    final Path keystorePasswordFilePath = m_temporaryDirectory.resolve("thrift_keystore_password.txt");
    final Path derCertFilePath = m_temporaryDirectory.resolve("thrift.der");

    try {
      CertificateFileUtilities.writeFile(certFilePath, certBytes);
      CertificateFileUtilities.writeFile(keyFilePath, keyBytes);
      CertificateUtils.writePasswordToFile(passphraseFilePath, keyPassphrase);
      CertificateUtils.writePasswordToFile(keystorePasswordFilePath, keystorePassword);
      // The key passphrase and keystore password are handed over as file paths, not strings, which
      // is why they were written to files first; the entry is stored under alias "thrift".
      m_certificateManager.generatePkcs12FromCertAndKey(certFilePath,
                                                        keyFilePath,
                                                        keystoreFilePath,
                                                        passphraseFilePath,
                                                        keystorePasswordFilePath,
                                                        "thrift");
      // The truststore import below takes a DER file, so the PEM certificate is converted first.
      m_certificateManager.convertPkcs10CertFromPEMToDER(certFilePath, derCertFilePath);
      // The truststore starts empty and then receives only this node's own certificate, also under
      // alias "thrift".
      m_certificateManager.createEmptyKeystoreFile("pkcs12", truststoreFilePath, trustStorePassword);
      m_certificateManager.importDERCertIntoJavaKeystore(derCertFilePath,
                                                         "thrift",
                                                         truststoreFilePath,
                                                         trustStorePassword);

    } finally {
      // deleteQuietly ignores files that were never created, so cleanup still completes when an
      // earlier write failed, and no key or password file stays in the temp directory.
      FileUtils.deleteQuietly(certFilePath.toFile());
      FileUtils.deleteQuietly(keyFilePath.toFile());
      FileUtils.deleteQuietly(passphraseFilePath.toFile());
      FileUtils.deleteQuietly(keystorePasswordFilePath.toFile());
      FileUtils.deleteQuietly(derCertFilePath.toFile());
    }
  }
}
