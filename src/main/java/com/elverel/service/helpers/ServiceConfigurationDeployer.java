package com.elverel.service.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.AppConfigUtils;
import com.elverel.tabadmin.configuration.AppFirewallManager;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IServiceConfigCustomizer;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.configuration.WebappConfigurationSettings;
import com.elverel.tabadmin.configuration.cfs.CfsClientHelper;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.util.CryptoWorkgroupFile;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a service's config files from its templates, fetches files it needs from CFS and writes
 * <serviceName>.properties. Subclasses adjust this through getServiceConfigCustomizer and
 * getAdditionalProperties.
 */
public class ServiceConfigurationDeployer {

   private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConfigurationDeployer.class);
   private final TabServiceEnvironment m_tabServiceEnvironment;
   final private String m_serviceName;
   /**
    * Filled lazily by getAppConfig. deployJmxFiles reads this field directly, so getAppConfig must
    * have run before it is called.
    */
   private WebappConfigurationSettings m_appConfig;

   public ServiceConfigurationDeployer(TabServiceEnvironment tabServiceEnvironment) {
      m_tabServiceEnvironment = Preconditions.checkNotNull(tabServiceEnvironment, "tabServiceEnvironment must not be null");
      m_serviceName = tabServiceEnvironment.getBaseName();
   }

   /**
    * Generates the configuration files necessary to start a service, downloads any necessary files
    * from Cloud File Storage and writes the service's properties file.
    *
    * @param isInstall Will be true if we're installing a new service, or false if we're just regenerating
    *                  a set of config files for an existing service (that was previously installed)
    * @throws Exception If any part of the deployment fails.
    */
   public void deploy(boolean isInstall) throws Exception {
      deploy(isInstall, true);
   }

   /**
    * The first getAppConfig call writes the generated config files to disk as a side effect. When
    * writeProperties is false, only the keystore fetch can happen.
    */
   public void deploy(boolean isInstall, boolean writeProperties) throws Exception {
      IConfigurationSettings appConfig = getAppConfig();
      if (appConfig.getBoolean("features.SecureSecretStorage")) {
         // Both keystores go into service.keystores.dir under fixed file names. Each is fetched
         // only if its CFS key holds a file id.
         final Path secureStorageKeystore = Paths.get(appConfig.getString("service.keystores.dir"), "tableauserver.jks");
         final Path secureToksStorageKeystore = Paths.get(appConfig.getString("service.keystores.dir"), "tableauserver.tks");
         getFileFromCFSIfNecessary(CfsConfigurations.CFS_SSOS_KEYSTORE_FILE, secureStorageKeystore);
         getFileFromCFSIfNecessary(CfsConfigurations.CFS_SSOS_TOKS_KEYSTORE_FILE, secureToksStorageKeystore);
      }

      if (writeProperties) {
         writePropertiesFile(m_serviceName);
      }
   }

   /**
    * Generates the service's config files from its templates via
    * {@link FtlTemplateFileProcessor#generateConfigFiles(TabServiceEnvironment, Map, Optional)}, customized
    * with the remote config secrets.
    *
    * @return the {@link WebappConfigurationSettings} wrapping the loaded config
    */
   private WebappConfigurationSettings createAppConfig() {
      // This runs once per deployer instance, because getAppConfig caches the result. Later
      // template or secret changes are not seen by the same instance.
      IConfigurationSettings appConfig = new FtlTemplateFileProcessor().generateConfigFiles(m_tabServiceEnvironment,
                                                                                  getConfigTemplateAndTargetPaths(),
                                                                                  Optional.of(getConfigCustomizerWithSecrets()));
      return new WebappConfigurationSettings(m_tabServiceEnvironment, appConfig);
   }

   public WebappConfigurationSettings getAppConfig() {
      // The first call generates the config files. Every later call returns the cached settings.
      if (m_appConfig == null) {
         m_appConfig = createAppConfig();
      }
      return m_appConfig;
   }

   protected AppFirewallManager getFirewallManager(IConfigurationSettings appConfig) {
      return AppFirewallManager.newInstance(appConfig, m_tabServiceEnvironment);
   }

   protected void configureFirewallSettings() {
      IConfigurationSettings appConfig = getAppConfig();

      // Both flags must be present and true. A missing key counts as false instead of being read
      // with getBoolean.
      if (getBooleanOrDefaultToFalse(appConfig, "features.TsmFirewallManagement") &&
          getBooleanOrDefaultToFalse(appConfig, "install.firewall.allowedprograms.manage")) {

         try {
            getFirewallManager(appConfig).open();
         }
         catch (Exception e) {
            // The result code lets callers tell a firewall failure apart from other steps. The
            // original exception is kept as the cause.
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_OPEN_FIREWALL,
                                             String.format("Adding firewall exception for %s failed: %s", m_serviceName, e.getMessage()), e);
         }
      }
   }

   /**
    * Deploy all JMX access files. Includes jmxremote.access, jmxremote.password, and jmxremote keystore
    *
    * @throws Exception if deployment failed
    */
   protected void deployJmxFiles() throws Exception {
      // deploy access and password file
      new JmxConfigurationDeployer(m_tabServiceEnvironment, m_appConfig, JmxConfigurationDeployer.RunAsUserType.TABSVC_USER).deployAccessAndPasswordFiles();

      // deploy keystore if necessary
      JmxKeystoreDeployer.deployKeystore(m_tabServiceEnvironment, m_appConfig);
   }

   /**
    * containsKey is checked first, so an absent key gives false without calling getBoolean on it.
    */
   boolean getBooleanOrDefaultToFalse(IConfigurationSettings appConfig, String configKey) {
      return appConfig.containsKey(configKey) && appConfig.getBoolean(configKey);
   }

   /**
    * Produces the map of config template path to config target path for all of the template-driven config file
    * of the service.
    *
    * For example (this isn't a complete list - it's not even complete configs for a single service - just a snippet to
    * illustrate the source-destination mapping):
    * vizqlserver/log4j2.xml.ftl => ~/conf/vizqlserver/log4j2.xml)
    * vizqlserver/tomcat.properties.ftl => ~/conf/vizqlserver/tomcat.properties)
    *
    * @return a {@link Map} mapping template source paths to destination paths
    */
   protected Map<Path, Path> getConfigTemplateAndTargetPaths() {

      // Templates are read from <templatesSourceDir>/<baseName>, and their outputs go into the
      // shared config target dir.
      String serviceBaseName = m_tabServiceEnvironment.getBaseName();

      // Get the template files unique to this service
      Path serviceTemplatesDir = m_tabServiceEnvironment.getConfigTemplatesSourceDir().resolve(serviceBaseName);
      Path configTargetDir = m_tabServiceEnvironment.getConfigTargetDir();

      return createConfigTemplateAndTargetPaths(serviceTemplatesDir, configTargetDir);
   }

   /**
    * Produces a {@link Map} associating service config template sources and destination paths
    * using {@link AppConfigUtils#getTemplateFilesFromDirectory(Path)} to find the templates in templateDir,
    * each mapped into the same relative directory in targetDir but with its extension removed.
    * For example, if templateDir=/templates/vizqlserver and targetDir=/config, and the templates found are
    * tableau.lic.ftl and tableau2.lic.ftl, this method will return the map
    *
    * /templates/vizqlserver/tableau.lic.ftl => /config/tableau.lic
    * /templates/vizqlserver/tableau2.lic.ftl => /config/tableau2.lic
    *
    * @param templateDir the templates directory to search
    * @param targetDir the target directory under which the templates will be mapped
    * @return a {@link Map} associating a template path to a destination config path
    */
   public static Map<Path, Path> createConfigTemplateAndTargetPaths(Path templateDir, Path targetDir) {
      Map<Path, Path> pathMap = Maps.newHashMap();
      // An empty template directory gives an empty map, so no files are generated.
      Collection<File> templateFiles = AppConfigUtils.getTemplateFilesFromDirectory(templateDir);
      for (File templateFile : templateFiles) {
         Path templatePath = templateFile.toPath();
         // Relativizing keeps any subdirectories: templateDir/a/b.xml.ftl maps to
         // targetDir/a/b.xml.
         Path templateRelativePath = templateDir.relativize(templatePath);
         Path targetPath = targetDir.resolve(templateRelativePath);
         // Only the last extension is dropped, e.g. log4j2.xml.ftl becomes log4j2.xml. A name with
         // no extension stays unchanged.
         targetPath = targetPath.resolveSibling(FilenameUtils.removeExtension(targetPath.getFileName().toString()));
         pathMap.put(templatePath, targetPath);
      }
      return pathMap;
   }

   /**
    * This allows services to customize the app config that their service will use.
    *
    * @return An optional that will be be empty or contain the customization
    */
   protected Optional<IServiceConfigCustomizer> getServiceConfigCustomizer() {
      // No customization by default. Subclasses override this to adjust the config after the
      // remote secrets are merged.
      return Optional.empty();
   }

   /**
    * Writes the properties file for a service basing the content on settings defined in {@link WebappConfigurationSettings}
    * and additional properties defined in {@link #getAdditionalProperties()}.
    *
    * @param serviceName abstracted service name (e.g. vizqlserver, backgrounder, dataserver)
    */
   public void writePropertiesFile(String serviceName) {
      // Every failure, including loading workgroup.yml, surfaces as a ConfigurationException with
      // FAILED_WRITE_PROPERTY_FILES.
      try {
         Path targetDirectory = m_tabServiceEnvironment.getConfigTargetDir();
         // workgroup.yml in the target dir is the base. The output goes next to it as
         // <serviceName>.properties, e.g. backgrounder.properties.
         Path templatePropertiesFile = targetDirectory.resolve("workgroup.yml");
         IConfigurationSettings properties = CryptoWorkgroupFile.load(templatePropertiesFile);
         putWebappConfigurationSettings(properties, serviceName);
         AppConfigUtils.writeAppPropertiesFile(targetDirectory.resolve(serviceName + ".properties"), properties);
      } catch (Exception e) {
         throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_WRITE_PROPERTY_FILES, "Writing " + serviceName + " property files failed: " + e.getMessage(), e);
      }
   }

   /**
    * Order matters here. Values from appConfig are written first, then getAdditionalProperties
    * replaces any same-named keys, and service attributes are added last.
    */
   private void putWebappConfigurationSettings(IConfigurationSettings properties, String serviceName) {
      WebappConfigurationSettings appConfig = getAppConfig();
      // additional properties
      properties.put("native_api.logid", serviceName);

      // A null value is skipped, so whatever the base file held for this key stays in place.
      putIfNewValueNotNull(properties,"native_api.log.level", appConfig.getNativeApiLogLevel());

      // Only backgrounder uses its own query limit. Every other service takes
      // vizqlserver.querylimit.
      String queryLimitConfigKey = "backgrounder".equals(serviceName)
                                   ? "backgrounder.querylimit"
                                   : "vizqlserver.querylimit";
      putIfNewValueNotNull(properties, "native_api.querylimit", appConfig.get(queryLimitConfigKey));

      putIfNewValueNotNull(properties, "jdbc.wg.connections", appConfig.getJdbcConnections());
      putIfNewValueNotNull(properties, "jdbc.wg.idle_connections", appConfig.getJdbcIdleConnections());

      putIfNewValueNotNull(properties, "purge_directories.directories",  appConfig.getPurgeDirectories());

      properties.putAll(getAdditionalProperties());

      AppConfigUtils.putServiceAttributesToProperties(properties, serviceName, appConfig);
   }

   /**
    * Holds the same entries the properties file gets, but on an empty base instead of
    * workgroup.yml. It still triggers config generation on first use.
    */
   public IConfigurationSettings getNativeSettings() {
      IConfigurationSettings settings = ConfigurationSettingsImpl.newConfigurationSettings();
      putWebappConfigurationSettings(settings, m_serviceName);
      return settings;
   }

   private void putIfNewValueNotNull(Map<String, Object> map, String key, Object value){
      // A null value leaves any existing entry unchanged instead of storing null.
      if(value != null){
         map.put(key,value);
      }
   }

   /**
    * Look for a file to probably exist in CFS (by looking at predefined key in the App Config), download
    * and write it to the directory indicated by the App Config values associated to
    * {@code rootDirectoryKey} and {@code directoryKeys}
    *
    * @param cfsKey the key used to look for the expected file originating from CFS
    * @param rootDirectoryKey the key used to obtain the root directory of where cfsKey's value should be stored
    * @param directoryKeys a list of one or more keys used to determine where under rootDirectoryKey
    *                      cfsKey's value should be stored
    */
   protected void getFileFromCFSIfNecessary(CfsConfigurations cfsKey, String rootDirectoryKey, String... directoryKeys) {
      getFileFromCFSIfNecessary(getAppConfig(), cfsKey, rootDirectoryKey, directoryKeys);
   }

   /**
    * Look for a file to probably exist in CFS (by looking at predefined key in the App Config), download
    * and write it to the directory indicated by the App Config values associated to
    * {@code rootDirectoryKey} and {@code directoryKeys}
    *
    * @param configSettings the source configuration to use
    * @param cfsKey the key used to look for the expected file originating from CFS
    * @param rootDirectoryKey the key used to obtain the root directory of where cfsKey's value should be stored
    * @param directoryKeys a list of one or more keys used to determine where under rootDirectoryKey
    *                      cfsKey's value should be stored
    */
   protected void getFileFromCFSIfNecessary(IConfigurationSettings configSettings,
                                                   CfsConfigurations cfsKey,
                                                   String rootDirectoryKey,
                                                   String... directoryKeys) {

      // Check for key before resolving any paths otherwise any issues there will preventing early return
      String fileId = configSettings.getString(cfsKey.toString());
      // Returns before any path is resolved, so missing directory keys cannot fail a download that
      // would be skipped anyway.
      if (Strings.isNullOrEmpty(fileId)) {
         LOGGER.debug("Skipping file download. No file exists in CFS for key: " + cfsKey);
         return;
      }

      Path path;
      try {
         path = resolveMultiConfigKeyPath(configSettings, rootDirectoryKey, directoryKeys);
      } catch (Exception e) {
         // The CFS key is logged and the exception is rethrown unchanged. Only unchecked
         // exceptions can reach here, so the method needs no throws clause.
         LOGGER.error("Failed to construct target path for cfs key " + cfsKey);
         throw e;
      }

      getFileFromCFSIfNecessary(configSettings, cfsKey, path);
   }

   /**
    * Look for a file to probably exist in CFS (by looking at predefined key in the App Config) and download
    *
    * @param cfsKey the key used to look for the expected file originating from CFS
    * @param targetPath target path of the resource download
    */
   protected void getFileFromCFSIfNecessary(CfsConfigurations cfsKey, Path targetPath){
      getFileFromCFSIfNecessary(getAppConfig(), cfsKey, targetPath);
   }

   /**
    * Look for a file to probably exist in CFS (by looking at predefined key in the App Config) and download
    *
    * @param configSettings the source configuration to use
    * @param cfsKey the key used to look for the expected file originating from CFS
    * @param targetPath target path of the resource download
    */
   protected void getFileFromCFSIfNecessary(IConfigurationSettings configSettings,
                                                   CfsConfigurations cfsKey,
                                                   Path targetPath) {

      CfsClientHelper.getFileFromCFSIfNecessary(cfsKey, targetPath, configSettings, m_tabServiceEnvironment);
   }

   /**
    * Resolves the resource path given an initial configuration root path and a number of
    * additional config paths to optionally be used to glob a larger path
    *
    * @param configSettings the source configuration to use
    * @param rootDirectoryKey the key used to obtain the root directory of where cfsKey's value should be stored
    * @param directoryKeys a list of one or more keys used to determine where under rootDirectoryKey
    *                      cfsKey's value should be stored
    * @return {@link Path} to be used by the service for file storage
    */
   @VisibleForTesting
   protected Path resolveMultiConfigKeyPath(IConfigurationSettings configSettings, String rootDirectoryKey, String... directoryKeys){
      // The caller's directoryKeys array is overwritten with the resolved values. An array passed
      // explicitly is changed and cannot be reused as keys. Example: root key -> "/data",
      // directory key -> "certs" gives /data/certs.
      for (int i = 0; i < directoryKeys.length; i++) {
         directoryKeys[i] = configSettings.getString(directoryKeys[i]);
      }
      return  Paths.get(configSettings.getString(rootDirectoryKey), directoryKeys);
   }

   // Allows sub classes to use additional write on top of the basics
   protected Map<String,Object> getAdditionalProperties() {
      // Entries returned here replace same-named keys already put into the properties.
      return Collections.emptyMap();
   }

   protected TabServiceEnvironment getTabServiceEnvironment() {
      return m_tabServiceEnvironment;
   }

   protected String getServiceName() {
      return m_serviceName;
   }

   /**
    * Resolves to <templatesSourceDir>/license/tableau.lic.ftl, outside the per-service template
    * directory.
    */
   protected Path getTableauLicTemplPath() {
      return m_tabServiceEnvironment
            .getConfigTemplatesSourceDir()
            .resolve("license")
            .resolve("tableau.lic.ftl");
   }

   protected IServiceConfigCustomizer getConfigCustomizerWithSecrets() {
      return new IServiceConfigCustomizer() {
         @Override
         public void customize(IConfigurationSettings config) {
            // Seed the generation of config files with the remote config secrets.
            IConfigurationSettings emptyConfig = ConfigurationSettingsImpl.newConfigurationSettings();
            // Starts from an empty config, so only what the helper adds is merged in.
            IConfigurationSettings remoteConfig = RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(emptyConfig);
            // The secrets are merged before the service customizer runs. The customizer can
            // therefore read them and override them.
            config.mergeWith(remoteConfig);
            // Hook for services to apply their customization
            ServiceConfigurationDeployer.this.getServiceConfigCustomizer().ifPresent(c -> c.customize(config));
         }
      };
   }

}
