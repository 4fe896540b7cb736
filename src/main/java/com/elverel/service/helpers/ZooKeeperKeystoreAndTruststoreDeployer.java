package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the work of creating and deploying both server and client keystores for zookeeper as well as
 * the certificate files for alternate (previous or pending) zookeeper certificates.
 */
public final class ZooKeeperKeystoreAndTruststoreDeployer extends AbstractKeystoreAndTruststoreDeployer {

    /**
     * These values become the leading segment of configuration keys, e.g.
     * "previous.zookeeper.client.certificate", so they must match the stored key names.
     */
    private static final String PREVIOUS_PREFIX = "previous";
    private static final String PENDING_PREFIX = "pending";


    /**
     * This deploys the server side artifacts, including the server keystore.
     */
    public static void deployServer(ServiceEnvironment env, IConfigurationSettings settings) throws Exception {
        // Flags are (server keystore, client keystore); only the server keystore is written here.
        new ZooKeeperKeystoreAndTruststoreDeployer(env, settings).run(true, false);
    }

    /**
     * This deploys the client side artifacts (i.e. keystore).
     */
    public static void deployClient(ServiceEnvironment env, IConfigurationSettings settings) throws Exception {
        // Only the client keystore is written here; the server certificate files are still
        // generated.
        new ZooKeeperKeystoreAndTruststoreDeployer(env, settings).run(false, true);
    }

    /**
     * Private, so instances are only created through deployServer and deployClient.
     */
    private ZooKeeperKeystoreAndTruststoreDeployer(ServiceEnvironment env, IConfigurationSettings settings) {
        super(env, settings);
        // Use the zookeeper truststore path and password from the configuration.
        m_truststoreFilePath = Paths.get(settings.getString("zookeeper.truststore.filepath"));
        m_truststorePassword = settings.getString("zookeeper.truststore.password");
    }

    private void run(boolean deployServerKeystore, boolean deployClientKeystore) throws Exception {
        // Runs on every deployment, server or client, before any certificate files are generated.
        m_certificateManager.createEmptyKeystoreFile("pkcs12",
                                                     m_truststoreFilePath,
                                                     m_truststorePassword);

        // The server certificate files are always generated; the keystore only when deploying the server.
        generateCertificateFiles("server-cert",
                                 "zookeeper.server.certificate",
                                 "zookeeper.server.key",
                                 "zookeeper.server.password",
                                 "zookeeper.server.keystore.password",
                                 "zookeeper.server.keystore.filepath",
                                 deployServerKeystore,
                                 true);

        // The client certificate files are always generated; the keystore only when deploying the client.
        generateCertificateFiles("client-cert",
                                 "zookeeper.client.certificate",
                                 "zookeeper.client.key",
                                 "zookeeper.client.password",
                                 "zookeeper.client.keystore.password",
                                 "zookeeper.client.keystore.filepath",
                                 deployClientKeystore,
                                 true);

        // Also handle a previous or pending certificate that may still be in play.
        Optional<String> serverCertificatePrefix = determinePrefixForAlternateCertificate("zookeeper.server.certificate");
        Optional<String> clientCertificatePrefix = determinePrefixForAlternateCertificate("zookeeper.client.certificate");

        // The server and client sides are resolved independently, so either, both or neither may
        // get an alternate.
        if (serverCertificatePrefix.isPresent()) {
            // We use the prefix as part of the keys written out so derive the key strings to use with generateCertificateFiles.
            final String certificateKey = serverCertificatePrefix.get() + ".zookeeper.server.certificate";
            final String privateKeyKey = serverCertificatePrefix.get() + ".zookeeper.server.key";
            final String privateKeyPasswordKey = serverCertificatePrefix.get() + ".zookeeper.server.password";

            // Uses a name distinct from "server-cert" so the alternate is not generated under the
            // current certificate's name.
            generateCertificateFiles("server-cert-alt",
                                     certificateKey,
                                     privateKeyKey,
                                     privateKeyPasswordKey,
                                     "zookeeper.server.keystore.password",
                                     "zookeeper.server.keystore.filepath", // No keystore is written for alternate certificates
                                     false,
                                     true);
        }

        if (clientCertificatePrefix.isPresent()) {
            // We use the prefix as part of the keys written out so derive the key strings to use with generateCertificateFiles.
            final String certificateKey = clientCertificatePrefix.get() + ".zookeeper.client.certificate";
            final String privateKeyKey = clientCertificatePrefix.get() + ".zookeeper.client.key";
            final String privateKeyPasswordKey = clientCertificatePrefix.get() + ".zookeeper.client.password";

            generateCertificateFiles("client-cert-alt",
                                     certificateKey,
                                     privateKeyKey,
                                     privateKeyPasswordKey,
                                     "zookeeper.client.keystore.password",
                                     "zookeeper.client.keystore.filepath", // No keystore is written for alternate certificates
                                     false,
                                     true);
        }
    }

    /**
     * Returns the key prefix of the one alternate certificate to deploy, or empty when there is
     * none. Pending wins over previous when both differ from the current certificate, so only one
     * alternate is handled per side.
     */
    private Optional<String> determinePrefixForAlternateCertificate(String certificateConfigKey) {
        // Grab the passed in certificate as well as the previous and pending ones.
        String currentCertificate = m_configurationSettings.getString(certificateConfigKey);
        String previousCertificate = m_configurationSettings.getString(PREVIOUS_PREFIX + "." + certificateConfigKey);
        String pendingCertificate = m_configurationSettings.getString(PENDING_PREFIX + "." + certificateConfigKey);

        String prefix;

        if (StringUtils.isEmpty(previousCertificate) && StringUtils.isEmpty(pendingCertificate)) {
            // Neither a previous nor a pending certificate is set, so there is no alternate certificate.
            return Optional.empty();
        } else if (StringUtils.equals(currentCertificate, previousCertificate) && StringUtils.equals(currentCertificate, pendingCertificate)) {
            // The previous and pending certificates already match the current one.
            return Optional.empty();
        } else if (StringUtils.isNotEmpty(pendingCertificate) && !StringUtils.equals(currentCertificate, pendingCertificate)) {
            // The pending certificate differs from the current one.
            prefix = PENDING_PREFIX;
        } else if (StringUtils.isNotEmpty(previousCertificate) && !StringUtils.equals(currentCertificate, previousCertificate)) {
            // The previous certificate differs from the current one.
            prefix = PREVIOUS_PREFIX;
        } else {
            // Reached when each of pending and previous is either unset or equal to the current
            // certificate, e.g. previous matches current and pending is unset.
            return Optional.empty();
        }

        return Optional.of(prefix);
    }
}
