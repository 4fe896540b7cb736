/*
 * Writes the root certificate for the index-and-search server to the trust store path given by its
 * security helper. Remote secrets are merged into the settings at construction. deployTrustStore
 * reads the cert stored under the ROOT type's key. If that value is missing or empty, it logs and
 * returns; otherwise it writes the Base64-decoded bytes.
 */
package com.elverel.service.helpers;

import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IndexAndSearchServerSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexAndSearchServerTrustStoreDeployer {

   private static final Logger LOGGER = LoggerFactory.getLogger(IndexAndSearchServerTrustStoreDeployer.class);

   private final ServiceEnvironment m_serviceEnvironment;

   private final IConfigurationSettings m_appConfig;

   public IndexAndSearchServerTrustStoreDeployer(ServiceEnvironment serviceEnvironment,
                                                 IConfigurationSettings appConfig) {
      m_serviceEnvironment = serviceEnvironment;
      m_appConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(appConfig);
   }

   public void deployTrustStore() throws IOException {
      IndexAndSearchServerSecurityHelper helper = new IndexAndSearchServerSecurityHelper(m_serviceEnvironment.getConfigDir(), m_appConfig);
      LOGGER.info("Deploying cert for OpenSearch");
      String cert = m_appConfig.getString(helper.getCertBytesKey(IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType.ROOT));
      if (Strings.isNullOrEmpty(cert)) {
         LOGGER.info("No cert found for OpenSearch");
         return;
      }
      // Files.write with no options creates the file or truncates an existing one, so running it
      // again replaces the previous trust store content.
      Files.write(helper.getTrustStorePath(), Base64.getDecoder().decode(cert));
   }
}
