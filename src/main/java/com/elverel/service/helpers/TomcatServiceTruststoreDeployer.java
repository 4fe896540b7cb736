/*
 * Rebuilds the Tomcat truststore from client certificates supplied by the security helper as a map
 * from alias to base64 certificate. The store is deleted and recreated empty, so an empty map
 * yields an empty truststore. Each non-empty entry is decoded, written to <alias>.cert in the
 * config directory, converted to <alias>.der and imported under its alias. Per-entry temporary
 * files are removed even when the import fails.
 */
package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.TomcatServiceSecurityHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the keystore deployer, this class does not delete the store on failure. A failing entry
 * propagates and leaves the entries imported before it in the truststore.
 */
public class TomcatServiceTruststoreDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatServiceTruststoreDeployer.class);
    private final ServiceEnvironment m_serviceEnvironment;
    /**
     * Supplies the truststore path, type, password and the alias-to-certificate map.
     */
    private final TomcatServiceSecurityHelper m_tomcatServiceSecurityHelper;

    public TomcatServiceTruststoreDeployer(
            final ServiceEnvironment serviceEnvironment,
            TomcatServiceSecurityHelper tomcatServiceSecurityHelper) {
        m_serviceEnvironment = serviceEnvironment;
        m_tomcatServiceSecurityHelper = tomcatServiceSecurityHelper;
    }

    /**
     * Generates a trust store from base64 encoded client certificates provided by the security helper.
     * @throws Exception
     */
    public void deployTrustStore() throws Exception {
        Files.deleteIfExists(m_tomcatServiceSecurityHelper.getTrustStoreGenerationPath());
        IJavaCertManager javaCertManager = new JavaCertManager(m_serviceEnvironment);
        javaCertManager.createEmptyKeystoreFile(
                m_tomcatServiceSecurityHelper.getTrustStoreType(),
                m_tomcatServiceSecurityHelper.getTrustStoreGenerationPath(),
                m_tomcatServiceSecurityHelper.getTruststorePassword());

        // Entries are imported in the map's iteration order. A decoding error aborts the loop for
        // all remaining aliases.
        for (Map.Entry<String, String> client : m_tomcatServiceSecurityHelper.getClientCertAliasAndCertBytes().entrySet()) {
            LOGGER.debug("Deploying Tomcat Service Trust Store for certificate {} to {}.",
                    client.getKey(), m_tomcatServiceSecurityHelper.getTrustStoreGenerationPath().toAbsolutePath().toString());

            String certStr = client.getValue();
            // An entry that is null or empty is skipped with a warning, and the other aliases are
            // still imported.
            if (StringUtils.isEmpty(certStr)) {
                LOGGER.warn("The property CLIENT_CERT_BYTE is not set. Skipping deployment of Tomcat Service Trust Store for certificate {}.", client.getKey());
                continue;
            }
            byte[] certBytes = Base64.getDecoder().decode(certStr);

            // The alias becomes the file name. For example, alias "client1" gives client1.cert and
            // client1.der in the config directory.
            Path certPath = m_serviceEnvironment.getConfigDir().resolve(client.getKey() + ".cert");
            Path derCertPath = m_serviceEnvironment.getConfigDir().resolve(client.getKey() + ".der");
            try {
                // Create client certificate file
                Files.write(certPath, certBytes);

                // Convert certificate to der
                javaCertManager.convertPkcs10CertFromPEMToDER(certPath, derCertPath);

                // Import client certificate into keystore
                javaCertManager.importDERCertIntoJavaKeystore(
                        derCertPath,
                        client.getKey(),
                        m_tomcatServiceSecurityHelper.getTrustStoreGenerationPath(),
                        m_tomcatServiceSecurityHelper.getTruststorePassword());
            } finally {
                // These deletions run whether the conversion and import succeed or throw.
                FileUtils.deleteQuietly(certPath.toFile());
                FileUtils.deleteQuietly(derCertPath.toFile());
            }
        }
    }
}
