/*
 * Provides the abstract base for a service's control app, turning command-line arguments into
 * install, configure, enable, disable, restart and uninstall commands run against one service
 * environment. The static entry point infers the environment, picks a logging setup and passes the
 * arguments to a SwitchCommand built from the inner Commands object, whose methods call back into
 * the outer instance's hooks and shared fields. Install and configure share one file-generation
 * path: load workgroup settings into m_configSettings, write ports and registration data, rebuild
 * and write settings, generate files that need remote secrets, then subclass files, then validate.
 * Permission grants and directory lock-down follow generation, and both commands can end the
 * process with System.exit using the result's error code. Subclasses supply isJavaService and
 * generateExtendedConfigurationFiles and may override the protected boolean switches that gate
 * single files.
 */
package com.elverel.service.control;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;
import com.elverel.commandline.Command;
import com.elverel.commandline.SwitchCommand;
import com.elverel.flexnet.FlexNetInstallerFactory;
import com.elverel.security.PermissionsAdministratorFactory;
import com.elverel.security.RunAsUserProviderFactory;
import com.elverel.service.ICommandsHook;
import com.elverel.service.IServiceImplementation;
import com.elverel.service.IServiceManager;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.StartupHelpers;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.helpers.ConfigurationFactory;
import com.elverel.service.helpers.JavaTrustStoreDeployer;
import com.elverel.service.helpers.JmxConfigurationDeployer;
import com.elverel.service.helpers.MessageBusConfigurationDeployer;
import com.elverel.service.helpers.NewRelicConfigurationDeployer;
import com.elverel.service.helpers.ZooKeeperKeystoreAndTruststoreDeployer;
import com.elverel.service.thrift.exceptions.ClientDisconnectedException;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.AppFirewallManager;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.configuration.assetkeys.AssetKeysFileHelper;
import com.elverel.tabadmin.configuration.discovery.ControlAppRegistrationHelper;
import com.elverel.tabadmin.configuration.ports.ControlAppPortsHelper;
import com.elverel.tabadmin.configuration.ports.PortSelector;
import com.elverel.tabadmin.configuration.ports.PortUtils;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;
import com.elverel.tabadmin.security.PermissionsException;
import com.elverel.tabadmin.util.CryptoWorkgroupFile;
import com.elverel.tabadmin.util.MemoizingSupplier;
import com.elverel.tabadmin.util.RemoteConfigSecretsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

/**
 * Top level interface to the plugin
 */
public abstract class ControlServiceApp implements IServiceImplementation,
        ICommandsHook {
    /**
     * Static yet assigned in every constructor from getClass(), so it logs under the class of the
     * most recently built instance; the entry point logs through it only after the factory has
     * built the app.
     */
    protected static Logger s_logger;

    protected final ServiceEnvironment m_serviceEnvironment;
    protected final TabServiceEnvironment m_tabServiceEnvironment;
    protected final ConfigurationFactory m_configurationFactory;
    protected final boolean m_exitOnConfigurationCompleted;

    /**
     * Starts as UNKNOWN; configure resets it to UNKNOWN and then sets SUCCESS, a
     * ConfigurationException's own code, or FAILED, and getConfigurationResult exposes whatever
     * was last set.
     */
    protected ServiceEnvironmentConfigurationResult m_configurationResult = ServiceEnvironmentConfigurationResult.UNKNOWN;
    /**
     * Shared, mutable settings that install, enable, uninstall, configure and
     * generateConfigurationFiles each replace; getCommonPortSelectors and isFlexnetNeeded check it
     * is non-null, so they only work after one of those commands has loaded it.
     */
    protected IConfigurationSettings m_configSettings;
    /**
     * Wrapped in a MemoizingSupplier so the service manager is created on the first get and then
     * reused by isServiceRunning and by the Commands base class, which receives this same
     * supplier.
     */
    private Supplier<IServiceManager> m_serviceManagerSupplier;

    /**
     * Defaults to false, which makes isFlexnetNeeded return false before any platform or settings
     * check is made.
     */
    protected boolean m_isLicensed = false;

    /**
     * When false, grantRunAsUserPermissionsForServiceEnvironment, secureServiceDirectory and
     * applyCustomPermissions each log at debug level and return without changing anything.
     */
    private final boolean m_applyPermissions;

    /**
     * Both flags default to true: permissions are applied and configure ends the process with its
     * result code.
     */
    public ControlServiceApp(final ServiceEnvironment environment) {
        this(environment, true, true);
    }

    /**
     * Applies permissions but lets the caller decide whether configure calls System.exit at the
     * end.
     */
    public ControlServiceApp(final ServiceEnvironment environment, boolean exitOnConfigurationCompleted) {
        this(environment, true, exitOnConfigurationCompleted);
    }

    public ControlServiceApp(
            final ServiceEnvironment environment,
            boolean applyPermissions,
            boolean exitOnConfigurationCompleted) {
        // The null check comes first because every other field is derived from the environment; a
        // null argument fails here with the given message.
        m_serviceEnvironment = Preconditions.checkNotNull(environment, "environment must not be null");
        m_tabServiceEnvironment = TabServiceEnvironment.newEnvironment(
                m_serviceEnvironment);
        m_configurationFactory = ConfigurationFactory.getInstance(m_tabServiceEnvironment);
        m_exitOnConfigurationCompleted = exitOnConfigurationCompleted;
        m_applyPermissions = applyPermissions;
        s_logger = LoggerFactory.getLogger(getClass());

        // The lambda only runs on the first get, so building the app never contacts the service
        // manager until a command needs it.
        m_serviceManagerSupplier = new MemoizingSupplier<IServiceManager>(() -> ServiceManagerFactory.newInstance(environment));
    }

    /**
     * Entry point for all commands; any exception, including argument validation failures from
     * execute, is handed to StartupHelpers.handleStartupException instead of propagating.
     */
    public static void executeCommandWithApp(ControlServiceAppFactory controlServiceAppFactory,
            String... args) {
        try {
            // Set before any other work so JNA does not load native libraries from the system path.
            System.setProperty("jna.nosys", "true");

            // The environment is inferred before the logging choice because
            // setLog4j2ConfigurationForControlApp needs it.
            ServiceEnvironment environment = StartupHelpers.inferTabServiceEnvironment();

            // Only set the log4j2 configuration for control app related commands.
            // Do not want to affect running the main service.
            boolean isControlAppLike = (args.length > 0
                    && !args[args.length - 1].equalsIgnoreCase("run"));
            if (isControlAppLike) {
                StartupHelpers.setLog4j2ConfigurationForControlApp(environment);
            }

            // The app constructor sets s_logger, which the two logging lines below depend on.
            ControlServiceApp app = controlServiceAppFactory.newInstance(environment);

            s_logger.info("Executing command with args [{}]", Arrays.toString(args));
            s_logger.info("Service directory is " + environment.getServiceDir());

            app.execute(args);
        } catch (Exception e) {
            StartupHelpers.handleStartupException(s_logger, e);
        }
    }

    /**
     * The SwitchCommand is named by the instance name and described by the manifest description,
     * and dispatches the arguments to the annotated methods of the object returned by
     * executingCommandClassHook; its returned text is logged at info level.
     */
    public void execute(String... args) throws ArgumentValidationException {
        SwitchCommand sc = SwitchCommand.fromCommandObject(
                m_serviceEnvironment.getInstanceName(),
                m_serviceEnvironment.getManifest().getDescription(),
                executingCommandClassHook());
        s_logger.info(sc.execute(args));
    }

    /**
     * When false, generateConfigurationFiles neither writes the ports file nor merges its ports
     * into the settings.
     */
    protected boolean shouldWritePortsFile() {
        return true;
    }

    /**
     * When false, no registration file is written during install or configure.
     */
    protected boolean shouldWriteRegistrationFile() {
        return true;
    }

    /**
     * Asset keys are written only when this returns true and isAssetKeysFileNeeded agrees; in
     * every other case an existing asset keys file is deleted.
     */
    protected boolean consumesAssetKeys() {
        return false;
    }

    /**
     * When true, the search server trust store is written from the settings that carry remote
     * secrets.
     */
    protected boolean shouldWriteSearchServerTrustStore() {
        return false;
    }

    /**
     * Comes from the service manifest; message bus files are deployed only if this and the
     * features.MessageBusEnabled setting are both true.
     */
    protected boolean deployMessageBusConfigurations() {
        return m_serviceEnvironment.getManifest().getDeployMessageBusConfigurations();
    }

    /**
     * When false, configure returns early if the service is running, before any file is generated
     * and before the exit step.
     */
    protected boolean doesSupportConfigureWhileRunning() {
        return true;
    }

    // These abstract methods are what need to be implemented by derived classes.
    protected abstract boolean isJavaService();

    /***
     * Generates the service specific configuration files.
     * Note this doesn't need to change permissions. That gets done on their behalf.
     */
    protected abstract void generateExtendedConfigurationFiles(boolean fromInstall) throws Exception;

    /**
     * Runs last in generateConfigurationFiles; a ConfigurationException thrown here keeps its own
     * error code in install and configure.
     */
    protected void validateConfigurationFiles() throws ConfigurationException {
    }

    /**
     * First step inside install's try block, before the workgroup settings are built, so a failure
     * here ends install with a failure code.
     */
    protected void preInstall() throws Exception {
    }

    /**
     * Runs after permissions are granted and the directory is secured, as the final step before
     * install counts as successful.
     */
    protected void installConfiguredCallback() throws Exception {
    }

    /**
     * Default is a single "primary" selector; install passes this list to selectPorts.
     */
    protected List<PortSelector> getRequiredPorts() {
        return ImmutableList.of(PortSelector.builder("primary").build());
    }

    /**
     * Needs m_configSettings loaded, otherwise checkNotNull throws. Example: base name "foo" with
     * foo.debug.enable true yields primary, debug, then the JMX selectors; with that key and
     * service.port_remapping.enabled both false it yields primary and the JMX selectors only.
     */
    protected List<PortSelector> getCommonPortSelectors() {
        final ImmutableList.Builder<PortSelector> listBuilder = ImmutableList.builder();
        listBuilder.add(PortSelector.builder("primary").build());

        Preconditions.checkNotNull(m_configSettings);
        final String debugPropertyName = String.format("%s.debug.enable", m_serviceEnvironment.getBaseName());
        if ((m_configSettings.getBoolean(debugPropertyName))
                || m_configSettings.getBoolean("service.port_remapping.enabled")) {
            listBuilder.add(PortSelector.builder("debug").build());
        }

        listBuilder.addAll(PortUtils.getJmxPortSelectors(m_configSettings));

        return listBuilder.build();
    }

    /**
     * Checks run in order licensed, platform, then settings, so the null check on m_configSettings
     * is reached only for a licensed app off Linux. Example: licensed on Windows with saas.enabled
     * false returns true; the same with saas.enabled true returns false.
     */
    @VisibleForTesting
    boolean isFlexnetNeeded() {
        if (!m_isLicensed) {
            return false;
        }

        // FlexNet is not used on Linux.
        if (Platform.isLinux()) {
            return false;
        }

        // Tableau Online does not need FlexNet.
        Preconditions.checkNotNull(m_configSettings);
        if (m_configSettings.getBoolean("saas.enabled")) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the local service account from the current settings and installs for that account;
     * called from install right after the settings are built.
     */
    private void installFlexNetIfNeeded() {
        if (isFlexnetNeeded()) {
            final String runAsUser = RunAsUserProviderFactory.newInstance(m_configSettings)
                    .getLocalServiceAccountName();
            FlexNetInstallerFactory.getFlexNetInstaller(m_serviceEnvironment).install(runAsUser);
        }
    }

    /**
     * Counterpart of installFlexNetIfNeeded that starts instead of installing, called by enable
     * once the generated settings are loaded.
     */
    @VisibleForTesting
    void startFlexNetIfNeeded() {
        if (isFlexnetNeeded()) {
            final String runAsUser = RunAsUserProviderFactory.newInstance(m_configSettings)
                    .getLocalServiceAccountName();
            FlexNetInstallerFactory.getFlexNetInstaller(m_serviceEnvironment).start(runAsUser);
        }
    }

    /**
     * Overridable factory; install and configure each create a fresh helper per run.
     */
    protected ControlAppRegistrationHelper createRegistrationHelper() {
        return new ControlAppRegistrationHelper(m_tabServiceEnvironment);
    }

    public ServiceEnvironmentConfigurationResult getConfigurationResult() {
        return m_configurationResult;
    }

    /**
     * Reads workgroup.yml from the config directory through CryptoWorkgroupFile; an IOException is
     * rethrown unchecked so callers need no throws clause.
     */
    @VisibleForTesting
    public IConfigurationSettings loadWorkgroupConfig() {
        try {
            final Path workgroupFilePath = m_serviceEnvironment.getConfigDir()
                    .resolve("workgroup.yml");
            return CryptoWorkgroupFile.load(workgroupFilePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the plain workgroup settings first and then layers remote secrets onto them.
     */
    public IConfigurationSettings loadWorkgroupConfigWithRemoteSecrets() {
        IConfigurationSettings workgroupConfig = loadWorkgroupConfig();
        return RemoteConfigSecretsHelper.addRemoteConfigSecretsToConfig(
                workgroupConfig);
    }

    /**
     * Grants the tabsvc account access to the environment and then applies custom permissions
     * inside the same try, so a failure in either reverts the grant and is rethrown as
     * FAILED_PERMISSIONS, which install and configure turn into their result code; cleanup runs in
     * both outcomes.
     */
    protected void grantRunAsUserPermissionsForServiceEnvironment() {
        if (!m_applyPermissions) {
            s_logger.debug("Not granting permissions to run-as user.");
            return;
        }
        final String runasUsername = RunAsUserProviderFactory.newInstance(m_configSettings)
                .getTabSvcAccountName();
        IPermissionsAdministrator permissions = PermissionsAdministratorFactory.newAdministrator();
        try {
            s_logger.info("Granting {} permissions to the service environment", runasUsername);
            permissions.apply(runasUsername, m_serviceEnvironment);
            applyCustomPermissions(permissions, m_configSettings);
        } catch (Exception e) {
            s_logger.error("Failed to apply permissions.", e);
            permissions.revert();
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_PERMISSIONS,
                    "Failed to apply permissions.", e);
        } finally {
            permissions.cleanup();
        }
    }

    /**
     * secure the service directory to lock down sensitive files
     */
    protected void secureServiceDirectory() {
        // Unlike the grant above, a failure here is wrapped as FAILED_PERMISSIONS without any
        // revert step.
        if (!m_applyPermissions) {
            s_logger.debug("Not securing service directory.");
            return;
        }
        IFilePermissions filePermissions = PermissionsAdministratorFactory.newFilePermissions();
        try {
            filePermissions.secureServiceDirectory(ServiceSecureFiles.getLockedDownFileSet(
                    m_serviceEnvironment.getServiceDir()));

        } catch (Exception e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_PERMISSIONS,
                    "Failed to secure service directory.", e);
        }
    }

    /**
     * applies special permissions, custom for service.
     */
    protected void applyCustomPermissions(
            IPermissionsAdministrator permissions,
            IConfigurationSettings serviceConfig) {

        // The base behavior only reapplies JMX file permissions; the flag is checked again here so
        // calls that bypass grantRunAsUserPermissionsForServiceEnvironment are gated too.
        if (!m_applyPermissions) {
            s_logger.debug("Not applying custom permissions from ControlServiceApp.");
            return;
        }

        reapplyJmxFilePermissions(serviceConfig);
    }

    /**
     * Ensure that the JMX password and access files have the correct permissions to be read
     * and written by the tabsvc user running the service
     */
    private void reapplyJmxFilePermissions(IConfigurationSettings serviceConfig) {

        // Acts only when JMX security is enabled; each of the password and access files is handled
        // only if it exists, so a missing file is skipped quietly, and an IOException becomes a
        // PermissionsException carrying the deployer's user name and the environment.
        JmxSecurityHelper jmxSecurityHelper = new JmxSecurityHelper(serviceConfig);
        if (jmxSecurityHelper.isJMXSecurityEnabled()) {
            s_logger.info("Re-applying JMX Password and Access File Permissions.");

            final Path passwordFilePath = jmxSecurityHelper.getJmxPasswordFilePath();
            final Path accessFilePath = jmxSecurityHelper.getJmxAccessFilePath();
            final JmxConfigurationDeployer deployer = new JmxConfigurationDeployer(
                    m_serviceEnvironment,
                    serviceConfig,
                    JmxConfigurationDeployer.RunAsUserType.TABSVC_USER);
            try {
                if (Files.exists(passwordFilePath)) {
                    deployer.setJmxFilePermissions(passwordFilePath);
                }

                if (Files.exists(accessFilePath)) {
                    deployer.setJmxFilePermissions(accessFilePath);
                }
            } catch (IOException ioe) {
                throw PermissionsException.builder(PermissionsException.Code.APPLY_FILE_PERMISSIONS_ERROR, ioe)
                        .withUserName(deployer.getUsername())
                        .withServiceEnvironment(m_serviceEnvironment)
                        .build();
            }
        }
    }

    /**
     * Start and stop do nothing at this level; lifecycle work is done by the commands.
     */
    public void start() {
    }

    public void stop() {
    }

    /**
     * The first call creates the service manager through the memoizing supplier; later calls reuse
     * it.
     */
    protected boolean isServiceRunning() {
        s_logger.debug("Checking if service is running");
        boolean result = m_serviceManagerSupplier.get().isRunning();
        s_logger.debug("Is service running is {}", result);
        return result;
    }

    /**
     * Returns a new Commands object on each call; SwitchCommand dispatches arguments to its
     * annotated methods.
     */
    @Override
    public Commands executingCommandClassHook() {
        return new Commands();
    }

    /**
     * Non-static inner class, so its commands read and replace outer fields such as
     * m_configSettings and m_configurationResult directly.
     */
    public class Commands extends BaseTableauServiceCommands {
        public Commands() {
            // Passes the outer app and the same memoizing supplier, so the base commands and
            // isServiceRunning share one service manager.
            super(ControlServiceApp.this.m_serviceEnvironment, ControlServiceApp.this,
                    ControlServiceApp.this.m_serviceManagerSupplier);
        }

        @Override
        @Command(description = "Installs the service app and sets up relevant configuration directories and files")
        public void install(String... args) {
            // A running service makes install return without error and without an exit code.
            if (isServiceRunning()) {
                s_logger.info("Service {} is already running, skipping install.", m_serviceEnvironment.getBaseName());
                return;
            }
            s_logger.info("Installing " + m_serviceEnvironment.getBaseName());
            ServiceEnvironmentConfigurationResult code;
            // The ports helper is closed when the try block ends, whether it succeeded or failed,
            // before the exit decision below.
            try (ControlAppPortsHelper portsHelper = new ControlAppPortsHelper(m_tabServiceEnvironment)) {
                preInstall();
                m_configSettings = buildWorkgroupConfig();
                installFlexNetIfNeeded();
                // ZooKeeper client certificates are written with remote secrets added, before
                // ports are selected.
                if (m_configSettings.getBoolean("features.ZkMTLS")) {
                    s_logger.debug("Writing ZooKeeper client certificates to directory {}", m_serviceEnvironment.getConfigDir());
                    ZooKeeperKeystoreAndTruststoreDeployer.deployClient(m_serviceEnvironment, addRemoteSecrets(m_configSettings));
                }
                portsHelper.selectPorts(getRequiredPorts(), m_configSettings,
                        m_bootstrapConfig.get(),
                        m_appConfigurationBuilder.get());
                ControlAppRegistrationHelper registrationHelper = createRegistrationHelper();
                generateConfigurationFiles(portsHelper, registrationHelper, true);
                grantRunAsUserPermissionsForServiceEnvironment();
                secureServiceDirectory();
                installConfiguredCallback();
                s_logger.info("Installed " + m_serviceEnvironment.getBaseName());
                code = ServiceEnvironmentConfigurationResult.SUCCESS;
            } catch (ConfigurationException e) {
                s_logger.error("Exception while installing process.", e);
                code = e.getErrorCode();
            } catch (Throwable e) {
                s_logger.error("Exception while installing process.", e);
                code = ServiceEnvironmentConfigurationResult.FAILED;
            }
            // Any result other than SUCCESS ends the JVM with that result's numeric code, so
            // super.install() runs only after success.
            if (code != ServiceEnvironmentConfigurationResult.SUCCESS) {
                int errorCode = code.getErrorCode();
                s_logger.error("Exiting install: errorCode={} result={}", errorCode, code.getTextCode());
                System.exit(errorCode);
            }
            super.install();
            s_logger.info("Exiting install");
        }

        @Override
        @Command(description = "Starts the service app")
        public void enable(String... args) {
            // Failures here are logged and swallowed, so super.enable() still runs when loading
            // settings or starting the licensing service fails.
            try {
                // When control app runs the full install scripts
                // we first generate the config and figure out service ports. Then
                // here after enable is called we need that config/ports info again.
                // The generated files should always be present and a prerequisite
                // for enable to ever succeed.
                m_configSettings = getGeneratedConfigEfficient();
                startFlexNetIfNeeded();
            } catch (Exception e) {
                s_logger.error("Exception while enabling process", e);
            }
            super.enable();
        }

        @Override
        @Command(description = "Stops the service app")
        public void disable(String... args) {
            super.disable(args);
        }

        @Override
        @Command(description = "Restart the service environment if that service was running.")
        public void restart(String... args) {
            super.restart(args);
        }

        @Override
        @Command(description = "Uninstalls the service environment.")
        public void uninstall(String... args) {
            // Uninstall runs in two independent phases and collects errors, so a port failure does
            // not stop the firewall and base uninstall steps.
            List<Exception> errors = new ArrayList<>();

            // Errors are collected so uninstall still proceeds if the ports cannot be unregistered.
            try (ControlAppPortsHelper portsHelper = new ControlAppPortsHelper(m_tabServiceEnvironment)) {
                m_configSettings = getGeneratedConfigEfficient();
                portsHelper.unregisterPorts(m_configSettings);
            } catch (Exception e) {
                errors.add(e);
            }

            // Only the direct cause is tested for ClientDisconnectedException; such a failure is
            // logged as a warning and not collected, since it means the service is not running.
            try {
                deleteFirewallRule();
                super.uninstall(args);
            } catch (Exception e) {
                if (e.getCause() instanceof ClientDisconnectedException) {
                    s_logger.warn("Failed to connect to the service manager during uninstall. This means {}"
                            + " should not be running and uninstall can still continue.",
                            m_serviceEnvironment.getInstanceName(),
                            e);
                } else {
                    errors.add(e);
                }
            }

            // Example: with two errors the second is logged and the first is thrown wrapped in a
            // RuntimeException; with one error it is only thrown.
            if (!errors.isEmpty()) {
                for (int i = 1; i < errors.size(); i++) {
                    s_logger.error("Error occurred during uninstall.", errors.get(i));
                }
                throw new RuntimeException(errors.get(0));
            }
        }

        /**
         * Built from the generated settings; a null manager is handled by deleteFirewallRule.
         */
        protected AppFirewallManager getFirewallManager() throws Exception {
            IConfigurationSettings workgroupConfig = getGeneratedConfigEfficient();
            return AppFirewallManager.newInstance(
                    workgroupConfig,
                    m_tabServiceEnvironment);
        }

        /**
         * Closing the manager is the step treated as deleting the rule, so its IOException is only
         * logged; errors while building the manager propagate into uninstall's collected errors.
         */
        protected void deleteFirewallRule() throws Exception {
            AppFirewallManager appFirewallManager = getFirewallManager();
            if (appFirewallManager == null) {
                return;
            }
            try {
                appFirewallManager.close();
            } catch (IOException e) {
                s_logger.warn("Failed to delete firewall rule during uninstall of {}.",
                        m_serviceEnvironment.getInstanceName(),
                        e);
            }
        }

        @Command(description = "Configures the service.")
        public void configure(final String... args) {
            s_logger.info("Configuring {}", m_serviceEnvironment.getBaseName());
            // Reset so a result from an earlier run cannot leak into this one.
            m_configurationResult = ServiceEnvironmentConfigurationResult.UNKNOWN;
            try {
                m_configSettings = buildWorkgroupConfig();
                // Settings are built before the running check; the early return skips the exit
                // step and leaves the result UNKNOWN.
                if (!doesSupportConfigureWhileRunning() && isServiceRunning()) {
                    s_logger.info("{} doesn't support being configured while running. Exiting.",
                            m_serviceEnvironment.getBaseName());
                    return;
                }
                if (m_configSettings.getBoolean("features.ZkMTLS")) {
                    s_logger.debug("Writing ZooKeeper client certificates to directory {}", m_serviceEnvironment.getConfigDir());
                    ZooKeeperKeystoreAndTruststoreDeployer.deployClient(m_serviceEnvironment,
                            addRemoteSecrets(m_configSettings));
                }
            } catch (Exception ex) {
                s_logger.error("Exception while building workgroup config.", ex);
                // FAILED skips file generation below but still reaches the exit step, so the
                // process exits with that code.
                m_configurationResult = ServiceEnvironmentConfigurationResult.FAILED;
            }
            if (m_configurationResult != ServiceEnvironmentConfigurationResult.FAILED) {
                try (ControlAppPortsHelper portsHelper = new ControlAppPortsHelper(m_tabServiceEnvironment)) {
                    ControlAppRegistrationHelper registrationHelper = createRegistrationHelper();
                    generateConfigurationFiles(portsHelper, registrationHelper, false);
                    // The service directory is only owned and controlled by the run as user on Windows
                    if (Platform.isWindows()) {
                        grantRunAsUserPermissionsForServiceEnvironment();
                        secureServiceDirectory();
                    } else {
                        s_logger.debug("Skipping runas user permissions configuration. Runas user does not change on Linux.");
                    }
                    // Inside the try, so a failed restart in postConfigure turns the result into
                    // FAILED or the exception's own code.
                    postConfigure(args);
                    m_configurationResult = ServiceEnvironmentConfigurationResult.SUCCESS;
                } catch (ConfigurationException e) {
                    s_logger.error("Exception while configuring process.", e);
                    m_configurationResult = e.getErrorCode();
                } catch (Exception e) {
                    s_logger.error("Exception while configuring process.", e);
                    m_configurationResult = ServiceEnvironmentConfigurationResult.FAILED;
                }
            }
            // With the exit flag set, a zero code is logged at info level and any other code at
            // error level before System.exit.
            if (m_exitOnConfigurationCompleted) {
                int errorCode = m_configurationResult.getErrorCode();
                if (errorCode == 0) {
                    s_logger.info("Exiting configure: errorCode=0");
                } else {
                    s_logger.error("Exiting configure: errorCode={}", errorCode);
                }
                System.exit(errorCode);
            }
            s_logger.info("Exiting configure");
        }

        /**
         * Restarts only when saas.enabled or public.enabled is true; a TTransportException
         * anywhere in the causal chain is logged and ignored, any other failure is rethrown.
         */
        protected void postConfigure(final String... args) throws Exception {
            // Tableau Online and Public restart the service after configuring
            if (m_configSettings.getBoolean("saas.enabled")
                    || m_configSettings.getBoolean("public.enabled")) {
                s_logger.info("Restarting {}", m_serviceEnvironment.getBaseName());
                try {
                    restart();
                } catch (Exception ex) {
                    // A transport failure means the tabsvc service is not running;
                    // in this case the error is ignored
                    if (Throwables.getCausalChain(ex).stream().anyMatch(t -> t instanceof TTransportException)) {
                        s_logger.error("Failed to restart service, because tabsvc appears to be down. Ignoring.");
                    } else {
                        throw ex;
                    }
                }
            }
        }

        /**
         * Order matters: ports must be merged into the settings before the registration file and
         * the rebuilt workgroup settings use them, and secret-bearing files are written only from
         * the rebuilt settings.
         */
        public void generateConfigurationFiles(ControlAppPortsHelper portsHelper,
                ControlAppRegistrationHelper registrationHelper,
                boolean isInstall) throws Exception {
            // First loading config we need to do once without remote secrets so we can generate the files
            // that contain remote secrets.
            m_configSettings = buildWorkgroupConfig();

            // The written ports are merged into the current settings object so the registration
            // file sees the selected ports.
            if (shouldWritePortsFile()) {
                IConfigurationSettings portsConfig = portsHelper.writePortsFile(m_configSettings,
                        m_bootstrapConfig.get());
                m_configSettings.mergeWith(portsConfig);
            }

            if (shouldWriteRegistrationFile()) {
                registrationHelper.writeRegistrationFile(m_configSettings, m_bootstrapConfig.get());
            }

            // Replaces the merged object with freshly built and written settings, which then feed
            // every later step.
            m_configSettings = buildAndWriteWorkgroupConfig();

            // Generate the config files that need remote config secrets.
            generateConfigFilesWithRemoteSecrets(m_configSettings);

            // The shared control log4j2 XML is deployed from the rebuilt settings before any
            // subclass files.
            m_configurationFactory.getLog4j2ConfigurationDeployer(m_configSettings)
                    .deploySharedControlLog4j2Xml();

            // Subclass files come after all shared files and before validation, so
            // validateConfigurationFiles can inspect both.
            generateExtendedConfigurationFiles(isInstall);

            validateConfigurationFiles();
        }

        private void generateConfigFilesWithRemoteSecrets(IConfigurationSettings configSettings) throws Exception {
            // The bootstrap YAML is written before and outside the secrets callback.
            deployBoostrapYamlFile();
            RemoteConfigSecretsHelper.doWithRemoteConfigSecrets(configSettings, configWithRemoteSecrets -> {
                // The feature flag is read from the plain settings, and the message bus deployer
                // is also given the plain settings rather than the secret-bearing ones.
                boolean isMessageBusFeatureEnabled = configSettings.getBoolean("features.MessageBusEnabled");
                if (isMessageBusFeatureEnabled && deployMessageBusConfigurations()) {
                    s_logger.info("Message Bus Configurations enabled. Generating Configurations");
                    new MessageBusConfigurationDeployer(m_tabServiceEnvironment, configSettings, m_bootstrapConfig.get())
                            .deploy();
                }

                // The else branch deletes any existing asset keys file, so turning either
                // condition off removes a stale copy.
                if (consumesAssetKeys() && isAssetKeysFileNeeded(configSettings)) {
                    try (AssetKeysFileHelper assetKeysHelper = new AssetKeysFileHelper(m_tabServiceEnvironment)) {
                        assetKeysHelper.writeAssetKeysFile(configWithRemoteSecrets, m_bootstrapConfig.get());
                    }
                } else {
                    AssetKeysFileHelper.deleteAssetKeysYmlIfPresent(m_bootstrapConfig.get());
                }

                if (shouldWriteSearchServerTrustStore()) {
                    writeSearchServerTrustStore(configWithRemoteSecrets);
                }

                // Monitoring config and the Java trust store are produced only for Java services,
                // both from the secret-bearing settings.
                if (isJavaService()) {
                    if (NewRelicConfigurationDeployer.isNewRelicEnabled(configWithRemoteSecrets, m_serviceEnvironment)) {
                        buildAndWriteNewRelicConfig(configWithRemoteSecrets);
                    }

                    new JavaTrustStoreDeployer(m_serviceEnvironment, m_bootstrapConfig.get(), configWithRemoteSecrets)
                            .deployJavaTrustStore();
                }
            });
        }

        /**
         * The asset keys file is always needed on Public. It is not needed on Online when
         * features.AssetKeysNotInPodSettingsInTOL is on, nor on premises when
         * features.SecureAssetKeys is on.
         */
        private boolean isAssetKeysFileNeeded(IConfigurationSettings configSettings) {
            // Example: public.enabled true returns true at once; saas.enabled with
            // features.AssetKeysNotInPodSettingsInTOL returns false; saas.enabled false with
            // features.SecureAssetKeys returns false; saas.enabled true with only SecureAssetKeys
            // on returns true, since that rule applies only off saas.
            if (isTableauPublic(configSettings)) {
                return true;
            }

            if (isConfigBasedAssetKeysFeatureEnabled(configSettings)
                    && isTableauOnline(configSettings)) {
                return false;
            }

            if (isSecuringAssetKeysInOnPremEnabled(configSettings)
                    && !isTableauOnline(configSettings)) {
                return false;
            }

            return true;
        }

        /**
         * These helpers each read one boolean key from the settings passed in, not from
         * m_configSettings.
         */
        private boolean isTableauOnline(final IConfigurationSettings config) {
            return config.getBoolean("saas.enabled");
        }

        private boolean isTableauPublic(final IConfigurationSettings config) {
            return config.getBoolean("public.enabled");
        }

        private boolean isConfigBasedAssetKeysFeatureEnabled(final IConfigurationSettings config) {
            return config.getBoolean("features.AssetKeysNotInPodSettingsInTOL");
        }

        private boolean isSecuringAssetKeysInOnPremEnabled(final IConfigurationSettings config) {
            return config.getBoolean("features.SecureAssetKeys");
        }
    }
}
