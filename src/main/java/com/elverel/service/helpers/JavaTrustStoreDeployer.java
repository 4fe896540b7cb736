package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.CertSecurityHelper;
import com.elverel.tabadmin.certmanager.CustomCertSecurityHelper;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.PgsqlSecurityHelper;
import com.elverel.tabadmin.certmanager.SecretsProviderCertSecurityHelper;
import com.elverel.tabadmin.certmanager.SslCertUtils;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the configured cacerts file into place, then imports up to three certificates. Each
 * import has its own try, so one failing import is logged and never stops the others.
 */
public class JavaTrustStoreDeployer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaTrustStoreDeployer.class);

    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationSettings m_bootstrapConfig;
    private final IConfigurationSettings m_appConfig;

    public JavaTrustStoreDeployer(
        ServiceEnvironment serviceEnvironment,
        IConfigurationSettings bootstrapConfig, IConfigurationSettings appConfig) {

        m_serviceEnvironment = serviceEnvironment;
        m_bootstrapConfig = bootstrapConfig;
        m_appConfig = appConfig;
    }

    public void deployJavaTrustStore() throws Exception {
        String trustStoreSource = m_bootstrapConfig.getString("repository.cacerts");
        String trustStoreDest = m_appConfig.getString("java.cacerts.file");
        // Both keys are checked before any file work. A missing key throws NullPointerException
        // out of this method, unlike copy and import failures, which are only logged.
        Preconditions.checkNotNull(
            trustStoreSource,
                "The property repository.cacerts must not be null in the bootstrap configuration.");

        Preconditions.checkNotNull(
                trustStoreDest,
                "The configuration property java.cacerts.file must not be null.");

        LOGGER.info("Deploying Java trust store from {} to {}", trustStoreSource, trustStoreDest);

        try {
            Path trustStoreDestPath = Paths.get(trustStoreDest);
            copyFile(
                    Paths.get(trustStoreSource),
                    trustStoreDestPath,
                    StandardCopyOption.REPLACE_EXISTING);
            // Clears read-only state on the copied file so the certificate imports below can
            // rewrite it.
            removeReadonlyAttributeFromFile(trustStoreDestPath);

        } catch (IOException e) {
            LOGGER.warn(
                String.format(
                    "Failed to copy Java default cacerts truststore from %s to %s. No" +
                    "certificates will be imported and a blank truststore will be used. This error is normal in " +
                    "some integration tests, but should not happen in regular testing or production.",
                    trustStoreSource, trustStoreDest),
                e);
        }

        // Import the PostgreSQL certificate into the keystore if SSL is enabled
        try {
            importPgsqlCertIfNeeded();
        } catch (Exception ex) {
            LOGGER.error("Failed to import postgres certificate.", ex);
        }
        // Import the custom certificate, if it is present
        try {
            importCustomCertIfNeeded();
        } catch (Exception ex) {
            LOGGER.error("Failed to import custom certificate.", ex);
        }
        // Import the Secrets Provider's cert, if it is present
        try {
            importSecretsProviderCertIfNeeded();
        } catch (Exception ex) {
            LOGGER.error("Failed to import Secrets Provider's certificate.", ex);
        }
    }

    /**
     * A missing path or a directory is a no-op. Only Windows and Linux are handled; on any other
     * OS the file is left as it is.
     */
    private void removeReadonlyAttributeFromFile(Path filePath) throws IOException {
        if (!Files.exists(filePath) || Files.isDirectory(filePath))
        {
            return;
        }

        if (SystemUtils.IS_OS_WINDOWS) {

            Files.setAttribute(filePath, "dos:readonly", false);

        } else if (SystemUtils.IS_OS_LINUX) {

            // Adds OWNER_WRITE and keeps every other permission bit; nothing is removed.
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(filePath);
            perms.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(filePath, perms);
        }
    }

    /// importPgsqlCertIfNeeded checks the relevant configuration keys to determine if the PostgreSQL server
    /// certificate should be imported into the Java keystore. If necessary, the method gets the certificate
    /// as a byte array and saves it to the config directory, generates a DER certificate, and imports the
    /// certificate into the trusted cert entries in the keystore that holds the PostgreSQL certificate. All
    /// other keystore entries are persisted.
    ///
    /// Note that importPgsqlCertIfNeeded is @VisibleForTesting so that it can be overriden in unit tests.
    /// If PGSQL SSL is enabled (if pgsql.ssl.enabled == true), the certificate is retrieved from config key
    /// pgsql.ssl.cert.bytes.
    @VisibleForTesting
    protected void importPgsqlCertIfNeeded() throws Exception {
        // With SSL off, this returns before touching any file. With SSL on, a missing
        // pgsql.ssl.cert.bytes throws NullPointerException.
        if (!m_appConfig.getBoolean("pgsql.ssl.enabled")) {
            return;
        }
        LOGGER.info("Importing pgsql certificate");
        final PgsqlSecurityHelper helper = new PgsqlSecurityHelper(m_serviceEnvironment.getConfigDir(), m_appConfig);
        final String pgsqlCertStr = m_appConfig.getString("pgsql.ssl.cert.bytes");
        Preconditions.checkNotNull(pgsqlCertStr,
                "The config property %s cannot be null if %s is true.",
                "pgsql.ssl.cert.bytes",
                "pgsql.ssl.enabled");
        // The config value is Base64 of PEM text; invalid Base64 throws IllegalArgumentException
        // before anything is written.
        final byte[] pemBytes = Base64.getDecoder().decode(pgsqlCertStr);

        // The bundle variant lets the value hold several PEM certificates, each imported under its
        // own alias.
        importCertOrCertBundle(m_serviceEnvironment, helper, pemBytes);
    }

    /// importCustomCertIfNeeded checks the relevant configuration keys to determine if the custom cert
    /// should be imported into the Java keystore. If necessary, the method gets the cert as a byte array
    /// and saves it to the config directory, generates a DER cert, and imports the cert into the trusted
    /// cert entries in the keystore that holds the custom cert. All other keystore entries are persisted.
    ///
    /// Note that importCustomCertIfNeeded is @VisibleForTesting so that it can be overridden in unit tests.
    @VisibleForTesting
    protected void importCustomCertIfNeeded() throws Exception {
        final String serializedCustomCert = m_appConfig.getString("custom.ssl.cert.file_bytes");
        final boolean isFeatureEnabled = m_appConfig.getBoolean("features.SMTPTLSSupport");
        // Both the feature flag and a non-empty value are required; either one missing skips the
        // import without error.
        if (!isFeatureEnabled || Strings.isNullOrEmpty(serializedCustomCert)) {
            LOGGER.info("Not importing custom cert. Feature flag on: {}, cert null or empty: {}",
                    isFeatureEnabled,
                    Strings.isNullOrEmpty(serializedCustomCert));
            return;
        }
        final byte[] pemBytes = Base64.getDecoder().decode(serializedCustomCert);
        JavaTrustStoreDeployer.importCert(
                m_serviceEnvironment,
                new CustomCertSecurityHelper(m_serviceEnvironment.getConfigDir(), m_appConfig),
                pemBytes);
        LOGGER.info("Successfully imported custom cert");
    }

    /// importSecretsProviderCertIfNeeded checks the relevant configuration keys to determine if the Secrets Provider's cert
    /// should be imported into the Java keystore. If necessary, the method gets the cert's path,
    /// gets the cert as a byte array and saves it to the config directory, generates a DER cert,
    /// and imports the cert into the trusted cert entries in the keystore that holds the Secrets Provider cert.
    /// All other keystore entries are persisted.
    ///
    /// Note that importSecretsProviderCertIfNeeded is @VisibleForTesting so that it can be overridden in unit tests.
    @VisibleForTesting
    protected void importSecretsProviderCertIfNeeded() throws Exception {
        final boolean isFeatureEnabled = m_appConfig.getBoolean("features.SecretsStorageInOnline");
        final Path certLocation = Paths.get("/var/opt/tableau/secretsprovider/tls/tls.crt");
        // A disabled feature or an absent file only logs and returns; an existing file is read
        // whole as PEM.
        if (!isFeatureEnabled || !Files.exists(certLocation)) {
            LOGGER.info("Not importing Secrets Provider's cert.");
            return;
        }
        LOGGER.info("Importing Secrets Provider's cert.");
        final byte[] pemBytes = Files.readAllBytes(certLocation);
        JavaTrustStoreDeployer.importCert(
                m_serviceEnvironment,
                new SecretsProviderCertSecurityHelper(m_serviceEnvironment.getConfigDir(), m_appConfig),
                pemBytes);
        LOGGER.info("Successfully imported Secrets Provider's cert");
    }

    /**
     * Imports one certificate under helper.getCertAlias(). The PEM stays in the config dir as
     * <alias>.cert; the DER file is removed by importCertFile.
     */
    public static void importCert(
            ServiceEnvironment serviceEnvironment,
            CertSecurityHelper helper,
            byte[] pemBytes) throws Exception {

        final String alias = helper.getCertAlias();
        final IJavaCertManager javaCertManager = new JavaCertManager(serviceEnvironment);
        // For example, alias "x" gives config-dir files x.cert and x.der.
        final Path certPath = serviceEnvironment.getConfigDir().resolve(alias + ".cert");
        final Path derCertPath = serviceEnvironment.getConfigDir().resolve(alias + ".der");

        writeFile(certPath, pemBytes);

        importCertFile(javaCertManager, alias, certPath, derCertPath, helper.getJavaKeyStorePath(), helper.getKeystorePassword());
    }

    /**
     * Keeps the full bundle as <baseAlias>.cert and imports each certificate under a numbered
     * alias. For example, base "pg" with three certificates gives pg-0, pg-1 and pg-2. The first
     * failure stops the rest, and entries imported before it remain in the keystore.
     */
    public static void importCertOrCertBundle(
            ServiceEnvironment serviceEnvironment,
            CertSecurityHelper helper,
            byte[] pemBytes) throws Exception {

        final String baseAlias = helper.getCertAlias();
        final IJavaCertManager javaCertManager = new JavaCertManager(serviceEnvironment);
        final Path certPath = serviceEnvironment.getConfigDir().resolve(baseAlias + ".cert");

        // We are writing the full PEM bytes into this `.cert` file, for users who may want debugging info.
        writeFile(certPath, pemBytes);

        List<byte[]> pemBytesList = SslCertUtils.splitPEMIntoCerts(pemBytes);

        // The lambda can only capture effectively final locals, so the counter is an AtomicInteger
        // mutated through getAndIncrement.
        AtomicInteger part = new AtomicInteger(0);
        pemBytesList.forEach(singlePemBytes -> {
            // Stays null if resolving the path fails, so the finally block passes null to
            // deleteQuietly, which does nothing.
            Path singleCertPath = null;
            try {
                final String alias = String.format("%s-%d", baseAlias, part.getAndIncrement());
                singleCertPath = serviceEnvironment.getConfigDir().resolve(alias + ".cert");
                writeFile(singleCertPath, singlePemBytes);

                final Path derCertPath = serviceEnvironment.getConfigDir().resolve(alias + ".der");
                importCertFile(
                        javaCertManager, alias, singleCertPath, derCertPath,
                        helper.getJavaKeyStorePath(),
                        helper.getKeystorePassword());
            } catch (Exception e) {
                // forEach cannot throw checked exceptions, so failures leave wrapped in
                // RuntimeException.
                throw new RuntimeException(e);
            } finally {
                // Per-certificate PEM files are removed whether the import succeeds or fails; only
                // the full bundle file remains.
                FileUtils.deleteQuietly(singleCertPath == null ? null : singleCertPath.toFile());
            }
        });
    }

    /**
     * The keystore must already exist. It is checked before conversion, so no DER file is created
     * when it is missing.
     */
    static void importCertFile(
            IJavaCertManager javaCertManager, String alias, Path certPath, Path derCertPath,
            Path javaKeyStorePath, String keystorePassword) throws Exception {
        LOGGER.debug("Importing certificate file {}", certPath.toString());
        // cacerts file should have been deployed before configure conf stage
        if (!Files.exists(javaKeyStorePath)) {
            throw new IllegalStateException(String.format(
                    "The Java cacerts file does not" +
                    "exist in service config directory. This file is supposed to be copied from the JRE by the %s " +
                    "class during configure.",
                    JavaTrustStoreDeployer.class.getCanonicalName()));
        }
        try {
            javaCertManager.convertPkcs10CertFromPEMToDER(certPath, derCertPath);
            javaCertManager.importDERCertIntoJavaKeystore(derCertPath, alias, javaKeyStorePath, keystorePassword);
        } finally {
            // The DER file is always deleted; the PEM input is left for the caller.
            FileUtils.deleteQuietly(derCertPath.toFile());
        }
    }

    /**
     * Removes only the entry under helper.getCertAlias() itself; importCertOrCertBundle stores
     * entries under suffixed aliases.
     */
    public static void deleteCert(
            ServiceEnvironment serviceEnvironment,
            CertSecurityHelper helper) throws Exception {

        final IJavaCertManager javaCertManager = new JavaCertManager(serviceEnvironment);

        javaCertManager.deleteExistingCertFromJavaKeystore(
                helper.getCertAlias(),
                helper.getJavaKeyStorePath(),
                helper.getKeystorePassword()
        );
    }

    /**
     * Files.write creates the file or truncates an existing one.
     */
    static void writeFile(Path path, byte[] bytes) throws IOException {
        Files.write(path, bytes);
    }

    static void copyFile(Path source, Path target, CopyOption options) throws IOException {
        Files.copy(source, target, options);
    }
}
