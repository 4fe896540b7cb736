/*
 * Command-line operations for one managed service: each @Command method handles a status, restore,
 * ziplogs, initialize or backup request and writes its result to stdout. The status command, and a
 * backup that does not succeed, also report the outcome through the process exit code. The
 * constructor derives a TabServiceEnvironment and the bootstrap configuration from the given
 * environment; the app configuration builder is created inside a supplier, and the configuration
 * methods all share these. Local configuration is generated in a fixed order: choose or build the
 * workgroup settings, optionally write the New Relic file, deploy the bootstrap yaml, write the
 * ports file, then build and write workgroup.yml. Disable helpers poll the status until the
 * process reports a down state.
 */
package com.elverel.service.control;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.elverel.commandline.Command;
import com.elverel.service.IServiceImplementation;
import com.elverel.service.IServiceManager;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceProcessStatusConstants;
import com.elverel.service.SystemServiceManagerCommands;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.helpers.ConfigurationFactory;
import com.elverel.service.helpers.NewRelicConfigurationDeployer;
import com.elverel.service.helpers.SearchServerTrustStoreDeployer;
import com.elverel.service.helpers.SecretsProviderConfigurationDeployer;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tabadmin.backup.BackupResult;
import com.elverel.tabadmin.backup.ServiceInstanceBackupBuilder;
import com.elverel.tabadmin.backup.ServiceInstanceBackupEstimateMapper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;
import com.elverel.tabadmin.restore.RestoreCommandHandler;
import com.elverel.tabadmin.restore.RestoreRequirements;
import com.elverel.tabadmin.status.StatusServiceByConfiguration;
import com.elverel.tabadmin.util.CryptoWorkgroupFile;
import com.elverel.tabadmin.util.MemoizingSupplier;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;
import com.elverel.tabadmin.ziplogs.ServiceInstanceZipLogBuilder;

import java.io.IOException;
import java.nio.file.AccessMode;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseTableauServiceCommands extends SystemServiceManagerCommands {
  private static Logger s_logger = LoggerFactory.getLogger(BaseTableauServiceCommands.class);

  protected final TabServiceEnvironment m_tabServiceEnvironment;
  protected final MemoizingSupplier<AppConfigurationBuilder> m_appConfigurationBuilder;
  protected final MemoizingSupplier<IConfigurationSettings> m_bootstrapConfig;
  /**
   * Serializes the BackupResult that the backup command prints to stdout.
   */
  private ObjectMapper m_mapper;
  /**
   * Created by deployBoostrapYamlFile; once it is non-null, later calls on this instance skip the
   * bootstrap yaml deployment.
   */
  private SecretsProviderConfigurationDeployer m_secretsProviderConfigurationDeployer;

  public BaseTableauServiceCommands(ServiceEnvironment serviceEnvironment,
                                    IServiceImplementation serviceImplementation,
                                    Supplier<IServiceManager> serviceManagerSupplier) {
    // Uses a fresh ObjectMapper together with the caller's service manager supplier.
    this(serviceEnvironment, serviceImplementation, new ObjectMapper(), serviceManagerSupplier);
  }

  public BaseTableauServiceCommands(ServiceEnvironment serviceEnvironment,
                                    IServiceImplementation serviceImplementation) {
    // The service manager is created by the factory inside a supplier, so creation waits until the
    // supplier is first called.
    this(serviceEnvironment, serviceImplementation, new ObjectMapper(),
            new MemoizingSupplier<>(() -> ServiceManagerFactory.newInstance(serviceEnvironment)));
  }

  public BaseTableauServiceCommands(ServiceEnvironment serviceEnvironment,
                                    IServiceImplementation serviceImplementation,
                                    ObjectMapper mapper,
                                    Supplier<IServiceManager> serviceManagerSupplier) {
    super(serviceEnvironment, serviceImplementation, serviceManagerSupplier);
    this.m_mapper = mapper;
    m_tabServiceEnvironment = TabServiceEnvironment.newEnvironment(serviceEnvironment);
    ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance(m_tabServiceEnvironment);
    m_bootstrapConfig = configurationFactory.getBootstrapConfiguration();
    // Construction of the builder happens inside the supplier, not here.
    m_appConfigurationBuilder = new MemoizingSupplier<>(() -> new AppConfigurationBuilder(serviceEnvironment));
  }

  @Command(description = "Queries the status of a service.")
  public void status(String... args) {
    ServiceInstanceStatus status;
    try {
      s_logger.debug("Querying status for {}", m_serviceEnvironment.getUniqueName());
      status = queryStatus();
      s_logger.debug("Received status from {}: {}", m_serviceEnvironment.getUniqueName(), status.getProcessStatus().toString());

      if (status.isSetDetails()) {
        s_logger.debug("Detail was set on status with code {} and message {}", status.getDetails().getCode(), status.getDetails().getMessage());
      }
    } catch (Exception e) {
      // On any failure the result becomes STATUS_UNAVAILABLE carrying the exception message, so a
      // JSON status is still printed.
      status = ServiceInstanceStatusBuilder.newInstance()
              .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
              .withDetailMessage(e.getMessage())
              .build();
      s_logger.warn(String.format("Query status operation failed. Last error code: %s. Message: %s",
              Native.getLastError(), e.getMessage()));
    }

    String response = ServiceInstanceStatusBuilder.toJson(status);

    System.out.println(response);

    // The exit code is the numeric value of the process status, so a caller can read the status
    // without parsing the JSON. System.exit means nothing runs after this call.
    System.exit(status.getProcessStatus().getValue());
  }

   /**
    * Overridable hook; the default asks StatusServiceByConfiguration for this environment's
    * status.
    */
   protected ServiceInstanceStatus queryStatus() {
    return StatusServiceByConfiguration.getServiceStatus(m_serviceEnvironment);
  }

  @Command(description = "Restore data from a backup. Takes begin, commit, or rollback as the 1st argument and path to backup as the 2nd argument."
          + "If determine-required is the 1st argument, then 2nd argument is the manifest file, and the 3rd argument is the output file to receive "
          + "the required file names.")
  public void restore(String... args) {
    s_logger.debug("Restore, args: {}", Arrays.toString(args));
    // args[0] is the action and args[1] a path. Null or single-element arrays are rejected before
    // any indexing.
    Preconditions.checkArgument(args != null && args.length >= 2, "This command requires 2 or 3 arguments.");

    Path inputPath = Paths.get(args[1]);
    try {
      // checkAccess throws an IOException when the path is missing or unreadable; this becomes an
      // IllegalArgumentException. For determine-required, this path is the manifest.
      FileSystems.getDefault().provider().checkAccess(inputPath, AccessMode.READ);
    } catch (IOException e) {
      throw new IllegalArgumentException("The 2nd argument must be a file that exists: " + inputPath, e);
    }

    RestoreCommandHandler handler = getRestoreCommandHandler();
    switch (args[0]) {
      case "begin":
        handler.begin(inputPath);
        break;
      case "commit":
        handler.commit(inputPath);
        break;
      case "rollback":
        handler.rollback(inputPath);
        break;
      case "determine-required":
        // The whole args array is passed so that determineRequired can read the output path from
        // args[2].
        determineRequired(handler, inputPath, args);
        break;
      default:
        throw new IllegalArgumentException("Unknown argument " + args[0]);
    }
    s_logger.debug("Done with restore, args: {}", Arrays.toString(args));
  }

  void determineRequired(RestoreCommandHandler handler, Path manifestPath, String... args) {
    // Exactly three arguments, e.g. ["determine-required", "manifest.json", "required.txt"].
    Preconditions.checkArgument(args.length == 3, "This command requires 3 arguments.");

    Path outputPath = Paths.get(args[2]);
    // Files.isWritable returns false for a path that does not exist, so the output file must
    // already exist.
    Preconditions.checkArgument(Files.isWritable(outputPath), "The 3rd argument must be a file that is writable");

    try {
      RestoreRequirements required = handler.determineRequired(manifestPath);
      required.write(outputPath, m_serviceEnvironment.getDataDir());
      s_logger.debug("Wrote {} manifest items to {}", required.getRequiredFiles().size(), outputPath);
    } catch (IOException ioe) {
      // The IOException is wrapped unchecked because this method declares no checked exceptions.
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Overridable factory hook that returns a new handler on each call.
   */
  protected RestoreCommandHandler getRestoreCommandHandler() {
    return new RestoreCommandHandler();
  }

  @Command(description = "Gathers log and config files from this service environment into a zip archive")
  public void ziplogs(String... args) throws IOException {
    ServiceInstanceZipLogBuilder builder = getZipLogBuilder();
    Path output = builder.build();
    // The archive path is printed before the error check, so it reaches stdout even when the
    // command then fails.
    System.out.println(output);
    if (builder.hasErrors()) {
      throw new RuntimeException();
    }
  }

  @Command(description = "initialize service after service is installed.")
  public void initialize(String... args) throws IOException {
    // default does nothing
  }

  protected ServiceInstanceZipLogBuilder getZipLogBuilder() {
    return new ServiceInstanceZipLogBuilder(m_serviceEnvironment);
  }

  @Command(description = "Backup service data to a temporary directory")
  public void backup(String... args) throws IOException {
    s_logger.info("Backup called with args {}", Arrays.toString(args));
    // This command accepts various "estimate" switches to give an estimate of the size of the backup files,
    // or simply generates a backup.
    ServiceInstanceBackupBuilder bb = getBackupBuilder();
    // A null or empty argument array means a full backup rather than an estimate.
    if (args == null || args.length == 0) {
      BackupResult result = bb.build();
      //Serialize BackupResult to json to pass back to control app on stdout
      System.out.println(m_mapper.writeValueAsString(result));
      BackupResult.Status statusCode = result.getStatus();
      // A non-success status exits with its enum ordinal, so the exit codes depend on the
      // declaration order of BackupResult.Status. SUCCESS returns normally.
      if (statusCode != BackupResult.Status.SUCCESS) {
        // Allow sub-classes that override this command to register special failure modes
        System.exit(statusCode.ordinal());
      }
    } else if (args.length == 1 && args[0].equals("estimate")) {
      // Just estimate the size of the backup and print it.
      long estimateInBytes = bb.estimateBackupSize();
      String serializedEstimate = ServiceInstanceBackupEstimateMapper.serializeToString(estimateInBytes);
      System.out.println(serializedEstimate);
    } else if (args.length == 3 && args[0].equals("estimate") && args[1].equals("--file")) {
      // Estimate the size and write the estimate to a file with the given name.
      long estimateInBytes = bb.estimateBackupSize();
      String outFilePathString = args[2];
      Path outFilePath = Paths.get(outFilePathString);
      byte[] serializedEstimate = ServiceInstanceBackupEstimateMapper.serialize(estimateInBytes);
      // Files.write with no options creates the file or truncates an existing one.
      Files.write(outFilePath, serializedEstimate);
    } else {
      // Any other combination is rejected, e.g. ["estimate", "--file"] without a path, with the
      // arguments in the message.
      throw new IllegalArgumentException(Arrays.toString(args));
    }

  }

  @VisibleForTesting
  public ServiceInstanceBackupBuilder getBackupBuilder() {
    return new ServiceInstanceBackupBuilder(m_serviceEnvironment);
  }

  /**
   * Generates the local configuration files of this service: the New Relic configuration if enabled,
   * the bootstrap yaml file, the ports file and workgroup.yml.
   *
   * @return The set of configuration settings written to workgroup.yml
   * @throws Exception if there was an error
   */
  @VisibleForTesting
  public IConfigurationSettings generateLocalConfigs(Optional<IConfigurationSettings> prevConfig, ControlAppPortsHelper portsHelper) throws Exception {
    // Use the previous configuration if given, otherwise build it
    IConfigurationSettings config = prevConfig.isPresent() ? prevConfig.get() : buildWorkgroupConfig();

    // only write the New Relic configuration file if it is needed
    if (NewRelicConfigurationDeployer.isNewRelicEnabled(config, m_serviceEnvironment)) {
      buildAndWriteNewRelicConfig(config);
    }

    // Runs before the ports file and workgroup.yml are written. After the first deployment on this
    // instance it does nothing.
    deployBoostrapYamlFile();

    // The ports file is derived from the chosen config, which may be the caller's prevConfig, plus
    // the bootstrap config.
    portsHelper.writePortsFile(config, m_bootstrapConfig.get());

    // The result is freshly built and written, not the prevConfig that was passed in.
    return buildAndWriteWorkgroupConfig();
  }



  /**
   * Builds the configurations with the AppConfigurationBuilder. Note: Extracted as code block to allow override
   * in test.
   *
   * @return The set of configuration settings just generated
   * @throws Exception if there was an error
   */
  @VisibleForTesting
  public IConfigurationSettings buildWorkgroupConfig() throws Exception {
    // The builder instance is reused, but each call rebuilds the configurations from the bootstrap
    // config.
    return m_appConfigurationBuilder.get().buildConfigurations(m_bootstrapConfig.get());
  }

  protected void deployBoostrapYamlFile() throws Exception {
    if(m_secretsProviderConfigurationDeployer == null) {
      // This builds the workgroup config again, so generateLocalConfigs with an empty prevConfig
      // builds it twice on the first call. The field is assigned before deploy() runs, so a later
      // call skips deployment even if this deploy threw.
      m_secretsProviderConfigurationDeployer = new SecretsProviderConfigurationDeployer(m_bootstrapConfig.get(), buildWorkgroupConfig(), m_serviceEnvironment);
      m_secretsProviderConfigurationDeployer.deploy();
    }
  }

  protected IConfigurationSettings buildGeneratedConfigWithRemoteSecrets() throws Exception {
    // Builds the workgroup settings in memory, then adds the remote secrets to them.
    return addRemoteSecrets(buildWorkgroupConfig());
  }

  public IConfigurationSettings addRemoteSecrets(IConfigurationSettings configuration) throws Exception {
    // Runs the one-time bootstrap yaml deployment before the remote secrets are added.
    deployBoostrapYamlFile();
    return RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(configuration);
  }

  protected IConfigurationSettings getGeneratedConfigEfficient() throws Exception {
    try {
      // Any exception while loading workgroup.yml falls back to building the settings in memory,
      // and the fallback does not write the file.
      return readWorkgroupYml();
    } catch (Exception e) {
      return buildWorkgroupConfig(); // Otherwise build it.
    }
  }

  protected IConfigurationSettings readWorkgroupYml() throws Exception {
    // Loads workgroup.yml from the service's config directory.
    return CryptoWorkgroupFile.load(m_serviceEnvironment.getConfigDir().resolve("workgroup.yml"));
  }

  /**
   * This is the inner operation of generateLocalConfigs without the surrounding overhead. This builds workgroup.yml.
   *
   * @return The set of configuration settings just generated
   * @throws Exception if there was an error
   */
  @VisibleForTesting
  public IConfigurationSettings buildAndWriteWorkgroupConfig() throws Exception {
    // Unlike buildWorkgroupConfig, this also writes the generated configurations.
    return m_appConfigurationBuilder.get().buildAndWriteConfigurations(m_bootstrapConfig.get());
  }

  /**
   * Builds and writes the New Relic configuration file. Returns the configuration settings.
   *
   * @param config previously generated config values
   * @return the settings loaded back from the generated newrelic.yml file
   * @throws Exception
   */
  @VisibleForTesting
  public IConfigurationSettings buildAndWriteNewRelicConfig(IConfigurationSettings config) throws Exception {
    // A new deployer is created for each call, using the given config and the bootstrap config.
    return new NewRelicConfigurationDeployer(m_serviceEnvironment, config, m_bootstrapConfig.get()).
            buildAndWriteConfiguration();
  }

  /**
   * Deploys the search server trust store if SolrSSL is enabled
   *
   * @param config previously generated config values
   * @throws Exception
   */
  @VisibleForTesting
  public void writeSearchServerTrustStore(IConfigurationSettings config) throws Exception {
    // Deployment is gated only on the features.SolrSSL flag in the given config.
    if(config.getBoolean("features.SolrSSL")){
      new SearchServerTrustStoreDeployer(m_serviceEnvironment, config).deployTrustStore();
    }
  }

  /**
   * Disable and then enable the service. Waits for the service to disable before enabling it again.
   */
  protected void restartAndWaitForDisable() {
    disableAndWaitForDisable();
    // enable() is called only after disableAndWaitForDisable has returned.
    enable();
  }

  /**
   * Disables the service and waits for the corresponding process to stop
   */
  protected void disableAndWaitForDisable() {
    disable();
    // Polls queryStatus with up to 10 retries (11 queries). The delay doubles from 100 ms and is
    // capped at 3200 ms: 100, 200, 400, 800, 1600, then 3200 five times, about 19.1 s of waiting
    // in all.
    RetryPolicy<ServiceInstanceStatus> retryOptions =
            new RetryPolicy<ServiceInstanceStatus>()
                    .withMaxRetries(10)
                    .withBackoff(100, 3200, ChronoUnit.MILLIS)
                    .handleResultIf(status -> !ServiceProcessStatusConstants.DOWN_PROCESS_STATUSES.contains(status.getProcessStatus()));
    Failsafe.with(retryOptions).get(this::queryStatus);
  }

}
