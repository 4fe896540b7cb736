package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A certificate imported into the Java trust store of a service ({@code java.cacerts.file}).
 */
public abstract class CertSecurityHelper {
    private final IConfigurationSettings m_config;

    protected CertSecurityHelper(IConfigurationSettings config) {
        m_config = config;
    }

    /**
     * The name of this certificate's entry in the trust store. Two helpers with one alias would
     * address the same entry.
     */
    public abstract String getCertAlias();

    public Path getJavaKeyStorePath() {
        return Paths.get(m_config.getString("java.cacerts.file"));
    }

    /** The password of the JRE's default cacerts, which the service's trust store is copied from. */
    public String getKeystorePassword() {
        return "changeit";
    }
}
