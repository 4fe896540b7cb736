/*
 * Builds the search server's JKS trust store from the base64 certificate held in configuration.
 * deployTrustStore skips deployment when the certificate or the trust store password is empty.
 * Otherwise it replaces the store with an empty one, writes the certificate as a PEM file in the
 * config directory, converts it to DER and imports it under the helper's alias. The temporary
 * files are always deleted afterward.
 */
package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.SearchServerSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchServerTrustStoreDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchServerTrustStoreDeployer.class);

    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationSettings m_appConfig;

    public SearchServerTrustStoreDeployer(ServiceEnvironment serviceEnvironment, IConfigurationSettings appConfig) {
        m_serviceEnvironment = serviceEnvironment;
        // Every later lookup uses this wrapped configuration, including the one made by the
        // SearchServerSecurityHelper built in deployTrustStore.
        m_appConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(appConfig);
    }

    public void deployTrustStore() throws Exception {
        SearchServerSecurityHelper securityHelper = new SearchServerSecurityHelper(m_serviceEnvironment.getDataDir(), m_appConfig);

        LOGGER.debug("Deploying Search Server trust store from configuration to {}", securityHelper.getServiceTrustStorePath().toAbsolutePath().toString());

        // Load the trust store certificate
        String searchServiceCertStr = m_appConfig.getString("searchserver.ssl.cert.bytes");
        String trustStorePassword = securityHelper.getTrustStorePassword();

        // Unlike the key store deployer, missing input here returns early instead of throwing, and
        // any existing trust store stays as it is.
        if (StringUtils.isEmpty(searchServiceCertStr) || StringUtils.isEmpty(trustStorePassword)) {
            LOGGER.warn("The property {} is not set. Skipping deployment of searchserver trust store",
                    "searchserver.ssl.cert.bytes");
            return;
        }

        byte[] certBytes = Base64.getDecoder().decode(searchServiceCertStr);

        IJavaCertManager javaCertManager = new JavaCertManager(m_serviceEnvironment);

        // Delete the search trust store if it already exists, then create an empty one.
        Files.deleteIfExists(securityHelper.getServiceTrustStorePath());
        // The empty store is created before the try, which has no catch, so a failed conversion or
        // import leaves this empty store in place.
        javaCertManager.createEmptyKeystoreFile("jks", securityHelper.getServiceTrustStorePath(), trustStorePassword);

        // For an alias "search", the temporary files are search.cert and search.der in the config
        // directory.
        Path certPath = m_serviceEnvironment.getConfigDir().resolve(securityHelper.getCertAlias() + ".cert");
        Path derCertPath = m_serviceEnvironment.getConfigDir().resolve(securityHelper.getCertAlias() + ".der");

        try {
            Files.write(certPath, certBytes);
            // The certificate is converted from PEM to DER before it is imported into the
            // keystore.
            javaCertManager.convertPkcs10CertFromPEMToDER(certPath, derCertPath);
            javaCertManager.importDERCertIntoJavaKeystore(derCertPath, securityHelper.getCertAlias(), securityHelper.getServiceTrustStorePath(),
                    securityHelper.getTrustStorePassword());
        } finally {
            FileUtils.deleteQuietly(certPath.toFile());
            FileUtils.deleteQuietly(derCertPath.toFile());
        }
    }
}
