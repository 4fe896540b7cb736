/*
 * Rebuilds the search server's JKS key store from a base64 certificate and private key held in
 * configuration. deployKeyStore decodes both values, replaces the store with an empty one, and
 * writes the certificate, key and passphrase files into the generation directory. It then bundles
 * the certificate and key into a PKCS12 file, imports that file into the store, and may also
 * import the bundled JRE cacerts. If any step inside the try fails, the partly built store is
 * deleted and the exception is rethrown. The temporary files are removed whether or not the build
 * succeeds. File locations, the passphrase and the alias all come from SearchServerSecurityHelper.
 */
package com.elverel.service.helpers;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.tableau.certificates.CertificateUtils;
import com.tableau.certificates.KeytoolCommand;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.certmanager.SearchServerSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchServerKeyStoreDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchServerKeyStoreDeployer.class);

    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationSettings m_appConfig;

    public SearchServerKeyStoreDeployer(ServiceEnvironment serviceEnvironment, IConfigurationSettings appConfig) {
        m_serviceEnvironment = serviceEnvironment;
        m_appConfig = appConfig;
    }

    /**
     * Both properties are checked and decoded before the disk is touched. A missing value throws
     * NullPointerException from checkNotNull, and invalid base64 throws IllegalArgumentException,
     * so in either case the existing store is left in place.
     */
    public void deployKeyStore() throws Exception {
        SearchServerSecurityHelper securityHelper = new SearchServerSecurityHelper(m_serviceEnvironment.getDataDir(), m_appConfig);

        LOGGER.debug("Deploying Search Server key store from configuration to {}", securityHelper.getServiceKeyStorePath().toAbsolutePath().toString());

        // Load the search service certificate
        String searchServiceCertStr = m_appConfig.getString("searchserver.ssl.cert.bytes");
        Preconditions.checkNotNull(searchServiceCertStr, "The required property %s was not found.",
                "searchserver.ssl.cert.bytes");
        byte[] certBytes = Base64.getDecoder().decode(searchServiceCertStr);

        // Load the search service key
        String searchServiceKeyStr = m_appConfig.getString("searchserver.ssl.key.file_bytes");
        Preconditions.checkNotNull(searchServiceKeyStr, "The required property %s was not found.",
                "searchserver.ssl.key.file_bytes");
        byte[] keyBytes = Base64.getDecoder().decode(searchServiceKeyStr);

        IJavaCertManager javaCertManager = new JavaCertManager(m_serviceEnvironment);

        // Delete the search keystore if it already exists, then create an empty one.
        Files.deleteIfExists(securityHelper.getServiceKeyStorePath());
        // The old store is deleted first, so the new store holds only the entries imported in this
        // run. These two steps sit outside the try, so a failure here skips the catch and leaves
        // no store and no temporary files behind.
        javaCertManager.createEmptyKeystoreFile("jks", securityHelper.getServiceKeyStorePath(), securityHelper.getKeyPassphrase());

        try {
            // Files.write does not create parent directories, so the generation directory must
            // exist before the certificate and key are written.
            Files.createDirectories(securityHelper.getSolrCertGenerationDir());

            // Write the certificate file
            Files.write(securityHelper.getCertFileGenerationPath(), certBytes);
            // Write the key file
            Files.write(securityHelper.getKeyFileGenerationPath(), keyBytes);
            // Write passphrase used for keys in our password files
            CertificateUtils.writePasswordToFile(securityHelper.getKeyPasswordFile(), securityHelper.getKeyPassphrase());
            // The same passphrase is written to both files, so the key password and the store
            // password are equal.
            CertificateUtils.writePasswordToFile(securityHelper.getKeyStorePassFile(), securityHelper.getKeyPassphrase());

            // Generate Pkcs12 from certificate and key
            javaCertManager.generatePkcs12FromCertAndKey(securityHelper.getCertFileGenerationPath(),
                    securityHelper.getKeyFileGenerationPath(), securityHelper.getPkcs12FilePath(), securityHelper.getKeyPasswordFile(),
                    securityHelper.getKeyStorePassFile(), securityHelper.getCertAlias());
            // Import PKCS12 containing private key and certificate into the search keystore
            javaCertManager.importPkcs12WithCertAndKeyIntoKeystore(securityHelper.getKeyStorePassFile(), securityHelper.getKeyPasswordFile(),
                    securityHelper.getServiceKeyStorePath(), securityHelper.getPkcs12FilePath(), securityHelper.getKeyStorePassFile(),
                    securityHelper.getCertAlias());

            // This runs after the key pair import and is the last step that can trigger the catch.
            // Keytool failures inside it are only logged, so they do not delete the store.
            importCacerts(securityHelper);
        } catch (Exception e) {
            // deleteQuietly ignores its own errors, so the original exception is the one rethrown.
            FileUtils.deleteQuietly(securityHelper.getServiceKeyStorePath().toFile());
            throw e;
        } finally {
            FileUtils.deleteQuietly(securityHelper.getCertFileGenerationPath().toFile());
            FileUtils.deleteQuietly(securityHelper.getKeyFileGenerationPath().toFile());
            FileUtils.deleteQuietly(securityHelper.getPkcs12FilePath().toFile());
            FileUtils.deleteQuietly(securityHelper.getKeyPasswordFile().toFile());
            FileUtils.deleteQuietly(securityHelper.getKeyStorePassFile().toFile());
            // The cacerts password file exists only if importCacerts wrote it, and deleteQuietly
            // does nothing when the file is absent.
            FileUtils.deleteQuietly(securityHelper.getCacertsPassFile().toFile());
        }
    }

    /**
     * Imports the JRE cacerts only when New Relic is enabled on Linux, or when JMX SSL is enabled,
     * whatever the platform.
     */
    private void importCacerts(SearchServerSecurityHelper securityHelper) {
        if ((NewRelicConfigurationDeployer.isNewRelicEnabled(m_appConfig, m_serviceEnvironment) && Platform.isLinux())
                || new JmxSecurityHelper(m_appConfig).isJMXSSLEnabled()) {
            // Import the bundled JRE cacerts into the search keystore when New Relic is enabled on Linux
            // or JMX SSL is enabled.
            Path jrePath = m_serviceEnvironment.getServiceDir().resolve("repository").resolve("jre");
            // "changeit" is the well-known default password of a JRE cacerts store. The file is
            // written even if the JRE directory turns out to be missing, and deployKeyStore's
            // finally removes it.
            CertificateUtils.writePasswordToFile(securityHelper.getCacertsPassFile(), "changeit");
            // If there is no bundled JRE under serviceDir/repository/jre, the import is skipped
            // without a log message.
            if (jrePath.toFile().exists()) {
                LOGGER.info("importing cacerts into truststore for New Relic support");
                try {
                    // Runs the bundled keytool with -importkeystore, copying every cacerts entry
                    // into the service key store. Both store passwords are passed as files.
                    new KeytoolCommand.Builder(jrePath.resolve("bin").resolve("keytool"))
                            .addImportKeystore()
                            .addSrcKeystore(jrePath.resolve("lib").resolve("security").resolve("cacerts"))
                            .addSrcStorepass(securityHelper.getCacertsPassFile())
                            .addSrcStoreType("jks")
                            .addDestKeystore(securityHelper.getServiceKeyStorePath())
                            .addDestStorepass(securityHelper.getKeyStorePassFile())
                            .addDestStoreType("jks")
                            .build()
                            .run();
                } catch (Exception e) {
                    // The exception is neither logged nor rethrown, so deployment carries on with
                    // a store that lacks the cacerts entries.
                    LOGGER.error("Failed to import cacerts into truststore! New Relic monitoring will not work!");
                }
            }
        }
    }

}
