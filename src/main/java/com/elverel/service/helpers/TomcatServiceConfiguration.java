/*
 * Builds the launch description for a Tomcat-based Java service and writes it out as JSON.
 * createConfiguration first requires a primary port for the instance. It then assembles the class
 * path, JVM options, native library path and optional heap-release settings, appends whatever the
 * additional providers contribute, and hands everything to the RunJavaServiceConfiguration
 * builder. Most options come from WebappConfigurationSettings lookups, appended in a fixed order.
 * Subclasses can add entries through the two protected post-hooks. setReleaseFreeHeap must be
 * called before createConfiguration or save to have any effect.
 */
package com.elverel.service.helpers;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.tableau.utils.net.NetworkAddressProvider;
import com.elverel.config.ServiceRegistrationInfoFile;
import com.elverel.service.RunJavaServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;
import com.elverel.tabadmin.configuration.PortConfigurationMissingException;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.configuration.WebappConfigurationSettings;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything except m_releaseFreeHeap is fixed at construction, so one instance can build
 * configurations repeatedly.
 */
public class TomcatServiceConfiguration {
  private static Logger s_logger = LoggerFactory.getLogger(TomcatServiceConfiguration.class);

  private static final String AGENT_JAR_FILE_NAME = "newrelic-agent.jar";
  private static final String AGENT_JAR_DIRECTORY = "profiler";
  private static final String TOMCAT_HTTP_PROXY_HOST = "tomcat.http.proxyHost";
  private static final String TOMCAT_HTTP_PROXY_PORT = "tomcat.http.proxyPort";
  private static final String TOMCAT_HTTPS_PROXY_HOST = "tomcat.https.proxyHost";
  private static final String TOMCAT_HTTPS_PROXY_PORT = "tomcat.https.proxyPort";
  private static final String TOMCAT_NONPROXY_HOSTS = "tomcat.nonProxyHosts";
  private static final String TOMCAT_USESYSTEMPROXIES = "tomcat.useSystemProxies";

  protected final ServiceEnvironment m_serviceEnvironment;
  private final TabServiceEnvironment m_tabServiceEnvironment;
  private final WebappConfigurationSettings m_appConfig;
  private final String m_serviceBaseName;
  private final int m_instanceId;
  private final PortConfigurationExtractor m_portConfig;
  /**
   * Defaults to true in the constructor; when false, createConfiguration passes an empty settings
   * map.
   */
  private boolean m_releaseFreeHeap;

  /**
   * Each provider's class path, JVM options and library path are appended after the built-in
   * entries, and null collections from a provider are skipped.
   */
  protected final Iterable<IJavaServiceConfigurationProvider> m_additionalProviders;

  public TomcatServiceConfiguration(ServiceEnvironment serviceEnvironment, WebappConfigurationSettings appConfig) {
    // An empty provider list means only the built-in entries are produced.
    this(serviceEnvironment, appConfig, Lists.<IJavaServiceConfigurationProvider>newArrayList());
  }

  public TomcatServiceConfiguration(ServiceEnvironment serviceEnvironment, WebappConfigurationSettings appConfig,
                                Iterable<IJavaServiceConfigurationProvider> additionalProviders) {
    m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment must not be null");
    m_appConfig = Preconditions.checkNotNull(appConfig, "appConfig must not be null");
    // The derived environment supplies the registration directory and the instance and node
    // details used by the logging options.
    m_tabServiceEnvironment = TabServiceEnvironment.newEnvironment(m_serviceEnvironment);

    m_serviceBaseName = m_serviceEnvironment.getBaseName();
    m_instanceId = m_serviceEnvironment.getInstanceId();

    // Built once over appConfig and reused for the primary, debug and JMX port lookups.
    m_portConfig = new PortConfigurationExtractor(m_appConfig);

    m_additionalProviders = additionalProviders;
    this.m_releaseFreeHeap = true;
  }

  private static Path getNewRelicJarPath(ServiceEnvironment serviceEnvironment) {
    // Resolves to serviceDir/profiler/ followed by the agent jar name.
    return serviceEnvironment.getServiceDir().resolve(AGENT_JAR_DIRECTORY).resolve(AGENT_JAR_FILE_NAME);
  }

  /**
   * Builds the run configuration and writes it as JSON into the service's config directory.
   */
  public void save() {
    RunJavaServiceConfiguration configuration = createConfiguration();
    // For example, a base name of "web" is written to run-web.runjavaservice.json inside the
    // config directory.
    configuration.saveJson(m_serviceEnvironment.getConfigDir().resolve("run-" + m_serviceBaseName + ".runjavaservice.json"));
  }

  /** Set the 'm_releaseFreeHeap' variable, which controls whether the heap release settings are passed on.
   */
  public void setReleaseFreeHeap(boolean releaseFreeHeap) {
    // Only affects later createConfiguration or save calls; a configuration that was already built
    // keeps its settings map.
    this.m_releaseFreeHeap = releaseFreeHeap;
  }

  /**
   * Create an instance of {@link RunJavaServiceConfiguration} that can be used to start up Tomcat.
   * @return an instance of {@link RunJavaServiceConfiguration}
   * @throws com.elverel.tabadmin.exceptions.ConfigurationException if no primary port is configured
   * for this service instance.
   */
  public RunJavaServiceConfiguration createConfiguration() {
    try {
      // The returned port is not used: the call only makes a missing primary port abort with
      // FAILED_PORT_CONFIG_MISSING before anything else is assembled.
      m_portConfig.getPrimaryPortForServiceInstance(m_serviceBaseName, m_instanceId);
    } catch (PortConfigurationMissingException e) {
      throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_PORT_CONFIG_MISSING, e.getMessage(), e);
    }

    Path tomcatDir = m_serviceEnvironment.getServiceDir().resolve("tomcat");
    Path bootstrapJar = tomcatDir.resolve("bin").resolve("bootstrap.jar");

    // The bootstrap jar is both the launch jar and the first class path entry.
    List<String> classPath = createClassPath(tomcatDir, bootstrapJar);

    List<String> jvmOptions = createJvmOptions(tomcatDir);

    // Agent entries are appended after all createJvmOptions output, so -javaagent follows every
    // built-in option and the jar follows the Tomcat jars.
    if (m_appConfig.isNewRelicEnabled()) {
      gatherNewRelicArgs(classPath, jvmOptions);
    }

    List<String> libraryPath = new ArrayList<>();
    // If the manifest contains a package named "bin", native libraries come from serviceDir/bin
    // alone. Otherwise they come from two directories: managementlibs, then tomcatcontainer.
    if (m_serviceEnvironment.getManifest().getPackages().stream()
      .anyMatch(p -> p.getName().equals("bin"))) {
      libraryPath.add(m_serviceEnvironment.getServiceDir().resolve("bin").toString());
    } else {
      libraryPath.add(m_serviceEnvironment.getServiceDir().resolve("managementlibs").toString());
      libraryPath.add(m_serviceEnvironment.getServiceDir().resolve("tomcatcontainer").toString());
    }

    // Providers are visited in iteration order, and their entries always follow the built-in ones.
    for (IJavaServiceConfigurationProvider additionalProvider : m_additionalProviders) {
      addAllIfNotNull(classPath, additionalProvider.getClassPath());
      addAllIfNotNull(jvmOptions, additionalProvider.getJvmOptions());
      addAllIfNotNull(libraryPath, additionalProvider.getLibraryPath());
    }

    // When heap release is enabled, pass on whichever of the heap release server options are configured.
    Map<String, Object> settings = !m_releaseFreeHeap
                                 ? new HashMap<>()
                                 : Arrays.asList("ReleaseFreeMemoryFromHeap",
                                                 "ReleaseMemoryIntervalSeconds",
                                                 "SRMHeapTrailingMemoryAfterReleaseMB")
                                         .stream()
                                         .filter(key -> m_appConfig.get("serveroptions." + key) != null)
                                         .collect(Collectors.toMap(key -> key,
                                                                   key ->  m_appConfig.get("serveroptions." + key)
                                                          )
                                                 );
    // Tomcat is started through its Bootstrap main class with the single argument "start".
    return RunJavaServiceConfiguration.builder()
      .withJarPath(bootstrapJar.toString())
      .withMainClass("org.apache.catalina.startup.Bootstrap")
      .withMainMethodArgs(Lists.newArrayList("start"))
      .withClassPath(classPath)
      .withLibraryPath(libraryPath)
      .withJvmOptions(jvmOptions)
      .withSettings(settings)
      .build();
  }

  /**
   * Providers may return null for any of the three lists; those are skipped rather than added.
   */
  private void addAllIfNotNull(List<String> target, Collection<String> source) {
    if (source != null) {
      target.addAll(source);
    }
  }

  /**
   * The hook runs last, so entries a subclass adds follow bootstrap.jar and tomcat-juli.jar.
   */
  protected List<String> createClassPath(Path tomcatDir, Path bootstrapJar) {
    List<String> classPath = new ArrayList<>();
    classPath.add(bootstrapJar.toString());
    Path tomcatJuliJar = tomcatDir.resolve("bin").resolve("tomcat-juli.jar");
    classPath.add(tomcatJuliJar.toString());
    postHookInsertNonGenericClassPathArgs(classPath);
    return classPath;
  }

  /**
   * The default adds nothing, leaving only the two Tomcat jars.
   */
  protected void postHookInsertNonGenericClassPathArgs(List<String> classPath) {
    //Intentionally nothing, insert child classpath arguments here when needed
  }

  /**
   * The append order here is the order on the command line: user vmopts come first and the
   * service-specific hook options come last.
   */
  private List<String> createJvmOptions(Path tomcatDir) {
    List<String> jvmOptions = new ArrayList<>();
    gatherVmOpts(jvmOptions);
    gatherDebugArgs(jvmOptions);
    gatherJmxArgs(jvmOptions);

    gatherTomcatStigArgs(jvmOptions);
    jvmOptions.addAll(getJavaTrustStoreOptions());

    jvmOptions.add("-Duser.timezone=UTC");
    // catalina.base points at the data directory, which is also where getLoggingJVMOptions expects
    // conf/logging.properties; catalina.home points at the shipped tomcat directory.
    jvmOptions.add("-Dcatalina.base=" + m_serviceEnvironment.getDataDir().toString());
    jvmOptions.add("-Dcatalina.home=" + tomcatDir.toString());

    jvmOptions.addAll(getLoggingJVMOptions());

    // The registration directory is taken from the derived environment's config target directory.
    ServiceRegistrationInfoFile regInfoFile = new ServiceRegistrationInfoFile(m_tabServiceEnvironment.getConfigTargetDir());
    jvmOptions.add(String.format("-D%s=%s", "service.registration.directory", regInfoFile.getDirectory()));
    jvmOptions.add(String.format("-D%s=%s", "service.registry.directory", m_appConfig.getString("config.service_discovery.dir")));

    // use JNA's bundled native library rather than a system one
    jvmOptions.add("-Djna.nosys=true");

    // A fixed initial heap of 64 MB; any -Xms given in vmopts appears earlier in the list.
    jvmOptions.add("-Xms64m");

    jvmOptions.add("-Dorg.apache.xml.security.ignoreLineBreaks=true");

    addProxyJvmOptions(jvmOptions);
        
    // any additional options specific to the service, insert as needed
    postHookInsertNonGenericJVMArgs(jvmOptions);

    return jvmOptions;
  }

  /**
   * Each proxy host is added only when it is non-blank, and its port only when the host was added
   * and a port is configured. nonProxyHosts is passed only if at least one of the HTTP host, HTTPS
   * host or system proxies is enabled, and it is passed as http.nonProxyHosts, which Java also
   * applies to HTTPS. For example, with only an HTTPS host and a non-proxy list "localhost" set,
   * the result is -Dhttps.proxyHost=... and -Dhttp.nonProxyHosts=localhost.
   */
  private void addProxyJvmOptions(List<String> jvmOptions) {
    boolean usingProxy = false;
      String httpProxyHost = m_appConfig.getString(TOMCAT_HTTP_PROXY_HOST);
      // if httpProxyHost is not blank or null
      if (StringUtils.isNotBlank(httpProxyHost)) {
          jvmOptions.add("-Dhttp.proxyHost=" + httpProxyHost);
          Integer httpProxyPort = m_appConfig.getInteger(TOMCAT_HTTP_PROXY_PORT);
          if (httpProxyPort != null) {
              jvmOptions.add("-Dhttp.proxyPort=" + httpProxyPort);
          }
      usingProxy = true;
    }
    String httpsProxyHost = m_appConfig.getString(TOMCAT_HTTPS_PROXY_HOST);
      if (StringUtils.isNotBlank(httpsProxyHost)) {
        jvmOptions.add("-Dhttps.proxyHost=" + httpsProxyHost);
        Integer httpsProxyPort = m_appConfig.getInteger(TOMCAT_HTTPS_PROXY_PORT);
        if (httpsProxyPort != null) {
          jvmOptions.add("-Dhttps.proxyPort=" + httpsProxyPort);
        }
        usingProxy = true;
      }
    boolean useSystemProxies = m_appConfig.getBoolean(TOMCAT_USESYSTEMPROXIES);
      if (useSystemProxies) {
          jvmOptions.add("-Djava.net.useSystemProxies="+useSystemProxies);
          usingProxy = true;
      }
      if (usingProxy && StringUtils.isNotBlank(m_appConfig.getString(TOMCAT_NONPROXY_HOSTS))) {
    jvmOptions.add("-Dhttp.nonProxyHosts=" + m_appConfig.getString(TOMCAT_NONPROXY_HOSTS));
      }
  }

  /**
   * this function is implemented as a post hook to add in additional JVM options specific to the
   * service being lunch in order to keep the common methods from be doing conditional logic
   * @param jvmOptions
   */
  protected void postHookInsertNonGenericJVMArgs(List<String> jvmOptions) {
    // The default hook points Spring and the service at configDir/<baseName>.properties, given as
    // a file URI. A subclass that overrides it without calling super loses these options.
    Path configDir = m_serviceEnvironment.getConfigDir();
    String propertiesFile = configDir.resolve(m_serviceBaseName + ".properties").toUri().toString();
    jvmOptions.add("-Dprocid=" + m_instanceId);
    jvmOptions.add("-Dspring.config.additional-location=" + propertiesFile);
    jvmOptions.add("-Dspring.cloud.bootstrap.location=" + configDir.toUri().toString());
    jvmOptions.add("-Dconfig.properties=" + propertiesFile);
    // connections.properties is looked up one level above the service directory.
    jvmOptions.add("-Dconnections.properties=" + m_serviceEnvironment.getServiceDir().getParent().resolve("connections.properties").toUri().toString());
    // The value lists both plain and ssl, so the JNDI LDAP connection pool covers both kinds of
    // connection.
    jvmOptions.add("-Dcom.sun.jndi.ldap.connect.pool.protocol=plain ssl");
  }

  /**
   * Adds user-defined VM options to the jvmOptions list
   * @param jvmOptions the list to append the options to
   */
  void gatherVmOpts(List<String> jvmOptions) {
    // The key is per service, for example web.vmopts for base name "web".
    String vmopts = m_appConfig.getString(m_serviceBaseName + ".vmopts");
    if (vmopts != null) {

      // The value is split on single spaces with empty pieces dropped, so "-Xmx2g  -Dfoo=bar"
      // yields two options. A value containing spaces is split as well, even inside quotes.
      for (String option : Splitter.on(' ').omitEmptyStrings().split(vmopts)) {
        jvmOptions.add(option);
      }
    }

    // Disables message lookups in log4j2
    jvmOptions.add("-Dlog4j2.formatMsgNoLookups=true");
  }
  
  /**
   * These Tomcat connector and servlet compliance flags are added unconditionally.
   */
  private void gatherTomcatStigArgs(List<String> jvmOptions) {
    jvmOptions.add("-Dorg.apache.catalina.connector.Response.ENFORCE_ENCODING_IN_GET_WRITER=true");
    jvmOptions.add("-Dorg.apache.catalina.connector.ALLOW_BACKSLASH=false");
    jvmOptions.add("-Dorg.apache.catalina.connector.RECYCLE_FACADES=true");
    jvmOptions.add("-Dorg.apache.catalina.STRICT_SERVLET_COMPLIANCE=true");
  }
  /**
   * Enables remote debugging through the jdwp agent if debugging is enabled in appconfig
   *
   * @param jvmOptions the array to append the options to
   */
  private void gatherDebugArgs(List<String> jvmOptions) {
    if (!m_appConfig.getDebugEnabled()) {
      return;
    }

    try {
      // Debug ports are looked up per local worker and instance, so each instance gets its own
      // port.
      String localWorkerN = m_portConfig.getLocalWorkerN();
      long port = m_portConfig.getPortForServiceInstance(m_serviceBaseName, localWorkerN, "debug", m_instanceId);

      jvmOptions.add("-Xdebug");
      // suspend=n starts the JVM without waiting for a debugger; address=*: listens on all
      // interfaces. If the port is missing, only a warning is logged and no debug options are
      // added.
      jvmOptions.add("-Xrunjdwp:transport=dt_socket,address=*:" + port + ",server=y,suspend=n");
    } catch (PortConfigurationMissingException ce) {
      s_logger.warn("Debug enabled but no debug port set '" + m_serviceBaseName + ".debug.port': " + ce.getMessage());
    }
  }

  /**
   * Sets up JMX parameters if there is a port configured and JMX is enabled for this service
   *
   * @param jvmOptions the array to append the options to
   */
  private void gatherJmxArgs(List<String> jvmOptions) {
    if (!m_appConfig.getBoolean("service.jmx_enabled")) {
      return;
    }

    NetworkAddressProvider networkAddressProvider = new NetworkAddressProvider();
    String hostname;
    try {
      // If resolving or unwrapping the FQDN throws for any reason, the local machine address is
      // used instead.
      hostname = networkAddressProvider.getLocalHostFQDN().get();
    } catch (Exception e) {
      s_logger.warn("Error while getting LocalHostFQDN, falling back to LocalMachineAddress.", e);
      hostname = networkAddressProvider.getLocalMachineAddress();
    }
    jvmOptions.add("-Djava.rmi.server.hostname=" + hostname);

    String localWorkerN = m_portConfig.getLocalWorkerN();

    try {
      // If the main JMX port is missing, the method returns here, so only java.rmi.server.hostname
      // has been added.
      long jmxPort = m_portConfig.getPortForServiceInstance(m_serviceBaseName, localWorkerN, "jmx", m_instanceId);
      jvmOptions.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
    } catch (PortConfigurationMissingException ce) {
      s_logger.warn("JMX enabled but no JMX port set. Disabling JMX: " + ce.getMessage());

      //Abort if we don't have a port.
      return;
    }
    try {
      // A missing RMI port is only logged; the method goes on to add the security options.
      long jmxRmiPort = m_portConfig.getPortForServiceInstance(m_serviceBaseName, localWorkerN, "jmx.rmi",
        m_instanceId);
      jvmOptions.add("-Dcom.sun.management.jmxremote.rmi.port=" + jmxRmiPort);
    } catch (PortConfigurationMissingException ce) {
      s_logger.warn("JMX enabled but no JMX.RMI port set. Disabling JMX: " + ce.getMessage());
    }

    JmxSecurityHelper helper = new JmxSecurityHelper(m_appConfig);
    // With security off, JMX accepts connections without authentication or SSL. With security on,
    // it uses password and access files, and adds registry SSL, client-auth and keystore options
    // only when SSL is enabled.
    if (!helper.isJMXSecurityEnabled()) {
      jvmOptions.add("-Dcom.sun.management.jmxremote.authenticate=false");
      jvmOptions.add("-Dcom.sun.management.jmxremote.ssl=false");
    } else {
      jvmOptions.add("-Dcom.sun.management.jmxremote.password.file=" + helper.getJmxPasswordFilePath());
      jvmOptions.add("-Dcom.sun.management.jmxremote.access.file=" + helper.getJmxAccessFilePath());
      if (helper.isJMXSSLEnabled()) {
        jvmOptions.add("-Dcom.sun.management.jmxremote.registry.ssl=true");
        jvmOptions.add("-Dcom.sun.management.jmxremote.ssl.need.client.auth=" + m_appConfig.getString("jmx.ssl.require_client_auth"));
        jvmOptions.add("-Djavax.net.ssl.keyStore=" + helper.getKeyStorePath());
        jvmOptions.add("-Djavax.net.ssl.keyStorePassword=" + m_appConfig.getString("jmx.ssl.keystore.password"));
      } else {
        jvmOptions.add("-Dcom.sun.management.jmxremote.ssl=false");
      }
    }
  }

  /**
   * A relative java.cacerts.file is resolved against this process's working directory, so the
   * option that is written is always an absolute path. If the key is missing, a warning is logged
   * and no trust store option is returned.
   */
  private List<String> getJavaTrustStoreOptions() {
    List<String> options = new ArrayList<>();
    String cacertsFile = m_appConfig.getString("java.cacerts.file");
    if (cacertsFile == null) {
      s_logger.warn("WARNING: config key java.cacerts.file not found. This property is expected to be set" +
                    "for every java service.");
      return Collections.emptyList();
    }

    options.add("-Djavax.net.ssl.trustStore=" + Paths.get(cacertsFile).toAbsolutePath().toString());
    return options;
  }

  /**
   * Gets JVM options related to logging
   * All java processes should be running with the same logging settings, so it can be centralized here.
   * @return {@link Collection<String>} the JVM opts for logging
   */
  private List<String> getLoggingJVMOptions() {
    // All three options derive from the service environment: the log directory, Tomcat's JULI log
    // manager, and dataDir/conf/logging.properties.
    List<String> jvmOptions = new ArrayList<>();
    String baseName = m_serviceEnvironment.getBaseName();
    final int processId = m_tabServiceEnvironment.getInstanceId();

    String nodeId = m_tabServiceEnvironment.getEnvironmentManifest().getNodeId();
    final String filename = String.format("%s_%s-%d.log", baseName, nodeId, processId);

    jvmOptions.add("-Dlogdir=" + m_serviceEnvironment.getLogDir().toFile());
    jvmOptions.add("-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager");
    jvmOptions.add("-Djava.util.logging.config.file=" + m_serviceEnvironment.getDataDir().resolve("conf").resolve("logging.properties").toString());
    return jvmOptions;
  }

  /**
   * Adds NewRelic configuration and jar location to classpath and jvmOptions
   *
   * @param classpath list to append classpath entries to
   * @param jvmOptions array to append jvm options to
   */
  private void gatherNewRelicArgs(List<String> classpath, List<String> jvmOptions) {
    // The config path comes from NewRelicConfigurationDeployer, so it matches wherever that class
    // places the agent configuration.
    Path newRelicJar = getNewRelicJarPath(m_serviceEnvironment);
    Path newRelicConfig = NewRelicConfigurationDeployer.getNewRelicConfigPath(m_serviceEnvironment);

    // The jar goes on the class path and is also passed as -javaagent.
    classpath.add(newRelicJar.toString());

    // Add new relic JAR and configuration for new relic agent
    jvmOptions.add("-javaagent:" + newRelicJar);
    jvmOptions.add("-Dnewrelic.config.file=" + newRelicConfig);
  }

  /**
   * Lets subclasses reach the environment from their post-hooks.
   */
  protected ServiceEnvironment getServiceEnvironment() {
    return m_serviceEnvironment;
  }

  /**
   * Lets subclasses read settings from their post-hooks.
   */
  protected WebappConfigurationSettings getAppConfig() {
    return m_appConfig;
  }
}
