package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * The service environment is the context in which a service is installed/run
 * on a given node.
 * 
 */
public class ServiceEnvironment implements IServiceEnvironment {
  /**
   * All fields are final and, through the builder's checks, never null.
   */
  private final ServiceIdentity m_identity;

  private final ServiceManifest m_serviceManifest;
  private final EnvironmentManifest m_environmentManifest;

  private final String m_configName;

  private final Path m_serviceDir;
  private final Path m_cacheDir;
  private final Path m_configDir;
  private final Path m_crashDumpDir;
  private final Path m_dataDir;
  private final Path m_logsDir;
  private final Path m_tempDir;

  /**
   * Private constructor.
   */
  private ServiceEnvironment(ServiceEnvironmentBuilder builder) {
    this.m_identity = builder.m_identity;

    this.m_serviceManifest = builder.m_serviceManifest;
    this.m_environmentManifest = builder.m_environmentManifest;

    this.m_serviceDir = builder.m_serviceDir;
    this.m_cacheDir = builder.m_cacheDir;
    this.m_configDir = builder.m_configDir;
    this.m_crashDumpDir = builder.m_crashDumpDir;
    this.m_dataDir = builder.m_dataDir;
    this.m_logsDir = builder.m_logsDir;
    this.m_tempDir = builder.m_tempDir;

    this.m_configName = builder.m_configName;
  }

  /**
   * Copy constructor, for environments that extend this one.
   */
  protected ServiceEnvironment(ServiceEnvironment other) {
    this.m_identity = other.m_identity;

    this.m_serviceManifest = other.m_serviceManifest;
    this.m_environmentManifest = other.m_environmentManifest;

    this.m_serviceDir = other.m_serviceDir;
    this.m_cacheDir = other.m_cacheDir;
    this.m_configDir = other.m_configDir;
    this.m_crashDumpDir = other.m_crashDumpDir;
    this.m_dataDir = other.m_dataDir;
    this.m_logsDir = other.m_logsDir;
    this.m_tempDir = other.m_tempDir;

    this.m_configName = other.m_configName;
  }

  /**
   * Builder factory method
   *
   * @return New builder for ServiceEnvironment type
   */
  public static ServiceEnvironmentBuilder builder() {
    return new ServiceEnvironmentBuilder();
  }

  /**
   * Gets the identity of this service.
   */
  public ServiceIdentity getIdentity() {
    return m_identity;
  }

  /**
   * Gets the base name of the service.
   */
  public String getBaseName() {
    return m_identity.getBaseName();
  }

  /**
   * Gets the name of the service.
   */
  public String getName() {
    return m_identity.getName();
  }

  /**
   * Gets the instance name of the service, {basename}_{instanceid}.
   */
  public String getInstanceName() {
    // Same value as getName() and getUniqueName().
    return getName();
  }

  /**
   * Gets the name that identifies the service to the service manager of the node.
   */
  public String getUniqueName() {
    return getName();
  }

  /**
   * Gets the display name of the service with its instance id, or the unique name if the manifest has none.
   */
  public String getUniqueDisplayName() {
    String displayName = m_serviceManifest.getDisplayName();
    // e.g. display name "Foo" with instance id 2 gives "Foo 2"; a null or empty display name gives
    // the unique name with no id appended.
    return Strings.isNullOrEmpty(displayName) ? getUniqueName() : displayName + " " + getInstanceId();
  }

  /**
   * Gets the instance id of this service.
   */
  public int getInstanceId() {
    return m_identity.getInstanceId();
  }

  /**
   * Gets the version of this service.
   */
  public String getVersion() {
    return m_identity.getVersion();
  }

  /**
   * Gets the manifest for this service.
   */
  public ServiceManifest getManifest() {
    return m_serviceManifest;
  }

  /**
   * Gets the environment manifest that this service lives in.
   */
  public EnvironmentManifest getEnvironmentManifest() {
    return m_environmentManifest;
  }

  /**
   * Gets the directory that the service is installed into
   * {services.d}/{servicename.instance.version}
   */
  public Path getServiceDir() {
    return m_serviceDir;
  }

  /**
   * Gets the cache directory just for this service.
   * {cache.d}/{servicename.instance}
   */
  public Path getCacheDir() {
    return m_cacheDir;
  }

  /**
   * Gets the config directory just for this service and version.
   *
   *   {config.d}/{servicename.instance.version}
   */
  public Path getConfigDir() {
    return m_configDir;
  }

  /**
   * Gets the crash dump directory just for this service.
   *
   *   {crashdump.d}/{servicename.instance}
   */
  public Path getCrashDumpDir() {
    return m_crashDumpDir;
  }

  /**
   * Gets the directory that the crash reporter writes dumps into.
   */
  public Path getCrashReporterDumpDir() {
    return getCrashDumpDir();
  }

  /**
   * Gets the data directory just for this service.
   *
   *   {data.d}/{servicename.instance}
   */
  public Path getDataDir() {
    return m_dataDir;
  }

  /**
   * Gets the log directory just for this service.
   *
   *   {logs.d}/{servicename.instance}
   */
  public Path getLogDir() {
    return m_logsDir;
  }

  /**
   * Gets the temp directory just for this service.
   *
   *   {temp.d}/{servicename.instance}
   */
  public Path getTempDir() {
    return m_tempDir;
  }

  /**
   * Gets the cluster-id for this service.
   */
  public String getClusterId() {
    return m_environmentManifest.getClusterId();
  }

  /**
   * Gets the node configuration name described by this service.
   */
  public String getConfigName() {
    return m_configName;
  }

  private static Path getServiceSpecificDirectory(String baseDirectory, ServiceIdentity serviceIdentity) {
    // Unversioned form, keyed by base name and instance id; cache, crash dump, data, logs and temp
    // use it, so they carry over when the version changes.
    return Paths.get(baseDirectory,
      ServiceIdentity.getDirectoryName(serviceIdentity.getBaseName(), serviceIdentity.getInstanceId()));
  }

  private static Path getVersionedServiceSpecificDirectory(String baseDirectory, ServiceIdentity serviceIdentity) {
    // Versioned form: in the modern layout only the config directory uses it, so each version gets
    // its own config directory.
    return Paths.get(baseDirectory,
      ServiceIdentity.getDirectoryName(serviceIdentity.getBaseName(), serviceIdentity.getInstanceId(), serviceIdentity.getVersion()));
  }

  /**
   * Create a ServiceEnvironment from a service directory.
   *
   * @param serviceDirectory Directory for service
   *
   * @return New service environment for current service
   */
  public static ServiceEnvironment newEnvironmentFromDirectory(Path serviceDirectory) {
    // A path with no file name, such as a root, fails at getFileName() below.
    Preconditions.checkNotNull(serviceDirectory);

    // The directory's own name is parsed as the identity; the environment manifest is read from
    // its parent directory, the service manifest from the service directory itself.
    ServiceIdentity serviceIdentity = ServiceIdentity.valueOf(serviceDirectory.getFileName().toString());
    EnvironmentManifest environmentManifest = EnvironmentManifest.loadJson(Services.getEnvironmentManifestPath(serviceDirectory.getParent()));
    ServiceManifest serviceManifest = ServiceManifest.loadJson(Services.getServiceManifestPath(serviceDirectory));

    // The environment manifest alone picks the layout, so every service under the same parent gets
    // the same one.
    if (environmentManifest.getRoots().getEnableLegacyPaths()) {
      return newEnvironmentWithLegacyLayout(environmentManifest, serviceIdentity, serviceDirectory, serviceManifest);
    } else {
      return newEnvironmentWithModernLayout(environmentManifest, serviceIdentity, serviceDirectory, serviceManifest);
    }
  }

  public static ServiceEnvironment newEnvironmentForCurrentService() {
    String executablePath = CrossPlatformUtils.getCurrentProcessPath();
    // The executable is expected two levels below the service directory, e.g.
    // {serviceDir}/{subdir}/{executable} gives {serviceDir}. A path with fewer parents makes
    // getParent return null and the next call throw.
    Path serviceDirectory = Paths.get(executablePath).getParent().getParent();
    return ServiceEnvironment.newEnvironmentFromDirectory(serviceDirectory);
  }

  /**
   * Return a string representation of the service environment data
   */
  @Override
  public String toString() {

    // Same versioned directory name as the config directory's last element.
    return ServiceIdentity.getDirectoryName(
            this.getBaseName(),
            this.getIdentity().getInstanceId(),
            this.getIdentity().getVersion());
  }

  private static ServiceEnvironment newEnvironmentWithModernLayout(EnvironmentManifest environmentManifest, ServiceIdentity serviceIdentity, Path serviceDirectory, ServiceManifest serviceManifest) {
    // Each directory comes from its own root in the environment manifest.
    return ServiceEnvironment.builder()
        .withIdentity(serviceIdentity)
        .withServiceManifest(serviceManifest)
        .withEnvironmentManifest(environmentManifest)
        .withServiceDir(serviceDirectory)
        .withConfigName(environmentManifest.getConfigName())
        .withCacheDir(getServiceSpecificDirectory(environmentManifest.getRoots().getCache(), serviceIdentity))
        .withCrashDumpDir(getServiceSpecificDirectory(environmentManifest.getRoots().getCrashDump(), serviceIdentity))
        .withDataDir(getServiceSpecificDirectory(environmentManifest.getRoots().getData(), serviceIdentity))
        .withConfigDir(getVersionedServiceSpecificDirectory(environmentManifest.getRoots().getConfiguration(), serviceIdentity))
        .withLogsDir(getServiceSpecificDirectory(environmentManifest.getRoots().getLog(), serviceIdentity))
        .withTempDir(getServiceSpecificDirectory(environmentManifest.getRoots().getTemp(), serviceIdentity))
        .build();
  }

  private static ServiceEnvironment newEnvironmentWithLegacyLayout(EnvironmentManifest environmentManifest, ServiceIdentity serviceIdentity, Path serviceDirectory, ServiceManifest serviceManifest) {
    // Every legacy path hangs off the data root; the other roots in the manifest are not used
    // here.
    Path rootDataDir = Paths.get(environmentManifest.getRoots().getData());

    Path legacyServiceDataDir = getLegacyDataDirForService(serviceIdentity, rootDataDir);
    Path legacyServiceLogDir = getLegacyLogDirForService(serviceIdentity, rootDataDir);
    // One temp directory shared by all services; the cache directory points at it too.
    Path legacyTempDir = rootDataDir.resolve("temp");
    // Config keeps the versioned naming, under {data}/config.
    Path configDir = getVersionedServiceSpecificDirectory(rootDataDir.resolve("config").toString(), serviceIdentity);

    return ServiceEnvironment.builder()
        .withIdentity(serviceIdentity)
        .withServiceManifest(serviceManifest)
        .withEnvironmentManifest(environmentManifest)
        .withServiceDir(serviceDirectory)
        .withConfigName(environmentManifest.getConfigName())
        // Not available in legacy layouts
        .withCacheDir(legacyTempDir)
        .withCrashDumpDir(legacyServiceLogDir)

        // Separated directory suffixed by service name and instance number
        .withDataDir(legacyServiceDataDir)
        // Versioned service-specific directories live in one location
        .withConfigDir(configDir)
        // Logs are organized as a directory per service.
        .withLogsDir(legacyServiceLogDir)
        // Temp is flat.
        .withTempDir(legacyTempDir).build();
  }

  /**
   * Gateway data and logs live under "httpd" rather than its base name.
   */
  private static final Map<String, String> LEGACY_DATA_DIR_NAMING_EXCEPTIONS = ImmutableMap.of(
      "gateway", "httpd"
  );
  /**
   * These services get no instance-number subdirectory, so all instances of one share a single
   * data directory.
   */
  private static final List<String> LEGACY_DATA_DIR_NON_INSTANCED_SERVICES = ImmutableList.of(
    "gateway",
    "cacheserver", "dataengine", "pgsql"
  );
  private static final Map<String, String> LEGACY_LOG_DIR_NAMING_EXCEPTIONS = ImmutableMap.of(
      "gateway", "httpd"
  );

  /**
   * With data root D: vizportal instance 1 gives D/vizportal/1, gateway gives D/httpd, pgsql gives
   * D/pgsql.
   */
  static Path getLegacyDataDirForService(final ServiceIdentity serviceIdentity, final Path dataDirRoot) {
    String serviceBaseName = serviceIdentity.getBaseName();
    Path legacyDataDir;
    if (LEGACY_DATA_DIR_NAMING_EXCEPTIONS.containsKey(serviceBaseName)) {
      legacyDataDir = dataDirRoot.resolve(LEGACY_DATA_DIR_NAMING_EXCEPTIONS.get(serviceBaseName));
    } else {
      legacyDataDir = dataDirRoot.resolve(serviceBaseName);
    }

    if (!LEGACY_DATA_DIR_NON_INSTANCED_SERVICES.contains(serviceBaseName)) {
      legacyDataDir = legacyDataDir.resolve(Integer.toString(serviceIdentity.getInstanceId()));
    }

    return legacyDataDir;
  }

  /**
   * Never adds the instance number: vizportal gives D/logs/vizportal for every instance and
   * gateway gives D/logs/httpd. In the legacy layout the crash dump directory is this same path.
   */
  static Path getLegacyLogDirForService(final ServiceIdentity serviceIdentity, final Path dataDirRoot) {
    String serviceBaseName = serviceIdentity.getBaseName();
    Path legacyLogDir;
    // All logs go into a logs directory.
    if (LEGACY_LOG_DIR_NAMING_EXCEPTIONS.containsKey(serviceBaseName)) {
      legacyLogDir = dataDirRoot.resolve("logs").resolve(LEGACY_LOG_DIR_NAMING_EXCEPTIONS.get(serviceBaseName));
    } else {
      legacyLogDir = dataDirRoot.resolve("logs").resolve(serviceBaseName);
    }

    return legacyLogDir;
  }

  public static class ServiceEnvironmentBuilder {

    private ServiceIdentity m_identity;
    private ServiceManifest m_serviceManifest;
    private EnvironmentManifest m_environmentManifest;
    private Path m_serviceDir;
    private Path m_cacheDir;
    private Path m_configDir;
    private Path m_crashDumpDir;
    private Path m_dataDir;
    private Path m_logsDir;
    private Path m_tempDir;
    private String m_configName;

    public ServiceEnvironmentBuilder withIdentity(ServiceIdentity identity) {
      this.m_identity = identity;
      return this;
    }

    public ServiceEnvironmentBuilder withServiceManifest(ServiceManifest serviceManifest) {
      this.m_serviceManifest = serviceManifest;
      return this;
    }

    public ServiceEnvironmentBuilder withEnvironmentManifest(EnvironmentManifest environmentManifest) {
      this.m_environmentManifest = environmentManifest;
      return this;
    }

    public ServiceEnvironmentBuilder withServiceDir(Path serviceDir) {
      this.m_serviceDir = serviceDir;
      return this;
    }

    public ServiceEnvironmentBuilder withCacheDir(Path cacheDir) {
      this.m_cacheDir = cacheDir;
      return this;
    }

    public ServiceEnvironmentBuilder withConfigDir(Path configDir) {
      this.m_configDir = configDir;
      return this;
    }

    public ServiceEnvironmentBuilder withCrashDumpDir(Path crashDumpDir) {
      this.m_crashDumpDir = crashDumpDir;
      return this;
    }

    public ServiceEnvironmentBuilder withDataDir(Path dataDir) {
      this.m_dataDir = dataDir;
      return this;
    }

    public ServiceEnvironmentBuilder withLogsDir(Path logsDir) {
      this.m_logsDir = logsDir;
      return this;
    }

    public ServiceEnvironmentBuilder withTempDir(Path tempDir) {
      this.m_tempDir = tempDir;
      return this;
    }

    public ServiceEnvironmentBuilder withConfigName(String configName) {
      this.m_configName = configName;
      return this;
    }

    /**
     * Every field must be set; a missing one throws NullPointerException here rather than
     * surfacing later through a getter.
     */
    public ServiceEnvironment build() {
      Preconditions.checkNotNull(this.m_identity);

      Preconditions.checkNotNull(this.m_serviceManifest);
      Preconditions.checkNotNull(this.m_environmentManifest);

      Preconditions.checkNotNull(this.m_serviceDir);
      Preconditions.checkNotNull(this.m_cacheDir);
      Preconditions.checkNotNull(this.m_configDir);
      Preconditions.checkNotNull(this.m_crashDumpDir);
      Preconditions.checkNotNull(this.m_dataDir);
      Preconditions.checkNotNull(this.m_logsDir);
      Preconditions.checkNotNull(this.m_tempDir);

      Preconditions.checkNotNull(this.m_configName);

      // Runs after the null checks, so m_identity is present; identity parts are checked only
      // here, not in withIdentity.
      ServiceIdentity.validateVersion(this.m_identity.getVersion());
      ServiceIdentity.validateInstanceId(this.m_identity.getInstanceId());
      ServiceIdentity.validateBaseName(this.m_identity.getBaseName());

      return new ServiceEnvironment(this);
    }
  }
}
