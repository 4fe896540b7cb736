package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Files;

/**
 * Used only through deployKeystore; the constructor is private.
 */
public final class JmxKeystoreDeployer extends AbstractKeystoreAndTruststoreDeployer {
    private JmxKeystoreDeployer(ServiceEnvironment env, IConfigurationSettings settings) {
        super(env, settings);
    }

    public static void deployKeystore(ServiceEnvironment env, IConfigurationSettings settings) throws Exception {
        final JmxSecurityHelper jmxSecurityHelper = new JmxSecurityHelper(settings);

        // generate cert and key+pass to keystore for jmx
        if (jmxSecurityHelper.isJMXSSLEnabled()) {
            new JavaCertManager(env);
            // The previous keystore is removed first, so no entry from an earlier deploy survives
            // generation.
            Files.deleteIfExists(jmxSecurityHelper.getKeyStorePath());
            new JmxKeystoreDeployer(env, settings).generateCertificateFiles("jmx-ssl",
                    "jmx.ssl.cert.bytes",
                    "jmx.ssl.key.file_bytes",
                    "jmx.ssl.key.passphrase",
                    "jmx.ssl.keystore.password",
                    "jmx.ssl.keystore.file",
                    true, // Generate a private key that can be added to the keystore.
                    false); // No need to deploy JMX cert to truststore.
        }
    }
}
