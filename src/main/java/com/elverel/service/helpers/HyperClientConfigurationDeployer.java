/*
 * Writes the Hyper TLS certificate file to the path given by HyperSecurityHelper for the service
 * config directory. The constructor merges remote-config secrets into the settings once. deploy
 * then picks a source based on mode. When saas.enabled or public.enabled is true, it joins up to
 * three text cert values. Otherwise it Base64-decodes a single on-prem value. If the chosen source
 * yields nothing, it logs and returns without touching the file; otherwise the file is created or
 * overwritten.
 */
package com.elverel.service.helpers;

import com.google.common.base.Strings;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.certmanager.HyperSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the Hyper certificate file. For online deployments the previous,
 * current and pending certs are concatenated into a single file.
 */
public class HyperClientConfigurationDeployer {

   private static final Logger LOGGER = LoggerFactory.getLogger(HyperClientConfigurationDeployer.class);

   private final IConfigurationSettings m_appConfig;

   private final TabServiceEnvironment m_tabServiceEnvironment;

   public HyperClientConfigurationDeployer(TabServiceEnvironment tabServiceEnvironment,
       IConfigurationSettings appConfig) {
      m_tabServiceEnvironment = tabServiceEnvironment;
      // The settings pass through the remote-secrets helper once, and every key lookup in deploy
      // reads the result rather than the raw appConfig.
      m_appConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(appConfig);
   }

   public void deploy() throws IOException {
      HyperSecurityHelper helper = new HyperSecurityHelper(m_tabServiceEnvironment.getConfigDir(), m_appConfig);
      // Either flag alone selects the online path, and both default to false when absent.
      boolean isOnline = m_appConfig.getBoolean("saas.enabled", false) || m_appConfig.getBoolean("public.enabled", false);
      byte[] certsBytes;
      if (isOnline) {
         // The order is previous, current, pending. Null and blank values are dropped, and
         // duplicates are dropped after trimming. For example, three set values where current and
         // pending are equal produce two certs joined by the platform line separator.
         String combiCerts = Arrays.stream(new String[]{"previous.hyper.tls.cert", "hyper.tls.cert",
               "pending.hyper.tls.cert"})
             .map(m_appConfig::getString)
             .filter(Objects::nonNull)
             .map(String::trim)
             .filter(str -> !str.isEmpty())
             .distinct()
             .collect(Collectors.joining(System.lineSeparator()));
         if (Strings.isNullOrEmpty(combiCerts)) {
            LOGGER.info("No Online TLS cert found for Hyper, can't write cert file");
            return;
         }
         certsBytes = combiCerts.getBytes();
      } else {
         String cert = m_appConfig.getString("hyper.ssl.cert.bytes");
         if (Strings.isNullOrEmpty(cert)) {
            LOGGER.info("No on-prem Hyper TLS cert found for Hyper, can't write cert file.");
            return;
         }
         // Online certs are written as their text, while the on-prem value is held Base64-encoded
         // and written as the decoded raw bytes.
         certsBytes = Base64.getDecoder().decode(cert);
      }

      Path certPath = helper.getCertFilePath();
      LOGGER.info("Deploying Hyper root certificate file: {}", certPath.toString());
      // CREATE with TRUNCATE_EXISTING replaces any earlier content instead of appending to it.
      Files.write(certPath, certsBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
   }

}
