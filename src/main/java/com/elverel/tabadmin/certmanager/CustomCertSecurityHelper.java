/*
 * Supplies the fixed alias custom-cert for a certificate kept in the Java trust store, whose path
 * the base class reads from java.cacerts.file.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;

public class CustomCertSecurityHelper extends CertSecurityHelper {

    public CustomCertSecurityHelper(Path configDir, IConfigurationSettings config) {
        super(config);
    }

    @Override
    public String getCertAlias() {
        return "custom-cert";
    }
}
