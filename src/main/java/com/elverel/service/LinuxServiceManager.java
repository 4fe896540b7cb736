/*
 * Installs, enables, queries and removes a systemd unit for one service described by a
 * ServiceEnvironment. It works in system mode, where the unit lives under /etc/systemd/system and
 * every write and systemctl call goes through sudo, or in user mode, where the unit lives under
 * the user's HOME and systemctl runs with --user and no sudo. Installing builds the unit text from
 * the manifest in getServiceDefinition, writes it, runs daemon-reload and then, if the manifest
 * allows, enables the unit and starts or restarts it. The mode flag and the noRestart flag are
 * read throughout, so the mode must be settled before the first install. Except for the is-active
 * probe in isRunning, commands go through runCommand, which turns a non-zero exit, timeout or
 * interruption into a RuntimeException.
 */
package com.elverel.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ObjectArrays;
import com.elverel.service.lineprocessorsink.StringSinkProcessor;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages native services for Linux using systemd.
 */
public class LinuxServiceManager implements IServiceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxServiceManager.class);

    private final ServiceEnvironment m_serviceEnvironment;

    /**
     * Chooses user mode or system mode for the unit path, sudo use, the --user flag and parts of
     * the unit text; it is not final so that forceUserService can switch it after construction.
     */
    private boolean m_systemdUserService;

    /**
     * When true the unit gets Restart=no instead of Restart=always.
     */
    private boolean m_noRestart;

    public LinuxServiceManager(ServiceEnvironment environment, boolean usingSingleAccount, boolean noRestart) {
        m_serviceEnvironment = environment;
        m_systemdUserService = usingSingleAccount;
        m_noRestart = noRestart;
    }

    /**
     * Call this before install, so that the path and unit text match the mode used when writing
     * and when later querying or removing.
     */
    @VisibleForTesting
    void forceUserService() {
        m_systemdUserService = true;
    }

    @Override
    public void install() {
        install(null, null, true, true);
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability) {
        install(username, password, productionLevelServiceReliability, true);
    }

    /**
     * Reads the unit file as it is now, before any new install overwrites it, and returns an
     * action that writes that exact text back, reloads, and enables and starts it again. If the
     * file cannot be read, for example because nothing is installed yet, this throws a
     * RuntimeException at once instead of returning an action.
     */
    @Override
    public Runnable getRollbackInstallAction(String username, String password,
            boolean productionLevelServiceReliability) {
        try {
            LOGGER.info("Specifying undo action");
            Path serviceDefinitionPath = getServiceDefinitionPath();
            final String previousServiceDefinition = new String(Files.readAllBytes(serviceDefinitionPath));

            return () -> {
                LOGGER.info("Rolling back to {}", previousServiceDefinition);
                installInternal(previousServiceDefinition, productionLevelServiceReliability, true);
            };
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability,
                        boolean startServiceAfterInstall) {
        installInternal(username, password, productionLevelServiceReliability, startServiceAfterInstall);
    }

    private void installInternal(String username, String password, boolean productionLevelServiceReliability,
            boolean startServiceAfterInstall) {
        installInternal(getServiceDefinition(username), productionLevelServiceReliability, startServiceAfterInstall);
    }

    private void installInternal(String serviceDefinition, boolean productionLevelServiceReliability,
                                 boolean startServiceAfterInstall) {
        // This must be read before the file is written, because afterwards the file always exists
        // and an upgrade could no longer be told from a fresh install; it decides restart versus
        // start in enable.
        boolean upgrade = isInstalled();

        if (upgrade) {
            LOGGER.info("Upgrade detected for {}. Service will be restarted.", m_serviceEnvironment);
        }

        Duration timeout = Duration
                .ofSeconds(m_serviceEnvironment.getManifest().getInstallTimeoutSeconds());
        // User mode creates the file with rw-rw-r-- only when it is new, and otherwise keeps the
        // file and replaces its content. In system mode the shell gets "sh" as $0, so the
        // definition is $1 and the target path is $2; echo -E prints it without interpreting
        // backslashes, and tee writes it under sudo.
        if (m_systemdUserService) {
            // user services: write the definition file directly, without sudo
            try {
                Path serviceDefinitionPath = getServiceDefinitionPath();
                Files.createDirectories(serviceDefinitionPath.getParent());
                try {
                    // create new files with rw-rw-r-- permissions
                    FileAttribute<Set<PosixFilePermission>> attr =
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-rw-r--"));
                    Files.createFile(serviceDefinitionPath, attr);
                } catch (FileAlreadyExistsException fe) {
                    // file already exists; overwrite its content below
                }
                // Files.write truncates by default, so a shorter definition leaves no stale tail
                // of the old one.
                Files.write(serviceDefinitionPath, serviceDefinition.getBytes());
            } catch (IOException exc) {
                throw new RuntimeException(exc);
            }
        } else {
            // definition and path are passed as positional parameters so the shell doesn't interpret them
            runCommand(timeout, "/bin/sh",
                    "-c",
                    "umask 022 && /bin/echo -E \"$1\" | /usr/bin/sudo /usr/bin/tee \"$2\"",
                    "sh",
                    serviceDefinition,
                    getServiceDefinitionPath().toString());
        }

        // Makes systemd reread unit files, so that enable and start act on the definition just
        // written.
        runSystemctlCommand(timeout, "daemon-reload");

        // The unit starts only when the caller asks and the manifest marks the service as
        // auto-enabled; otherwise it is installed but not enabled or started.
        boolean startAfterInstall = startServiceAfterInstall && m_serviceEnvironment.getManifest().isAutoEnable();
        if (startAfterInstall) {
            enable(productionLevelServiceReliability, upgrade);
        }
    }

    @Override
    public void enable() {
        enable(true, false);
    }

    /**
     * Enables the unit, then starts it, or restarts it on upgrade so that a running process picks
     * up the new definition; both calls use the manifest's enable timeout.
     */
    private void enable(boolean productionLevelServiceReliability, boolean upgrade) {
        Duration timeout = Duration
                .ofSeconds(m_serviceEnvironment.getManifest().getEnableTimeoutSeconds());

        runSystemctlCommand(timeout, "enable", m_serviceEnvironment.getUniqueName());
        final String startCommand = upgrade ? "restart" : "start";
        runSystemctlCommand(timeout, startCommand, m_serviceEnvironment.getUniqueName());
    }

    @Override
    public boolean isInstalled() {
        return Files.exists(getServiceDefinitionPath());
    }


    @Override
    public void disable() {
        // When no unit file exists, there is nothing to disable, so the method returns quietly.
        if (!isInstalled()) {
            return;
        }

        Duration timeout = Duration
                .ofSeconds(m_serviceEnvironment.getManifest().getDisableTimeoutSeconds());

        runSystemctlCommand(timeout, "disable", m_serviceEnvironment.getUniqueName());
        runSystemctlCommand(timeout, "stop", m_serviceEnvironment.getUniqueName());
    }

    @Override
    public void restart() {
        // A stopped service stays stopped, because restart acts only on a service that is already
        // running; the call uses the enable timeout.
        if (!isRunning()) {
            LOGGER.info("Cannot restart service {}: the service isn't running.", m_serviceEnvironment.getUniqueName());
            return;
        }

        Duration timeout = Duration
                .ofSeconds(m_serviceEnvironment.getManifest().getEnableTimeoutSeconds());
        runSystemctlCommand(timeout, "restart", m_serviceEnvironment.getUniqueName());
    }

    @Override
    public void uninstall() {
        if (!isInstalled()) {
            LOGGER.debug("The service {} is not installed.", m_serviceEnvironment.getUniqueName());
            return;
        }

        LOGGER.debug("Deleting service {}", m_serviceEnvironment.getUniqueName());

        Duration timeout = Duration
                .ofSeconds(m_serviceEnvironment.getManifest().getUninstallTimeoutSeconds());

        // disable stops the service before its unit file is removed, and the daemon-reload
        // afterwards makes systemd drop the deleted unit.
        disable();

        if (m_systemdUserService) {
            runCommand(timeout, "/bin/rm", getServiceDefinitionPath().toString());
        } else {
            runCommand(timeout, "/usr/bin/sudo", "/bin/rm", getServiceDefinitionPath().toString());
        }
        runSystemctlCommand(timeout, "daemon-reload");
    }

    @Override
    public boolean isRunning() {
        int result;

        try {
            StringBuilder outputBuilder = new StringBuilder();
            StringSinkProcessor stringSinkProcessor = new StringSinkProcessor(outputBuilder);

            // This is built here rather than through runCommand because a non-zero exit is an
            // answer, not an error. The system-mode query runs without sudo.
            TabProcessRunner cmd = TabProcessRunner.newInstance()
                    .withLineProcessor(stringSinkProcessor);
            if (m_systemdUserService) {
                cmd.withCommands("/bin/systemctl", "--user", "is-active",
                        m_serviceEnvironment.getUniqueName());
            } else {
                cmd.withCommands("/bin/systemctl", "is-active",
                        m_serviceEnvironment.getUniqueName());
            }

            // run the command to check the state, with a short timeout
            result = cmd.execute(5, TimeUnit.SECONDS);

            // systemctl is-active exits with 0 only for an active unit, so any other code means
            // not running; the captured output is logged to show why.
            if (result != 0) {
                LOGGER.warn(
                        "Failed to get active status from systemctl command on service {}. Received exit code {}.",
                        m_serviceEnvironment.getUniqueName(), result);

                LOGGER.warn(outputBuilder.toString());
            }

        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }

        return result == 0;
    }

    /**
     * Adds the mode's prefix to the arguments. For example, ("enable", "svc") becomes
     * /usr/bin/sudo /bin/systemctl enable svc in system mode, or /bin/systemctl --user enable svc
     * in user mode.
     */
    private void runSystemctlCommand(Duration timeout, String... commands) {
        if (m_systemdUserService) {
            // --user so it doesn't need the sudoers entry
            String[] prefix = {"/bin/systemctl", "--user"};
            runCommand(timeout, ObjectArrays.concat(prefix, commands, String.class));
        } else {
            String[] prefix = {"/usr/bin/sudo", "/bin/systemctl"};
            runCommand(timeout, ObjectArrays.concat(prefix, commands, String.class));
        }
    }

    /**
     * Runs command with supplied arguments
     *
     * @throws RuntimeException if a non-zero exit code received
     */
    protected void runCommand(Duration timeout, String... commands) {
        // The first element is the executable, so an empty array is rejected with an
        // IllegalArgumentException.
        Preconditions.checkArgument(commands.length > 0);
        try {
            StringBuilder outputBuilder = new StringBuilder();
            StringSinkProcessor stringSinkProcessor = new StringSinkProcessor(outputBuilder);

            CommandLine cmdl = new CommandLine(commands[0]);
            for (int i = 1; i < commands.length; i++) {
                // With handleQuoting false, each argument is passed exactly as given, so the
                // multi-line definition and the shell script arrive unquoted and unsplit.
                cmdl.addArgument(commands[i], false);
            }

            int result = TabProcessRunner.newInstance()
                    .withCommand(cmdl)
                    .withLineProcessor(stringSinkProcessor)
                    .execute(timeout);

            // The captured output is logged at error level before the exception, which carries the
            // command line and the exit code.
            if (result != 0) {
                LOGGER.error(outputBuilder.toString());
                throw new RuntimeException(String.format("Failed run command '%s', result code %d.",
                                                         cmdl.toString(),
                                                         result));
            }

        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The file name is the unique name plus ".service". For a unique name "svc" this gives
     * /etc/systemd/system/svc.service in system mode, or
     * $HOME/.local/share/systemd/user/svc.service in user mode; isInstalled, install, rollback and
     * uninstall all use this path.
     */
    private Path getServiceDefinitionPath() {
        if (m_systemdUserService) {
            // make the definitions in a service directory that systemd appreciates
            return Paths.get(System.getenv("HOME"),
                    ".local",
                    "share",
                    "systemd",
                    "user",
                    String.format("%s.service", m_serviceEnvironment.getUniqueName()));
        }
        return Paths.get("/etc",
                "systemd",
                "system",
                String.format("%s.service", m_serviceEnvironment.getUniqueName()));
    }

    /**
     * runAsUser is used only in system mode, and a null value omits User=, leaving systemd's
     * default user.
     */
    protected String getServiceDefinition(String runAsUser) {
        StringBuilder sb = new StringBuilder();

        sb.append("[Unit]\n");
        sb.append(String.format("Description=%s\n", m_serviceEnvironment.getUniqueDisplayName()));
        sb.append("After=network.target\n");
        sb.append("\n");

        sb.append("[Service]\n");
        sb.append("Type=simple\n");
        // System units get User= and raised open-file and process limits; user units get neither.
        if (!m_systemdUserService) {
            if (runAsUser != null) {
                sb.append(String.format("User=%s\n", runAsUser));
            }
            sb.append("LimitNOFILE=131072\n");
            sb.append("LimitNPROC=32768\n");
        }
        sb.append("UMask=0007\n");
        sb.append(getEnvironment());
        // The leading "-" tells systemd to ignore missing files, so the unit still starts when
        // that config directory does not exist.
        if (m_systemdUserService) {
            // load additional environment variables from the user's config directory, if present
            sb.append(
                    "EnvironmentFile=-" + System.getenv("HOME") + "/.config/systemd/tableau_server.conf.d/*.conf\n");
        }

        sb.append("ExecStart=").append(getExecStart()).append("\n");
        // ExecStop is written only when the manifest defines a stop action.
        addOptionalLine(sb, "ExecStop=", getExecStop());

        sb.append("Restart=" + getRestart() + "\n");
        sb.append("RestartSec=" + getRestartSec() + "\n");
        sb.append("StartLimitBurst=" + getStartLimitBurst() + "\n");
        sb.append("StartLimitInterval=" + getStartLimitInterval() + "\n");
        addOptionalLine(sb, "KillMode=", getKillMode());
        // The value is in seconds, so the "s" suffix is appended; see getTimeoutStopSec for the
        // numbers.
        sb.append("TimeoutStopSec=" + getTimeoutStopSec() + "s\n");
        sb.append(String.format("SyslogIdentifier=%s\n",
                                m_serviceEnvironment.getInstanceName()));
        sb.append("SuccessExitStatus=129 130 141 143\n");
        sb.append("RestartPreventExitStatus=SIGKILL\n");
        sb.append("WorkingDirectory=" + m_serviceEnvironment.getServiceDir() + "\n");
        sb.append("\n");

        sb.append("[Install]\n");
        sb.append("WantedBy=default.target\n");

        return sb.toString();
    }

    /**
     * This maps the noRestart flag to systemd's Restart value; "always" restarts after any exit,
     * subject to the start limits below.
     */
    private String getRestart() {
        return m_noRestart ? "no" : "always";
    }

    private void addOptionalLine(StringBuilder sb, String key, Optional<String> value) {
        if (value.isPresent()) {
            sb.append(key).append(value.get()).append("\n");
        }
    }

    /**
     * If the memory manager is "jemalloc", the jemalloc library is put in front of the current
     * list, separated by a space. For example, service dir /s and current value
     * "/s/lib/libjsig.so" give "/s/bin/libjemalloc.so /s/lib/libjsig.so". An empty current value
     * gives just the jemalloc path, and any other or missing memory manager returns the input
     * unchanged.
     */
    public static String buildJeMallocLdPreloadEnvironmentVariable(ServiceEnvironment serviceEnvironment, String currentLdPreloadValue)
    {
        // Insert jemalloc dynamic library into LD_PRELOAD listing, if required.
        String memoryManager = serviceEnvironment.getManifest().getMemoryManager();
        if (memoryManager != null && memoryManager.equals("jemalloc"))
        {
            String jemallocPath = serviceEnvironment.getServiceDir().resolve("bin").resolve("libjemalloc.so").toString();
            if (currentLdPreloadValue.isEmpty())
            {
                return jemallocPath;
            }
            else
            {
                return String.format("%1$s %2$s", jemallocPath, currentLdPreloadValue);
            }
        }
        else
        {
            return currentLdPreloadValue;
        }
    }

    private String getEnvironment() {
        StringBuilder sb = new StringBuilder();
        String tmpdir = m_serviceEnvironment.getTempDir().toString();
        // All three common temp variables point at the same service temp directory.
        Arrays.asList("TMP", "TEMP", "TMPDIR").stream()
                .forEach(variable -> sb.append(String.format("Environment=%s=%s\n",
                                                             variable,
                                                             tmpdir)));
        // LD_PRELOAD is set only for services that require a license; it starts from the JRE's
        // libjsig.so and may get jemalloc in front.
        if (m_serviceEnvironment.getManifest().getRequiresLicense()) {
            String jsigPath = m_serviceEnvironment.getServiceDir().resolve("repository").resolve("jre").resolve("lib").resolve("libjsig.so").toString();

            String ldPreloadValue = buildJeMallocLdPreloadEnvironmentVariable(m_serviceEnvironment, jsigPath);

            // When jemalloc is added, the value always holds a space between two paths, so the
            // quoted form is used; the same happens when a single path contains a space.
            if (ldPreloadValue.indexOf(' ') == -1) {
                sb.append(String.format("Environment=LD_PRELOAD=%s\n", ldPreloadValue));
            }
            else {
                // Paths with spaces must be surrounded by quotes
                sb.append(String.format("Environment=\"LD_PRELOAD=%s\"\n", ldPreloadValue));
            }
        }

        // Only system units override HOME, because user units keep the logged-in user's HOME.
        if (!m_systemdUserService) {
            // HOME points at the base data directory
            Path homedir = getBaseDataDir();
            sb.append(String.format("Environment=HOME=%s\n", homedir.toString()));
        }
        return sb.toString();
    }

    /**
     * Returns the data root's grandparent; for example, a data root of /x/data/a/b gives /x/data.
     */
    private Path getBaseDataDir() {
        return Paths.get(m_serviceEnvironment.getEnvironmentManifest().getRoots().getData()).getParent().getParent();
    }

    /**
     * Services turns the manifest's run action into the full ExecStart command line.
     */
    protected String getExecStart() {
        String action = m_serviceEnvironment.getManifest().getActions().getRun();

        return Services.getActionCommandLine(m_serviceEnvironment, action);
    }

    /**
     * An empty Optional for a null or empty stop action makes addOptionalLine omit the ExecStop
     * line.
     */
    protected Optional<String> getExecStop() {
        String action = m_serviceEnvironment.getManifest().getActions().getStop();

        return Strings.isNullOrEmpty(action) ? Optional.empty() :
                Optional.of(Services.getActionCommandLine(m_serviceEnvironment, action));
    }

    /**
     * A missing KillMode omits the line, so systemd's default kill mode applies.
     */
    protected Optional<String> getKillMode() {
        String killMode = m_serviceEnvironment.getManifest().getLinuxKillMode();
        LOGGER.info("KillMode from manifest {}", killMode);

        return Strings.isNullOrEmpty(killMode) ? Optional.empty() : Optional.of(killMode);
    }

    /**
     * The default is 10 seconds; a service whose base name equals "tabsvc", ignoring case, gets
     * 90.
     */
    private int getTimeoutStopSec() {
        int timeoutStopSec = 10;

        // tabsvc gets a longer stop timeout
        if (m_serviceEnvironment.getIdentity().getBaseName().equalsIgnoreCase("tabsvc")) {
            timeoutStopSec = 90;
        }

        LOGGER.info("Using systemd timeoutStopSec of [{}s]for service [{}]",
                    timeoutStopSec,
                    m_serviceEnvironment.getIdentity());
        return timeoutStopSec;
    }

    private int getRestartSec() {
        int restartSec = m_serviceEnvironment.getManifest().getAutoRestartDelaySeconds();

        LOGGER.info("RestartSec for service {}: {}", m_serviceEnvironment.getIdentity(), restartSec);

        return restartSec;
    }

    /**
     * Together with StartLimitInterval, this makes systemd stop restarting after this many starts
     * within that window; both values come from the manifest unchanged.
     */
    private int getStartLimitBurst() {
        int startLimitBurst = m_serviceEnvironment.getManifest().getAutoRestartMaxAttempts();

        LOGGER.info("StartLimitBurst for service {}: {}", m_serviceEnvironment.getIdentity(), startLimitBurst);

        return startLimitBurst;
    }

    private int getStartLimitInterval() {
        int startLimitInterval = m_serviceEnvironment.getManifest().getAutoRestartLookbackWindowSeconds();

        LOGGER.info("StartLimitInterval for service {}: {}", m_serviceEnvironment.getIdentity(), startLimitInterval);

        return startLimitInterval;
    }
}
