/*
 * Builds the Tomcat keystore from a base64 certificate and private key supplied by the security
 * helper. If either string is null or empty, the method logs a warning and returns before touching
 * any file. Otherwise it decodes both, recreates an empty keystore, and writes the certificate,
 * key and two password files to generation paths. It then combines them into a PKCS12 file and
 * imports that into the keystore under the helper's alias. If generation fails, the keystore is
 * deleted and the exception rethrown, and the temporary files are removed whether or not it
 * succeeds.
 */
package com.elverel.service.helpers;

import com.tableau.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.TomcatServiceSecurityHelper;

import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates keystores for use by Tomcat services.
 */
public class TomcatServiceKeystoreDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatServiceKeystoreDeployer.class);
    private final ServiceEnvironment m_serviceEnvironment;
    /**
     * Supplies every path, password, store type, alias and encoded value used during generation.
     */
    private final TomcatServiceSecurityHelper m_tomcatServiceSecurityHelper;

    public TomcatServiceKeystoreDeployer(
            final ServiceEnvironment serviceEnvironment,
            TomcatServiceSecurityHelper tomcatServiceSecurityHelper) {
        m_serviceEnvironment = serviceEnvironment;
        m_tomcatServiceSecurityHelper = tomcatServiceSecurityHelper;
    }

    /**
     * Generates a keystore with the private key and certificate provided by the security helper.
     * @throws Exception
     */
    public void deployKeyStore() throws Exception {
        LOGGER.debug("Deploying Tomcat Service Key Store for certificate {} to {}.",
                m_tomcatServiceSecurityHelper.getCertAlias(),
                m_tomcatServiceSecurityHelper.getKeyStoreGenerationPath().toAbsolutePath().toString());

        String certStr = m_tomcatServiceSecurityHelper.getCertByte();
        // StringUtils.isEmpty is true for both null and "". Returning here leaves any existing
        // keystore untouched.
        if (StringUtils.isEmpty(certStr)) {
            LOGGER.warn("The property CERT_BYTE is not set. Skipping deployment of Tomcat Service Key Store for certificate {}.",
                    m_tomcatServiceSecurityHelper.getCertAlias());
            return;
        }
        // The basic decoder rejects invalid characters with IllegalArgumentException. That happens
        // before the old keystore is deleted, so it is left in place.
        byte[] certBytes = Base64.getDecoder().decode(certStr);

        String keyStr = m_tomcatServiceSecurityHelper.getKeyByte();
        // The key is checked only after the certificate has decoded. A bad certificate therefore
        // fails even when the key is missing.
        if (StringUtils.isEmpty(keyStr)) {
            LOGGER.warn("The property PRIVATE_KEY_BYTE is not set. Skipping deployment of Tomcat Service Key Store for certificate {}.",
                    m_tomcatServiceSecurityHelper.getCertAlias());
            return;
        }
        byte[] keyBytes = Base64.getDecoder().decode(keyStr);

        // A new cert manager is built from the service environment on each call.
        IJavaCertManager javaCertManager = new JavaCertManager(m_serviceEnvironment);
        // Create key store file. Delete it if File already exists.
        Files.deleteIfExists(m_tomcatServiceSecurityHelper.getKeyStoreGenerationPath());
        // Deleting the old file first means the keystore starts empty. This step runs outside the
        // try, so a failure here propagates without the keystore cleanup below.
        javaCertManager.createEmptyKeystoreFile(
                m_tomcatServiceSecurityHelper.getKeyStoreType(),
                m_tomcatServiceSecurityHelper.getKeyStoreGenerationPath(),
                m_tomcatServiceSecurityHelper.getKeystorePassword());

        // The cert manager methods take file paths, so the decoded bytes and both passwords go to
        // disk first. The keystore password path is passed both as the keystore password and as
        // the PKCS12 password on import.
        try {
            // Create temporary certificate, key and password files
            Files.createDirectories(m_tomcatServiceSecurityHelper.getCertGenerationDir());
            Files.write(m_tomcatServiceSecurityHelper.getCertFileGenerationPath(), certBytes);
            Files.write(m_tomcatServiceSecurityHelper.getKeyFileGenerationPath(), keyBytes);
            CertificateUtils.writePasswordToFile(
                    m_tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyPassphrase());
            CertificateUtils.writePasswordToFile(
                    m_tomcatServiceSecurityHelper.getKeyStorePasswordGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeystorePassword());

            // Create pkcs12
            javaCertManager.generatePkcs12FromCertAndKey(
                    m_tomcatServiceSecurityHelper.getCertFileGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyFileGenerationPath(),
                    m_tomcatServiceSecurityHelper.getPkcs12GenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyStorePasswordGenerationPath(),
                    m_tomcatServiceSecurityHelper.getCertAlias());

            // Import pkcs12 with cert and key into keystore
            javaCertManager.importPkcs12WithCertAndKeyIntoKeystore(
                    m_tomcatServiceSecurityHelper.getKeyStorePasswordGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyStoreGenerationPath(),
                    m_tomcatServiceSecurityHelper.getPkcs12GenerationPath(),
                    m_tomcatServiceSecurityHelper.getKeyStorePasswordGenerationPath(),
                    m_tomcatServiceSecurityHelper.getCertAlias());
        } catch (Exception e) {
            // Delete keystore if exception happen
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getKeyStoreGenerationPath().toFile());
            // Pass the exception to the upper level
            throw e;
        } finally {
            // The finally block runs on success and failure alike. deleteQuietly ignores files
            // that were never written, such as those left when an earlier step failed.
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getCertFileGenerationPath().toFile());
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getKeyFileGenerationPath().toFile());
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getPkcs12GenerationPath().toFile());
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath().toFile());
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getKeyStorePasswordGenerationPath().toFile());
            // The cacerts generation path is also removed, even though this method never writes
            // it.
            FileUtils.deleteQuietly(m_tomcatServiceSecurityHelper.getCacertsGenerationPath().toFile());
        }
    }
}
