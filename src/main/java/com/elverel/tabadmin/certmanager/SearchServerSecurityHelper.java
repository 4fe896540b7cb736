/*
 * Places the search server trust store at a fixed file name in the data directory, reads its
 * password from searchserver.ssl.truststore.password and fixes its alias. Unlike the
 * CertSecurityHelper subclasses, it stands alone, and its store path is not configured.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;

/**
 * The trust store through which a service trusts the search server.
 */
public class SearchServerSecurityHelper {
    private final Path m_dataDir;
    private final IConfigurationSettings m_config;

    public SearchServerSecurityHelper(Path dataDir, IConfigurationSettings config) {
        m_dataDir = dataDir;
        m_config = config;
    }

    public Path getServiceTrustStorePath() {
        return m_dataDir.resolve("searchserver-truststore.jks");
    }

    public String getTrustStorePassword() {
        return m_config.getString("searchserver.ssl.truststore.password");
    }

    public String getCertAlias() {
        return "searchserver";
    }
}
