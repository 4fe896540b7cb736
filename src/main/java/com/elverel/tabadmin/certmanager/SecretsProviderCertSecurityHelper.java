/*
 * Supplies the fixed alias secretsprovider-cert for its certificate in the Java trust store, at
 * the java.cacerts.file path the base class reads.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;

public class SecretsProviderCertSecurityHelper extends CertSecurityHelper {

    public SecretsProviderCertSecurityHelper(Path configDir, IConfigurationSettings config) {
        super(config);
    }

    @Override
    public String getCertAlias() {
        return "secretsprovider-cert";
    }
}
