package com.elverel.service.helpers;

import com.tableau.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.CertPathResolver;
import com.elverel.tabadmin.certmanager.CertificateFileUtilities;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * This class handles generation of keystores and truststores for a single service. It will generate
 * the keystore at the configured location if requested, and it will also import
 * the cert into the truststore, if applicable.
 */
public class AbstractKeystoreAndTruststoreDeployer {
  protected final IConfigurationSettings m_configurationSettings;
  protected final Path m_temporaryDirectory;
  protected final IJavaCertManager m_certificateManager;
  /**
   * The constructor leaves these two fields null. A subclass must set both before calling
   * generateCertificateFiles with deployTruststore true, because the truststore import reads them.
   */
  protected Path m_truststoreFilePath;
  protected String m_truststorePassword;

  protected AbstractKeystoreAndTruststoreDeployer(ServiceEnvironment env, IConfigurationSettings settings) {
    // The cert manager runs the keytool and OpenSSL executables at the paths resolved from the
    // service environment.
    this.m_certificateManager = new JavaCertManager(CertPathResolver.getKeytoolPath(env), CertPathResolver.getOpenSSLPath(env));
    this.m_configurationSettings = settings;
    this.m_temporaryDirectory = env.getTempDir();
  }

  /**
   * Generates a keystore at the configured location from the given cert and private key,
   * and optionally imports the cert into the truststore.
   *
   * @param certAlias Alias to place into newly generated keystore
   */
  protected void generateCertificateFiles(String certAlias, String certBytesKey, String keyBytesKey,
                                          String certAndKeyPasswordKey, String keystorePasswordKey,
                                          String keystoreFilePathKey, boolean deployKeystore,
                                          boolean deployTruststore)
      throws Exception {
    // Read cert and key bytes and passwords from the configuration file.
    final String certBytes = m_configurationSettings.getString(certBytesKey);
    final String keyBytes = m_configurationSettings.getString(keyBytesKey);
    final String certPassword = m_configurationSettings.getString(certAndKeyPasswordKey);
    final String keystorePassword = m_configurationSettings.getString(keystorePasswordKey);
    final Path keystoreFilePath = Paths.get(m_configurationSettings.getString(keystoreFilePathKey));

    // The temp file names are fixed, so two calls sharing the same temp directory at once would
    // overwrite each other's files. All five are deleted in the finally block whichever step
    // fails.
    final Path certFilePath = m_temporaryDirectory.resolve("tempCert.pem");
    final Path keyFilePath = m_temporaryDirectory.resolve("tempKey.key");
    final Path passwordFilePath = m_temporaryDirectory.resolve("temp.password.txt");
    final Path keystorePasswordFilePath = m_temporaryDirectory.resolve("temp.keystore.password.txt");
    final Path derCertFilePath = m_temporaryDirectory.resolve("tempCert.der");

    try {
      // Copy private key and cert to the temporary location for import
      CertificateFileUtilities.writeFile(certFilePath, certBytes);
      CertificateFileUtilities.writeFile(keyFilePath, keyBytes);
      CertificateUtils.writePasswordToFile(passwordFilePath, certPassword);
      CertificateUtils.writePasswordToFile(keystorePasswordFilePath, keystorePassword);

      if (deployKeystore) {
        // The PEM cert and key are combined into a PKCS12 keystore at the configured path. Both
        // passwords are passed as files rather than as arguments.
        m_certificateManager.generatePkcs12FromCertAndKey(certFilePath, keyFilePath, keystoreFilePath, passwordFilePath,
            keystorePasswordFilePath, certAlias);

        applyGroupPermissions(keystoreFilePath);
      }

      if (deployTruststore) {
        // The truststore import takes the cert in DER form, so it is converted into its own temp
        // file first. Only the cert goes into the truststore, never the private key.
        m_certificateManager.convertPkcs10CertFromPEMToDER(certFilePath, derCertFilePath);
        m_certificateManager.importDERCertIntoJavaKeystore(derCertFilePath, certAlias, m_truststoreFilePath, m_truststorePassword);
      }

    } finally {
      // Always attempt to remove the files to prevent certificate contents from floating around on disk.
      FileUtils.deleteQuietly(certFilePath.toFile());
      FileUtils.deleteQuietly(keyFilePath.toFile());
      FileUtils.deleteQuietly(passwordFilePath.toFile());
      FileUtils.deleteQuietly(keystorePasswordFilePath.toFile());
      FileUtils.deleteQuietly(derCertFilePath.toFile());
    }
  }

  private void applyGroupPermissions(Path filePath)
      throws Exception {
    PosixFileAttributeView attributeView = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
    // File systems without POSIX attributes give a null view, so the keystore keeps whatever
    // permissions it was created with.
    if (attributeView == null) {
      return;
    }
    // Owner read/write, group read, others nothing (octal 0640).
    Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
    attributeView.setPermissions(perms);
  }
}
