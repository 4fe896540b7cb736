/*
 * Keeps one supervisord program definition per service at DATA_DIR/supervisord/units/<unique
 * name>.conf and applies it with /usr/bin/supervisorctl against the shared supervisord.conf.
 * Install writes the definition and runs "update". Enable rewrites it with autostart=true and runs
 * "start". Disable rewrites it with autostart=false, runs any custom stop action, then runs
 * "stop". Uninstall disables, runs "remove" and deletes the file. Whether the service counts as
 * installed depends only on that file existing, so the steps that write or delete it must keep
 * their order.
 */
package com.elverel.service;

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
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of IServiceManager backed by Supervisord.
 *
 */
public class SupervisordServiceManager implements IServiceManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SupervisordServiceManager.class);

    /**
     * Supplies the unique name, the manifest and the service, log and temp directories that every
     * definition and command is built from.
     */
    private final ServiceEnvironment m_serviceEnvironment;
    /**
     * Inverse of the constructor's noRestart flag; it is written into every definition this
     * instance produces.
     */
    private boolean m_autorestart;

    /**
     * Creates a service manager for the given service environment.
     */
    public SupervisordServiceManager(ServiceEnvironment environment, boolean noRestart)
    {
        m_serviceEnvironment = environment;
        m_autorestart = !noRestart;
    }

    @Override
    public void install()
    {
        install(null, null, true, true);
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability)
    {
        install(username, password, productionLevelServiceReliability, true);
    }

    @Override
    public Runnable getRollbackInstallAction(String username, String password, boolean productionLevelServiceReliability)
    {
        // This service manager does not need any extra steps to undo left over states
        // after a failed install.
        return () -> LOGGER.info("Rollback action not specified.");
    }

    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability, boolean startServiceAfterInstall)
    {
        installInternal(username, password, productionLevelServiceReliability, startServiceAfterInstall);
    }

    private void installInternal(String username, String password, boolean productionLevelServiceReliability, boolean startServiceAfterInstall)
    {
        // Don't auto start service if manifest has autoenable set to false
        boolean startAfterInstall = startServiceAfterInstall && m_serviceEnvironment.getManifest().isAutoEnable();
        // The definition must be on disk before "update" runs, because supervisorctl update
        // rereads the config files to add or change the program.
        writeServiceDefinition(startAfterInstall);
        Duration timeout = Duration.ofSeconds(m_serviceEnvironment.getManifest().getInstallTimeoutSeconds());
        // Fails with a RuntimeException on a non-zero exit, so an install that supervisord rejects
        // does not return normally.
        runSupervisorctlCommand(timeout, "update", m_serviceEnvironment.getUniqueName());
    }

    private void writeServiceDefinition(boolean autostart)
    {
        try
        {
            Path serviceDefinitionPath = getServiceDefinitionPath();
            // Creates the units directory on first use; it does nothing if the directory already
            // exists.
            Files.createDirectories(serviceDefinitionPath.getParent());
            try
            {
                // The rw-rw-r-- attribute is applied only when the file is new; createFile throws
                // UnsupportedOperationException on a file system without POSIX attributes.
                FileAttribute<Set<PosixFilePermission>> attr =
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-rw-r--"));
                Files.createFile(serviceDefinitionPath, attr);
            }
            catch (FileAlreadyExistsException e)
            {
                // Don't change existing permissions
            }
            // Files.write truncates the file, so each call replaces the whole definition rather
            // than appending to it.
            Files.write(serviceDefinitionPath, getServiceDefinition(autostart, m_autorestart).getBytes());
        }
        catch (IOException exc)
        {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void enable()
    {
        // Persists autostart=true before starting, so the definition matches the running state if
        // supervisord rereads it later.
        writeServiceDefinition(true);
        Duration timeout = Duration.ofSeconds(m_serviceEnvironment.getManifest().getEnableTimeoutSeconds());
        runSupervisorctlCommand(timeout, "start", m_serviceEnvironment.getUniqueName());
    }

    /** Determines whether service is installed. */
    @Override
    public boolean isInstalled()
    {
        // Checks only the definition file, not supervisord itself, so a file left behind by a
        // failed uninstall still counts as installed.
        return Files.exists(getServiceDefinitionPath());
    }

    @Override
    public void disable()
    {
        if (!isInstalled())
        {
            // Don't try to do work to remove a service that was never installed.
            return;
        }
        // Persists autostart=false before stopping, so a later supervisord reread does not start
        // the service again.
        writeServiceDefinition(false);

        // Both the custom stop action and "supervisorctl stop" get this same timeout, so disable
        // can wait for up to twice this value in total.
        Duration timeout = Duration.ofSeconds(getStopWaitSecs());
        Optional<String> stopCommand = getCustomStopCommand();

        // Check if custom stop is configured, and run it if it is
        if (stopCommand.isPresent())
        {
            // Runs before supervisorctl stop so the service can shut down by its own means first;
            // supervisorctl stop still runs afterwards.
            runStopCommand(timeout, stopCommand.get());
        }
        runSupervisorctlCommand(timeout, "stop", m_serviceEnvironment.getUniqueName());
    }

    /**
     * runStopCommand runs a custom stop command for a service
     * 
     * @param timeout the maximum time to wait for the command to execute
     * @param stopCommand the configured custom stop command
     */
    private void runStopCommand(Duration timeout, String stopCommand)
    {
        try
        {
            LOGGER.info("Running custom stop command before 'supervisorctl stop': " + stopCommand);
            StringBuilder outputBuilder = new StringBuilder();
            StringSinkProcessor stringSinkProcessor = new StringSinkProcessor(outputBuilder);
            int result = TabProcessRunner.newInstance().withLineProcessor(stringSinkProcessor).withCommandLine(stopCommand).execute(timeout);
            // A non-zero exit is only logged with the captured output, so disable goes on to
            // "supervisorctl stop". Exceptions from the runner are rethrown.
            if (result != 0)
            {
                LOGGER.warn("Failed to run custom stop command for service {}. Received exit code {}.", m_serviceEnvironment.getUniqueName(), result);
                LOGGER.warn(outputBuilder.toString());
            }
        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void restart()
    {
        // Uses isRunning, so restart never starts a stopped service; it reuses the enable timeout.
        if (!isRunning())
        {
            LOGGER.info("Cannot restart service {}: the service isn't running.", m_serviceEnvironment.getUniqueName());
            return;
        }
        Duration timeout = Duration.ofSeconds(m_serviceEnvironment.getManifest().getEnableTimeoutSeconds());
        runSupervisorctlCommand(timeout, "restart", m_serviceEnvironment.getUniqueName());
    }

    @Override
    public void uninstall()
    {
        if (!isInstalled())
        {
            LOGGER.debug("The service {} is not installed.", m_serviceEnvironment.getUniqueName());
            return;
        }
        // Stops the service and clears autostart before supervisord drops the program with
        // "remove".
        disable();
        LOGGER.debug("Deleting service {}", m_serviceEnvironment.getUniqueName());
        Duration timeout = Duration.ofSeconds(m_serviceEnvironment.getManifest().getUninstallTimeoutSeconds());
        runSupervisorctlCommand(timeout, "remove", m_serviceEnvironment.getUniqueName());
        // Deleting the definition last is what makes isInstalled return false afterwards; a failed
        // rm throws.
        runCommand(timeout, "/bin/rm", getServiceDefinitionPath().toString());
    }

    @Override
    public boolean isRunning()
    {
        try
        {
            // The exit code of this command indicates whether the process is running.
            int result;
            {
                // Output is collected only so it can be logged when the status call fails.
                final StringBuilder outputBuilder = new StringBuilder();
                StringSinkProcessor stringSinkProcessor = new StringSinkProcessor(outputBuilder);
                TabProcessRunner cmd = TabProcessRunner.newInstance().withLineProcessor(stringSinkProcessor);
                //@formatter:off
                cmd.withCommands(new String[] { "/usr/bin/supervisorctl",
                        "-c", getSupervisordConfigFile().toString(),
                        "status",
                        m_serviceEnvironment.getUniqueName()});
                //@formatter:on
                result = cmd.execute(5L, TimeUnit.SECONDS);
                if (result != 0)
                {
                    LOGGER.warn("Failed to get active status from supervisorctl on service {}. Received exit code {}.", m_serviceEnvironment.getUniqueName(), result);
                    LOGGER.warn(outputBuilder.toString());
                }
            }
            // Any non-zero exit code, not only one that means "stopped", makes this return false
            // after the warning.
            return (result == 0);
        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void runSupervisorctlCommand(Duration timeout, String... commands)
    {
        // For example, ("stop", "svc") runs "/usr/bin/supervisorctl -c
        // $DATA_DIR/supervisord/supervisord.conf stop svc", so every call uses the same config
        // file.
        String[] prefix = { "/usr/bin/supervisorctl", "-c", getSupervisordConfigFile().toString() };
        runCommand(timeout, ObjectArrays.concat(prefix, commands, String.class));
    }

    private void runCommand(Duration timeout, String... commands)
    {
        // The first element is the executable, so at least one element is required.
        Preconditions.checkArgument(commands.length > 0);
        try
        {
            StringBuilder outputBuilder = new StringBuilder();
            StringSinkProcessor stringSinkProcessor = new StringSinkProcessor(outputBuilder);
            CommandLine cmdl = new CommandLine(commands[0]);
            for (int i = 1; i < commands.length; i++)
            {
                // Passing false stops commons-exec from adding quotes, so each element reaches the
                // process unchanged as one argument.
                cmdl.addArgument(commands[i], false);
            }

            int result = TabProcessRunner.newInstance().withCommand(cmdl).withLineProcessor(stringSinkProcessor).execute(timeout);
            // Captured output is logged at error level before throwing, because the exception
            // message holds only the command and its exit code.
            if (result != 0)
            {
                LOGGER.error(outputBuilder.toString());
                throw new RuntimeException(String.format("Failed run command '%s', result code %d.", cmdl.toString(), result));
            }
        }
        catch (IOException | InterruptedException | ExecutionException | TimeoutException e)
        {
            throw new RuntimeException(e);
        }
    }

    private Path getSupervisordConfigFile()
    {
        // DATA_DIR must be set; Paths.get throws NullPointerException when its first argument is
        // null.
        return Paths.get(System.getenv("DATA_DIR"), "supervisord", "supervisord.conf");
    }

    private Path getServiceDefinitionPath()
    {
        return Paths.get(System.getenv("DATA_DIR"), "supervisord", "units", String.format("%s.conf", m_serviceEnvironment.getUniqueName()));
    }

    private String getServiceDefinition(boolean autostart, boolean autorestart)
    {
        StringBuilder sb = new StringBuilder();
        // The section name must match the name passed to supervisorctl in the update, start, stop,
        // restart, status and remove calls.
        sb.append("[program:" + m_serviceEnvironment.getUniqueName() + "]\n");
        sb.append("umask=007\n");
        sb.append("autostart=" + autostart + "\n");
        // With "unexpected", supervisord restarts the program only when it exits with a code
        // missing from the exitcodes line. A service ended by its custom stop action with one of
        // those codes is therefore left stopped.
        if (this.getCustomStopCommand().isPresent() && autorestart)
        {
            // when optional stop command is present, we don't want the service to restart based on an expected exit code
            sb.append("autorestart=unexpected\n");
        }
        else
        {
            sb.append("autorestart=" + autorestart + "\n");
        }
        sb.append("stopasgroup=" + getStopAsGroup() + "\n");
        // Uses the same value that disable passes as its command timeout.
        sb.append("stopwaitsecs=" + getStopWaitSecs() + "\n");
        // With stderr redirected, the stdout_ log below receives both streams.
        sb.append("redirect_stderr=true\n");
        // These codes count as expected exits, which matters when autorestart is "unexpected".
        sb.append("exitcodes=0,129,130,137,141,143\n");
        sb.append("directory=" + m_serviceEnvironment.getServiceDir() + "\n");
        sb.append("stdout_logfile=" + m_serviceEnvironment.getLogDir().resolve("stdout_" + m_serviceEnvironment.getUniqueName() + ".log") + "\n");
        // getEnvironment ends with its own newline, so no separator is added here.
        sb.append(getEnvironment());
        sb.append("command=").append(getRunCommand()).append("\n");
        return sb.toString();
    }

    private String getEnvironment()
    {
        String tmpdir = m_serviceEnvironment.getTempDir().toString();
        // All three temp variables point to the same directory; for a temp dir /t this gives
        // "TMP=/t,TEMP=/t,TMPDIR=/t".
        List<String> envs = Arrays.asList("TMP", "TEMP", "TMPDIR").stream().map(name -> String.format("%s=%s", name, tmpdir)).collect(Collectors.toList());
        if (m_serviceEnvironment.getManifest().getRequiresLicense())
        {
            // Added only when the manifest requires a license; the path is
            // repository/jre/lib/libjsig.so under the service directory.
            envs.add(String.format("LD_PRELOAD=%s",
                                   m_serviceEnvironment.getServiceDir().resolve("repository").resolve("jre").resolve("lib").resolve("libjsig.so").toString()));
        }
        // supervisord takes every variable on one environment= line, separated by commas.
        return "environment=" + String.join(",", envs) + "\n";
    }

    private String getRunCommand()
    {
        String action = m_serviceEnvironment.getManifest().getActions().getRun();
        return Services.getActionCommandLine(m_serviceEnvironment, action);
    }

    private Optional<String> getCustomStopCommand()
    {
        String action = m_serviceEnvironment.getManifest().getActions().getStop();
        // A null or empty stop action means no custom stop. That choice also changes the
        // autorestart mode, the stop wait time and the extra stop step in disable.
        return Strings.isNullOrEmpty(action) ? Optional.empty() : Optional.of(Services.getActionCommandLine(m_serviceEnvironment, action));
    }

    private String getStopAsGroup()
    {
        String killMode = m_serviceEnvironment.getManifest().getLinuxKillMode();
        // Only the exact string "process" gives false; null or any other value gives true.
        return "process".equals(killMode) ? "false" : "true";
    }

    private int getStopWaitSecs()
    {
        // A disable timeout other than 30 seconds is used as the stopwaitsecs value.
        // With a disable timeout of 30 seconds, 10 seconds are used, unless a custom stop command is defined,
        // in which case the 30 seconds are allotted to allow enough time for the custom stop operation.
        int stopwaitsecs = 10;
        // Worked cases: a disable timeout of 60 gives 60; a timeout of 30 with no stop action
        // gives 10; a timeout of 30 with a stop action gives 30.
        if (30 != m_serviceEnvironment.getManifest().getDisableTimeoutSeconds())
        {
            stopwaitsecs = m_serviceEnvironment.getManifest().getDisableTimeoutSeconds();
        }
        else if (this.getCustomStopCommand().isPresent())
        {
            stopwaitsecs = m_serviceEnvironment.getManifest().getDisableTimeoutSeconds();
        }
        LOGGER.info("Using supervisord stopwaitsecs of [{}s]" + "for service [{}]", stopwaitsecs, m_serviceEnvironment.getIdentity());
        return stopwaitsecs;
    }

}
