/*
 * Assembles the launch description for a Java service and builds it into a
 * RunJavaServiceConfiguration, which save writes as JSON into the config directory. The
 * description holds the class path, an ordered list of JVM options, the native library path, an
 * optional main class or jar, and a few server option settings. Subclasses supply the main class,
 * main jar and dependency names through overridable getters, and may override option groups.
 * buildConfiguration calls these on every build, then appends entries from any additional
 * providers. Every group reads the same settings, environment and port extractor fixed at
 * construction, and nothing is cached between builds.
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
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;
import com.elverel.tabadmin.configuration.PortConfigurationMissingException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Java-based service configurations. Main responsibility of
 * subclasses will be to set the main class and return the dependencies. This
 * class will use this information to construct a {@code RunJavaServiceConfiguration}
 * and can save it as JSON.
 */
public abstract class JavaServiceConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(JavaServiceConfiguration.class);

  /**
   * Together with the agent jar name, this locates the agent at
   * serviceDir/profiler/newrelic-agent.jar.
   */
  protected static final String PROFILER_DIR = "profiler";
  protected static final String NEWRELIC_AGENT_JAR = "newrelic-agent.jar";
  protected static final String NEWRELIC_ENABLED_SETTING_SUFFIX = ".newrelic_enabled";

  protected final ServiceEnvironment m_env;
  protected final TabServiceEnvironment m_tabEnv;
  protected final String m_baseServiceName;
  protected final int m_instanceId;
  protected final IConfigurationSettings m_settings;
  protected final PortConfigurationExtractor m_portConfig;
  protected final Iterable<IJavaServiceConfigurationProvider> m_additionalProviders;
  protected final OpenTelemetryJavaConfigurationProvider m_otelConfigProvider;
  protected final InstrumentationJavaConfigurationProvider m_instrumentationConfigProvider;

  public JavaServiceConfiguration(
      ServiceEnvironment env,
      IConfigurationSettings settings) {
    // Delegates with an empty mutable list, so no additional providers contribute entries.
    this(env, settings, Lists.newArrayList());
  }

  public JavaServiceConfiguration(
      ServiceEnvironment env,
      IConfigurationSettings settings,
      Iterable<IJavaServiceConfigurationProvider> additionalProviders) {

    // Both are checked up front because every field below is derived from one of them.
    Preconditions.checkArgument(env != null, "env is null");
    Preconditions.checkArgument(settings != null, "settings is null");

    m_env = env;
    // The derived environment supplies the config target directory where service registration info
    // is located.
    m_tabEnv = TabServiceEnvironment.newEnvironment(m_env);
    m_baseServiceName = m_env.getBaseName();
    m_instanceId = m_env.getInstanceId();
    m_settings = settings;
    // Debug and JMX ports are looked up through this extractor by base name, port kind and
    // instance id.
    m_portConfig = new PortConfigurationExtractor(m_settings);
    m_additionalProviders = additionalProviders;
    m_otelConfigProvider = new OpenTelemetryJavaConfigurationProvider(env, settings);
    m_instrumentationConfigProvider = new InstrumentationJavaConfigurationProvider(env, settings);
  }

  /**
   * The defaults are empty, so a subclass that overrides neither getter yields a configuration
   * with no main class and no jar.
   */
  protected Optional<String> getMainClass() {
    return Optional.empty();
  }

  protected Optional<String> getMainJarName() {
    return Optional.empty();
  }

  protected List<String> getDependencies() {
    return Collections.emptyList();
  }

  protected List<String> getLibraryPath() {
    // Native libraries are expected in the service bin directory, the same place createClassPath
    // and the main jar resolve from.
    return Arrays.asList(m_env.getServiceDir().resolve("bin").toString());
  }

  protected List<String> getCommonGlobalJVMOptions() {
    List<String> jvmOptions = new ArrayList<>();
    jvmOptions.add("-Xms64m");
    jvmOptions.add("-Duser.timezone=UTC");
    jvmOptions.add("-Djna.nosys=true");
    return jvmOptions;
  }

  protected List<String> getNewRelicJVMOptions() {
    // When the agent is disabled, this returns an empty list. When it is enabled but the jar or
    // config file is missing, it also returns empty, with a warning. So the agent is attached only
    // when both files exist.
    if (!NewRelicConfigurationDeployer.isNewRelicEnabled(m_settings, m_env)) {
      return Collections.emptyList();
    }

    List<String> jvmOptions = new ArrayList<>();
    Path newRelicJar = m_env.getServiceDir().resolve(PROFILER_DIR).resolve(NEWRELIC_AGENT_JAR);
    Path newRelicConfig = NewRelicConfigurationDeployer.getNewRelicConfigPath(m_env);

    if (Files.exists(newRelicJar) && Files.exists(newRelicConfig)) {
      jvmOptions.add("-javaagent:" + newRelicJar);
      jvmOptions.add("-Dnewrelic.config.file=" + newRelicConfig);
      LOGGER.info("jvmOptions configured to report data to New Relic");
    } else {
      LOGGER.warn("Can not find the dependencies required to install the New Relic agent for "
          + m_baseServiceName
          + "\nThe service will not be able to report data to New Relic.");
    }

    return jvmOptions;
  }

  protected List<String> getExtraJVMOptions() {
    List<String> jvmOptions = new ArrayList<>();
    Path configDir = m_env.getConfigDir();
    Path propertiesFile = configDir.resolve(m_baseServiceName + ".properties");
    // Both keys point at the same per-service file given as a file URI; for example, base name
    // search gives configDir/search.properties as a file: URI.
    jvmOptions.add("-Dconfig.properties=" + propertiesFile.toUri().toString());
    jvmOptions.add("-Dspring.config.location=" + propertiesFile.toUri().toString());
    // connections.properties is looked up in the parent of the service directory, not in the
    // config directory.
    jvmOptions.add("-Dconnections.properties=" + m_env.getServiceDir().getParent()
        .resolve("connections.properties").toUri().toString());

    ServiceRegistrationInfoFile regInfoFile
        = new ServiceRegistrationInfoFile(m_tabEnv.getConfigTargetDir());
    jvmOptions.add(String.format("-D%s=%s",
        "service.registration.directory", regInfoFile.getDirectory()));

    // If config.service_discovery.dir is unset, the property value becomes the text null, because
    // String.format renders a null argument that way.
    jvmOptions.add(String.format("-D%s=%s",
       "service.registry.directory",
       m_settings.getString("config.service_discovery.dir")));
    return jvmOptions;
  }

  protected List<String> getSpringCloudJVMOptions() {
    List<String> jvmOptions = new ArrayList<>();
    Path configDir = m_env.getConfigDir();
    jvmOptions.add("-Dspring.cloud.bootstrap.location=" + configDir.toUri().toString());
    return jvmOptions;
  }

  protected String getOutputFileName() {
    // For example, base name search gives run-search.runjavaservice.json.
    return "run-" + m_baseServiceName + ".runjavaservice.json";
  }

  /**
   * Each call builds a fresh configuration and overwrites the file at the same destination, whose
   * path is returned.
   */
  public Path save() {
    RunJavaServiceConfiguration.Builder builder = buildConfiguration();

    RunJavaServiceConfiguration configuration = builder.build();

    final Path dest = m_env.getConfigDir().resolve(getOutputFileName());
    LOGGER.info("saving configuration to {}", dest);
    configuration.saveJson(dest);
    return dest;
  }

  public final RunJavaServiceConfiguration createConfiguration() {
    // Same assembly as save, but without writing; each call re-reads settings and checks the file
    // system again.
    return buildConfiguration().build();
  }

  private RunJavaServiceConfiguration.Builder buildConfiguration() {
    List<String> classPath = createClassPath();
    List<String> jvmOptions = createJvmOptions();
    List<String> libraryPath = getLibraryPath();

    Optional<String> mainClass = getMainClass();
    Optional<String> mainJar = getMainJarName();

    // Provider entries are appended after the class's own, so they come last in each list, and
    // null collections from a provider are skipped.
    for (IJavaServiceConfigurationProvider additionalProvider : m_additionalProviders) {
      addAllIfNotNull(classPath, additionalProvider.getClassPath());
      addAllIfNotNull(jvmOptions, additionalProvider.getJvmOptions());
      addAllIfNotNull(libraryPath, additionalProvider.getLibraryPath());
    }

    RunJavaServiceConfiguration.Builder builder
        = RunJavaServiceConfiguration.builder().withLibraryPath(libraryPath);

    if (mainJar.isPresent()) {
      Path binDir = m_env.getServiceDir().resolve("bin");
      // The jar name resolves under bin, so app.jar becomes serviceDir/bin/app.jar.
      builder.withJarPath(binDir.resolve(Paths.get(mainJar.get())).toString());
    }

    if (mainClass.isPresent()) {
      builder.withMainClass(mainClass.get());
    }

    // Empty class path or option lists are not set on the builder at all.
    if (!classPath.isEmpty()) {
      builder.withClassPath(classPath);
    }

    if (!jvmOptions.isEmpty()) {
      builder.withJvmOptions(jvmOptions);
    }

    // Only keys present as serveroptions.<key> are copied, and they are stored under the short
    // name. For example, if only serveroptions.ReleaseMemoryIntervalSeconds is set, the map has
    // one entry keyed ReleaseMemoryIntervalSeconds. Filtering first keeps null values out of
    // Collectors.toMap, which rejects them.
    Map<String, Object> settings = Arrays.asList(
        "ReleaseFreeMemoryFromHeap",
        "ReleaseMemoryIntervalSeconds",
        "SRMHeapTrailingMemoryAfterReleaseMB")
        .stream()
        .filter(
            key -> m_settings
                .get("serveroptions." + key) != null)
        .collect(Collectors.toMap(key -> key,
            key -> m_settings
                .get("serveroptions." + key)));

    builder.withSettings(settings);

    return builder;
  }

  private void addAllIfNotNull(final List<String> target, final Collection<String> source) {
    if (source != null) {
      target.addAll(source);
    }
  }

  protected List<String> createClassPath() {
    Path binDir = m_env.getServiceDir().resolve("bin");

    List<String> classPath = new ArrayList<>();

    for (String dependency : getDependencies()) {
      // A dependency missing from bin is skipped with a warning rather than failing, so the class
      // path can be shorter than getDependencies.
      if (Files.exists(binDir.resolve(dependency))) {
        LOGGER.debug("Adding dependency {} from bin directory.", dependency);

        classPath.add(binDir.resolve(dependency).toString());
      } else {
        LOGGER.warn("Unable to find dependency {}. Process may not be correctly configured.", dependency);
      }
    }

    return classPath;
  }

  protected List<String> createJvmOptions() {
    // Groups are appended in this fixed order, starting with the user vmopts and ending with the
    // telemetry and instrumentation providers.
    List<String> jvmOptions = new ArrayList<>();
    jvmOptions.addAll(getVmOpts());
    jvmOptions.addAll(getDebugArgs());
    jvmOptions.addAll(getJmxArgs());
    jvmOptions.addAll(getJavaTrustStoreOptions());
    jvmOptions.addAll(getCommonGlobalJVMOptions());
    jvmOptions.addAll(getExtraJVMOptions());
    jvmOptions.addAll(getSpringCloudJVMOptions());
    jvmOptions.addAll(getNewRelicJVMOptions());
    jvmOptions.addAll(m_otelConfigProvider.getJvmOptions());
    jvmOptions.addAll(m_instrumentationConfigProvider.getJvmOptions());

    return jvmOptions;
  }

  private List<String> getJavaTrustStoreOptions() {
    List<String> options = new ArrayList<>();

    String cacertsFile = m_settings.getString("java.cacerts.file");
    // An absent key yields no trust store option, only a warning. A relative path is made absolute
    // against the process working directory.
    if (cacertsFile == null) {
      LOGGER.warn("WARNING: config key " + "java.cacerts.file" + " not found." +
          " This property is expected to be set for" +
          "every java service.");
      return Collections.emptyList();
    }

    options.add("-Djavax.net.ssl.trustStore=" +
        Paths.get(cacertsFile).toAbsolutePath().toString());

    return options;
  }

  private List<String> getVmOpts() {
    List<String> options = new ArrayList<>();
    String vmopts = m_settings.getString(m_baseServiceName + ".vmopts");
    if (vmopts != null) {
      // The value is split on single spaces with empty pieces dropped, so "-Xmx2g  -XX:+UseG1GC"
      // gives two options; a quoted value containing spaces is not kept together.
      Iterable<String> iterable = Splitter.on(' ').omitEmptyStrings().split(vmopts);
      for (String option : iterable) {
        options.add(option);
      }
    }
    // disable log4j2 message lookups
    options.add("-Dlog4j2.formatMsgNoLookups=true");
    return options;
  }

  private List<String> getDebugArgs() {
    if (!m_settings.getBoolean(m_baseServiceName + ".debug.enable")) {
      return Collections.emptyList();
    }
    List<String> options = new ArrayList<>();
    // Suspend y makes the JVM wait for a debugger to attach before running main.
    String debugSuspend = m_settings.getBoolean(m_baseServiceName + ".debug.suspend") ? "y" : "n";

    try {
      // A missing debug port drops both debug options with only a warning, so the service still
      // starts, just without a debugger port.
      long port = m_portConfig.getPortForServiceInstance(m_baseServiceName, "debug", m_instanceId);

      options.add("-Xdebug");
      options.add("-Xrunjdwp:transport=dt_socket,address=*:" + port + ",server=y,suspend=" + debugSuspend);
    } catch (PortConfigurationMissingException ce) {
      LOGGER.warn("Debug enabled but no debug port set '" + m_baseServiceName + ".debug.port': " + ce.getMessage());
    }
    return options;
  }

  private List<String> getJmxArgs() {
    if (!m_settings.getBoolean("service.jmx_enabled")) {
      return Collections.emptyList();
    }
    List<String> options = new ArrayList<>();

    String hostname;
    NetworkAddressProvider networkAddressProvider = new NetworkAddressProvider();
    // Any exception while obtaining the FQDN falls back to the local machine address.
    try {
      hostname = networkAddressProvider.getLocalHostFQDN().get();
    } catch (Exception e) {
      LOGGER.warn("Error while getting LocalHostFQDN, falling back to LocalMachineAddress.", e);
      hostname = networkAddressProvider.getLocalMachineAddress();
    }

    // The RMI hostname is added before the port checks, so it stays in the list even when the JMX
    // port is missing and the method returns early.
    options.add("-Djava.rmi.server.hostname=" + hostname);

    try {
      long jmxPort = m_portConfig.getPortForServiceInstance(m_baseServiceName, "jmx", m_instanceId);

      options.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);

    } catch (PortConfigurationMissingException ce) {
      LOGGER.warn("JMX enabled but no JMX port set. Disabling JMX: " + ce.getMessage());
      // This early return skips the RMI port and every authentication and SSL option.
      return options;
    }

    try {
      long jmxRmiPort = m_portConfig.getPortForServiceInstance(m_baseServiceName, "jmx.rmi", m_instanceId);

      options.add("-Dcom.sun.management.jmxremote.rmi.port=" + jmxRmiPort);
    } catch (PortConfigurationMissingException ce) {
      LOGGER.warn("JMX enabled but no JMX.RMI port set. Disabling JMX: " + ce.getMessage());
    }

    JmxSecurityHelper helper = new JmxSecurityHelper(m_settings);
    // Without JMX security, authentication and SSL are both turned off. With it, password and
    // access files are set, and the SSL options depend on a separate SSL flag.
    if (!helper.isJMXSecurityEnabled()) {
      options.add("-Dcom.sun.management.jmxremote.authenticate=false");
      options.add("-Dcom.sun.management.jmxremote.ssl=false");
    } else {
      options.add("-Dcom.sun.management.jmxremote.password.file=" + helper.getJmxPasswordFilePath());
      options.add("-Dcom.sun.management.jmxremote.access.file=" + helper.getJmxAccessFilePath());
      if (helper.isJMXSSLEnabled()) {
        options.add("-Dcom.sun.management.jmxremote.registry.ssl=true");
        options.add("-Dcom.sun.management.jmxremote.ssl.need.client.auth=" + m_settings.getString("jmx.ssl.require_client_auth"));
        options.add("-Djavax.net.ssl.keyStore=" + helper.getKeyStorePath());
        options.add("-Djavax.net.ssl.keyStorePassword=" + m_settings.getString("jmx.ssl.keystore.password"));
      } else {
        options.add("-Dcom.sun.management.jmxremote.ssl=false");
      }
    }
    return options;
  }
}
