/*
 * Supplies the fixed alias pgsql-cert for the pgsql certificate kept in the Java trust store,
 * whose path the base class reads from configuration.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.file.Path;

public class PgsqlSecurityHelper extends CertSecurityHelper {

    public PgsqlSecurityHelper(Path configDir, IConfigurationSettings config) {
        super(config);
    }

    @Override
    public String getCertAlias() {
        return "pgsql-cert";
    }
}
