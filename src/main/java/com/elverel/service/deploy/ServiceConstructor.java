/*
 * Builds a service instance directory inside an environment and runs its install and enable
 * actions. createInstance creates the directory, copies the service manifest into it, creates the
 * environment's working directories and links them under fixed names, then writes env.properties
 * and platform-specific helper scripts; linkPackageDirectories links package directories in
 * alongside. Every link goes through the injected linker, the only instance state. installService
 * and enableService run a manifest action command in the service directory under a
 * manifest-defined timeout, turning a nonzero exit code into ControlAppCommandException carrying
 * the captured output.
 */
package com.elverel.service.deploy;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.service.lineprocessorsink.FixedSizeQueueSinkProcessor;
import com.elverel.service.TabProcessRunner;
import com.elverel.service.ServiceActions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceManifest;
import com.elverel.service.Services;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to create a service instance from a package/manifest.
 */
public final class ServiceConstructor {

    /**
     * Exit status a shell reports for a process ended by signal 15 (128 + 15);
     * installServiceInternal accepts it only when installing during an agent upgrade.
     */
    private static final int SIGTERM_ERROR_CODE = 143;

    private static final Logger LOG = LoggerFactory.getLogger(ServiceConstructor.class);

    /**
     * Set once by the constructor and used for every link made by createInstance and
     * linkPackageDirectories, so the linker implementation decides how existing link paths are
     * handled.
     */
    private final IFileSystemDirectoryLinker m_linker;

    public ServiceConstructor(IFileSystemDirectoryLinker linker) {
        m_linker = linker;
    }

    /**
     * Create the service environment and associated resources for a particular service from a manifest. By the end of
     * this method, the service environment has been established, its directory layout has been created and linked
     * into the service directory, and helper control scripts have been generated.
     *
     * @param environmentRoot The path in which to create the service environment.
     * @param manifest The manifest for the service being created.
     * @param instanceId The instance ID for the service being created.
     * @param version The build and version of the service being created.
     * @param manifestPath The location of the service manifest to copy into the service directory.
     * @return The created service environment.
     */
    public ServiceEnvironment createInstance(Path environmentRoot, ServiceManifest manifest, int instanceId,
            String version, Path manifestPath) {
        // Only the manifest is checked here; a null environmentRoot or manifestPath fails later in
        // resolve or Files.copy.
        Preconditions.checkNotNull(manifest);

        String serviceDirName = ServiceIdentity.getDirectoryName(manifest.getBaseName(), instanceId, version);
        Path serviceDir = environmentRoot.resolve(serviceDirName);

        LOG.debug("Creating service environment {}", serviceDir);

        try {
            // createDirectories succeeds when the directory already exists, and the manifest copy
            // uses REPLACE_EXISTING, so running createInstance again for the same instance
            // overwrites the manifest instead of failing.
            Files.createDirectories(serviceDir);

            Files.copy(manifestPath, Services.getServiceManifestPath(serviceDir), StandardCopyOption.REPLACE_EXISTING);

            // The environment object is built from serviceDir only after the manifest copy is in
            // place there; the six directories it reports are then created along with any missing
            // parents.
            ServiceEnvironment serviceEnvironment = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
            Files.createDirectories(serviceEnvironment.getCacheDir());
            Files.createDirectories(serviceEnvironment.getConfigDir());
            Files.createDirectories(serviceEnvironment.getCrashDumpDir());
            Files.createDirectories(serviceEnvironment.getDataDir());
            Files.createDirectories(serviceEnvironment.getLogDir());
            Files.createDirectories(serviceEnvironment.getTempDir());

            // Seven links give the service fixed local names for its directories. The crash
            // reporter dump directory behind "crashdumps" is not among the six created above. The
            // heap-dump and error scripts written below refer to the dumps through this
            // serviceDir/crashdumps path.
            m_linker.createLink(serviceEnvironment.getCacheDir(), serviceDir.resolve("cache"));
            m_linker.createLink(serviceEnvironment.getConfigDir(), serviceDir.resolve("config"));
            m_linker.createLink(serviceEnvironment.getCrashDumpDir(), serviceDir.resolve("crash"));
            m_linker.createLink(serviceEnvironment.getCrashReporterDumpDir(), serviceDir.resolve("crashdumps"));
            m_linker.createLink(serviceEnvironment.getDataDir(), serviceDir.resolve("data"));
            m_linker.createLink(serviceEnvironment.getLogDir(), serviceDir.resolve("logs"));
            m_linker.createLink(serviceEnvironment.getTempDir(), serviceDir.resolve("temp"));

            // Each script writer logs and swallows its own failures, so among these four calls
            // only createEnvironmentConfigFile can abort createInstance, with a RuntimeException
            // that passes the IOException catch below.
            createEnvironmentConfigFile(serviceEnvironment);
            writeActionBatchFiles(serviceEnvironment);
            writeCollectHeapDumpsActionBatchFile(serviceEnvironment);
            writeOnJavaHSErrorBatchFile(serviceEnvironment);

            LOG.info("Successfully created service environment {}", serviceEnvironment);

            return serviceEnvironment;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes serviceDir/env.properties holding cluster, node and service identity values as
     * key=value pairs; Properties.store escapes special characters and writes the given header
     * plus a timestamp comment line.
     */
    private static void createEnvironmentConfigFile(ServiceEnvironment serviceEnvironment) {
        ServiceManifest manifest = serviceEnvironment.getManifest();
        Path serviceDir = serviceEnvironment.getServiceDir();

        Properties properties = new Properties();
        properties.put("cluster_id", serviceEnvironment.getEnvironmentManifest().getClusterId());
        properties.put("config_name", serviceEnvironment.getEnvironmentManifest().getConfigName());
        // Properties is a Hashtable and rejects null values with NullPointerException, so a
        // missing node id is stored as an empty string; the other values are put as returned.
        properties.put("node_id", emptyOnNull(serviceEnvironment.getEnvironmentManifest().getNodeId()));
        properties.put("service_base_name", serviceEnvironment.getIdentity().getBaseName());
        properties.put("service_identity", serviceEnvironment.getIdentity().toString());
        properties.put("service_instance_id", Integer.toString(serviceEnvironment.getIdentity().getInstanceId()));
        properties.put("service_instance_name", serviceEnvironment.getIdentity().getInstanceName());
        properties.put("service_version", serviceEnvironment.getIdentity().getVersion());
        properties.put("service_name", serviceEnvironment.getUniqueName());

        // Fall back to the unique name when the description or display name is missing.
        properties.put("service_description", Strings.isNullOrEmpty(manifest.getDescription()) ?
                serviceEnvironment.getUniqueName() : manifest.getDescription());
        // Example: with no display name and unique name "svc-1", service_display_name becomes
        // "svc-1"; a non-empty display name is used unchanged, and the description follows the
        // same rule.
        properties.put("service_display_name",
                Strings.isNullOrEmpty(serviceEnvironment.getUniqueDisplayName()) ?
                        serviceEnvironment.getUniqueName() : serviceEnvironment.getUniqueDisplayName());

        // PrintWriter records write errors instead of throwing them, so this catch mainly sees a
        // failure to create or open the file, such as a missing or unwritable service directory.
        try (PrintWriter stream = new PrintWriter(serviceDir.resolve("env.properties").toFile())) {
            properties.store(stream, "Service instance properties");
            stream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String emptyOnNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Writes one helper script per action in a fixed list of eleven; each call handles a missing
     * action and its own failures, so one bad action does not stop the rest.
     */
    private static void writeActionBatchFiles(ServiceEnvironment environment) {
        ServiceActions actions = environment.getManifest().getActions();

        // A manifest may not have any actions at all.
        if (actions == null) {
            return;
        }

        writeActionBatchFile("backup", actions::getBackup, environment);
        writeActionBatchFile("configure", actions::getConfigure, environment);
        writeActionBatchFile("enable", actions::getEnable, environment);
        writeActionBatchFile("disable", actions::getDisable, environment);
        writeActionBatchFile("install", actions::getInstall, environment);
        writeActionBatchFile("restore", actions::getRestore, environment);
        writeActionBatchFile("run", actions::getRun, environment);
        writeActionBatchFile("stop", actions::getStop, environment);
        writeActionBatchFile("status", actions::getStatus, environment);
        writeActionBatchFile("uninstall", actions::getUninstall, environment);
        writeActionBatchFile("ziplogs", actions::getZiplogs, environment);
    }

    /**
     * Creates a helper script for executing an action that doesn't have associated state.
     */
    private static void writeActionBatchFile(String actionName, Supplier<String> actionMethod,
            ServiceEnvironment environment) {
        // The IOException wrapped below is caught by the outer RuntimeException handler along with
        // everything else, so a failing script only yields a warning and createInstance continues.
        try {
            // Check for the presence of an action first since there's no
            // guarantees that a service manifest will have all possible
            // actions.
            String command = actionMethod.get();
            // Null or empty means the manifest lacks this action, so no file is written for it; a
            // file of the same name left by an earlier run stays in place.
            if (Strings.isNullOrEmpty(command)) {
                return;
            }

            Path serviceDir = environment.getServiceDir();
            String commandLine = Services.getActionCommandLine(environment, command);
            File batchFile = serviceDir.resolve(actionName + Services.getCmdFileExtension()).toFile();
            try (PrintWriter writer = new PrintWriter(batchFile)) {
                if (Platform.isWindows()) {
                    // Every occurrence of the absolute service directory in the command becomes
                    // ".", which resolves correctly because the script first changes to its own
                    // directory via %~dp0; the script then echoes the command's exit code.
                    commandLine = commandLine.replace(serviceDir.toString(), ".");
                    //@formatter:off
                    writer.print("@echo off\n" +
                            "rem For debugging only\n" +
                            "setlocal\n" +
                            "cd /d \"%~dp0\"\n" +
                            "call " + commandLine + "\n" +
                            "echo Exit code: %ErrorLevel%\n");
                    //@formatter:on
                } else {
                    // The absolute directory becomes `pwd`, evaluated after cd to the script's own
                    // directory; for instance, with serviceDir /opt/env/svc,
                    // "/opt/env/svc/bin/start" becomes "`pwd`/bin/start". exec replaces the shell,
                    // so the action's exit status is the script's.
                    commandLine = commandLine.replace(serviceDir.toString(), "`pwd`");
                    //@formatter:off
                    writer.print("#!/bin/sh\n" +
                            "cd `dirname $0`\n" +
                            "exec " + commandLine + "\n");
                    //@formatter:on
                }
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Make the script executable for all users.
            batchFile.setExecutable(true, false);
        } catch (RuntimeException e) {
            LOG.warn("Failed creating helper batch file for action " + actionName, e);
        }
    }

    // Organize heap dumps from a Java Out of Heap or Stack overflow error
    // generated by the JVM
    private static void writeCollectHeapDumpsActionBatchFile(ServiceEnvironment environment) {
        try {
            Path serviceDir = environment.getServiceDir();
            // The base name is embedded in renamed dump files and in the name pattern used when
            // pruning, so pruning matches files carrying this name.
            String serviceName = environment.getBaseName();
            String crashDumpDir = serviceDir.resolve("crashdumps").toString();
            // Number of newest matching heap dumps kept in the crash dump directory; older ones
            // are deleted by the generated script.
            String saveHeapdumpsCount = Integer.toString(environment.getManifest().getSaveHeapdumpsCount());
            File batchFile = serviceDir.resolve("heapdump" + Services.getCmdFileExtension()).toFile();
            try (PrintWriter writer = new PrintWriter(batchFile)) {
                if (Platform.isWindows()) {
                    // The Windows script renames each *.hprof in the service directory by
                    // replacing "java_pid" with date_hostname_service_pid_, moves the files into
                    // crashdumps, then lists matching dumps newest first and deletes every one
                    // after the first saveHeapdumpsCount.
                    crashDumpDir = crashDumpDir.replace(serviceDir.toString(), ".");
                    //@formatter:off
                    writer.print("@echo off\n" +
                            "rem Organize heap dumps from process crashes\n" +
                            "setlocal enabledelayedexpansion\n" +
                            "cd /d \"%~dp0\"\n" +
                            "for /f \"tokens=2 delims==\" %%I in ('wmic os get localdatetime /format:list') do set date=%%I\n" +
                            "set date=%date:~0,4%-%date:~4,2%-%date:~6,2%\n" +
                            "for /f \"usebackq\" %%I in (`hostname`) do set hostname=%%I\n" +
                            "set \"Pattern=java_pid\"\n" +
                            "set \"Replace=%date%_%hostname%_" + serviceName + "_pid_\"\n" +
                            "for %%I IN (*.hprof) do (\n" +
                            "set \"File=%%~nxI\"\n" +
                            "ren \"%%I\" \"!File:%Pattern%=%Replace%!\"\n" +
                            ")\n" +
                            "move *.hprof " + crashDumpDir + "\n" +
                            "cd " + crashDumpDir + "\n" +
                            "for /f \"skip=" + saveHeapdumpsCount + " eol=: delims=\" %%I in ('dir /b /o-d *_" + serviceName + "_*.hprof') do @del \"%%I\"\n" +
                            "endlocal\n" +
                            "echo Exit code: %ErrorLevel%\n");
                    //@formatter:on
                } else {
                    // The shell script does the same: rename swaps the java_pid prefix for
                    // date_host_service_pid_, mv moves dumps into crashdumps, and ls -t sorts
                    // newest first so awk passes only lines past the keep count to rm. Example:
                    // keep count 3 with five matching dumps deletes the two oldest. The EXIT trap
                    // prints the final exit code.
                    crashDumpDir = crashDumpDir.replace(serviceDir.toString(), "`pwd`");
                    //@formatter:off
                    writer.print("#!/bin/sh\n" +
                            "# Organize heap dumps from process crashes\n" +
                            "cd `dirname $0`\n" +
                            "trap '{ code=$?; echo Exit code: $code; exit $code; }' EXIT\n" +
                            "rename java_pid `date +%F`_`hostname -s`_" + serviceName + "_pid_ *.hprof\n" +
                            "mv *.hprof " + crashDumpDir + "\n" +
                            "cd " + crashDumpDir + "\n" +
                            "find . -maxdepth 1 -name '*_" + serviceName + "_*.hprof' -type f | xargs -r -x ls -t | awk 'NR>" + saveHeapdumpsCount + "' | xargs -r -L 1 rm\n");
                    //@formatter:on
                }
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            batchFile.setExecutable(true, false);
        } catch (RuntimeException e) {
            LOG.warn("Failed creating helper batch file for heap dumps", e);
        }
    }

    // Received from the JVM when a Java Out of Heap or Stack overflow error
    // occurred
    private static void writeOnJavaHSErrorBatchFile(ServiceEnvironment environment) {
        try {
            Path serviceDir = environment.getServiceDir();
            // The generated script changes into this directory before writing the crash manifest,
            // so a relative manifest file argument lands in crashdumps.
            String crashDumpDir = serviceDir.resolve("crashdumps").toString();
            String saveHeapdumpsCount = Integer.toString(environment.getManifest().getSaveHeapdumpsCount());
            File batchFile = serviceDir.resolve("OnJavaHsError" + Services.getCmdFileExtension()).toFile();
            try (PrintWriter writer = new PrintWriter(batchFile)) {
                // Arguments are positional: 1 copy destination, 2 source error file, 3 crash
                // manifest file, 4 process id, 5 version. The script copies the error file, then
                // writes a one-line JSON record with host, pid and product-build.
                if (Platform.isWindows()) {
                    // @formatter:off
                    crashDumpDir = crashDumpDir.replace(serviceDir.toString(), ".");
                    writer.print( "@echo off\n" +
                                  "rem Symlink JVM generated error file\n" +
                                  "setlocal\n" +
                                  "cd /d \"%~dp0\"\n" +
                                  "set HS_err_filedestination=%1\n" +
                                  "set HS_err_filesource=%2\n" +
                                  "copy /y \"%HS_err_filesource%\" \"%HS_err_filedestination%\"\n" +
                                  "rem Write crash manifest\n" +
                                  "rem The resulting crash manifest is read by the crash reporter, tabcrashreporter," +
                                      "and processed by the crash server, Crash Shark\n"  +
                                  "for /f \"usebackq\" %%I in (`hostname`) do set hostname=%%I\n" +
                                  "set manifest_file=%3\n" +
                                  "set pid=%4\n" +
                                  "set version=%5\n" +
                                  "cd " + crashDumpDir + "\n" +
                                  "echo {\"host\":\"%hostname%\",\"pid\":%pid%,\"product-build\":\"%version%\"}>> %manifest_file%\n" +
                                  "endlocal\n" +
                                  "echo Exit code: %ErrorLevel%\n");
                    // @formatter:on
                } else {
                    // The shell version takes the same five arguments; cp -p keeps the source
                    // file's mode and timestamps, and the heredoc overwrites the manifest file,
                    // whereas the Windows script appends to it with >>.
                    crashDumpDir = crashDumpDir.replace(serviceDir.toString(), "`pwd`");
                    // @formatter:off
                    writer.print( "#!/bin/sh\n" +
                                  "# Symlink JVM generated error file\n" +
                                  "cd `dirname $0`\n" +
                                  "trap '{ code=$?; echo Exit code: $code; exit $code; }' EXIT\n" +
                                  "HS_err_filedestination=$1\n" +
                                  "HS_err_filesource=$2\n" +
                                  "cp -p \"$HS_err_filesource\" \"$HS_err_filedestination\"\n" +
                                  "# Write crash manifest\n" +
                                  "# The resulting crash manifest is read by the crash reporter, tabcrashreporter," +
                                      "and processed by the crash server, Crash Shark\n"  +
                                  "hostname=$(hostname)\n" +
                                  "manifest_file=$3\n" +
                                  "pid=$4\n" +
                                  "version=$5\n" +
                                  "cd " + crashDumpDir + "\n" +
                                  "cat <<EOF > $manifest_file \n" +
                                  "{\"host\":\"$hostname\",\"pid\":$pid,\"product-build\":\"$version\"}\n" +
                                  "EOF\n");
                    // @formatter:on
                }
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            batchFile.setExecutable(true, false);
        } catch (RuntimeException e) {
            LOG.warn("Failed creating helper batch file for OnJavaHsError", e);
        }
    }

    /**
     * Links each package into the service directory under its package name, pointing at the
     * directory under packagesRoot named from the package's name and version; for package "core",
     * serviceDir/core points at core's version-specific directory. An empty iterable links
     * nothing, and an existing destination is handled as the linker decides.
     */
    public void linkPackageDirectories(Path packagesRoot, Iterable<com.elverel.service.Package> packages,
            Path serviceDir) {
        LOG.debug("Linking packages to service environment {} from {}", serviceDir, packagesRoot);

        for (com.elverel.service.Package aPackage : packages) {
            String packageDirectoryName = Services.getPackageDirectoryName(aPackage.getName(), aPackage.getVersion());
            Path source = packagesRoot.resolve(packageDirectoryName);
            Path destination = serviceDir.resolve(aPackage.getName());

            m_linker.createLink(source, destination);
        }

        LOG.info("Successfully linked packages to service environment {}", serviceDir);
    }

    /**
     * Install the specified service.
     *
     * @param environment The service to install.
     */
    public void installService(ServiceEnvironment environment) {
        // Delegates with isAgentUpgrade false, so every nonzero exit code throws.
        installService(environment, false);
    }

    /**
     * Install the specified service.
     *
     * @param environment The service to install.
     * @param isAgentUpgrade True if installing as part of an agent service upgrade. Can ignore some errors in
     *                       this case.
     */
    public void installService(ServiceEnvironment environment, boolean isAgentUpgrade) {
        ServiceActions actions = environment.getManifest().getActions();
        // A manifest with no actions yields a null install command, which is passed to
        // Services.getActionCommandLine as it is.
        String commandLine = Services.getActionCommandLine(environment, actions == null ? null : actions.getInstall());

        installServiceInternal(environment, isAgentUpgrade, commandLine);
    }

    private void installServiceInternal(ServiceEnvironment environment, boolean isAgentUpgrade, String commandLine) {
        Preconditions.checkNotNull(environment, "Service directory cannot be null.");

        LOG.info("Installing service {}", environment);

        ServiceManifest manifest = environment.getManifest();
        int result;

        try {
            // Collects the command's output lines through a processor constructed with 100; its
            // text becomes the exception's output on failure and is logged at debug level, where
            // it is labelled truncated.
            FixedSizeQueueSinkProcessor cmdOutput = new FixedSizeQueueSinkProcessor(100);

            TabProcessRunner runner = TabProcessRunner.newInstance()
                    .withDirectory(environment.getServiceDir())
                    .withCommandLine(commandLine)
                    .withLineProcessor(cmdOutput);

            // Pass installer.dir on to the install action when it is set.
            String installerDir = System.getenv("installer.dir");

            // An unset or empty installer.dir variable is not forwarded to the command.
            if (!Strings.isNullOrEmpty(installerDir)) {
                runner = runner.withEnvironment("installer.dir", installerDir);
            }

            // Waits up to the manifest's install timeout; a timeout surfaces as TimeoutException
            // and, like an interrupt or I/O failure, is wrapped in RuntimeException rather than
            // ControlAppCommandException.
            result = runner.execute(manifest.getInstallTimeoutSeconds(), TimeUnit.SECONDS);

            // During an agent upgrade, a SIGTERM result (143) means the install
            // was interrupted by a service restart and is accepted. Otherwise,
            // only a 0 return code is acceptable.
            if (result != 0) {
                // Case by case: 0 succeeds; 143 during an agent upgrade is logged and treated as
                // success; any other nonzero code, or 143 outside an upgrade, throws with the
                // captured output and the log directory named in the message.
                if (!isAgentUpgrade || result != SIGTERM_ERROR_CODE) {
                    String output = cmdOutput.toString();
                    LOG.debug(output);

                    throw new ControlAppCommandException(String.format("Failed to install service %s, result code %d. For more details, see the control log in %s",
                                    environment, result, environment.getLogDir()), output);
                } else {
                    LOG.info("Agent service install interrupted by service restart. This is expected. Ignoring error result code.");
                }
            }

            // Successful output is only logged when debug is enabled, so the output text is not
            // built otherwise.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Service {} install output (truncated).", environment);
                LOG.debug(cmdOutput.toString());
            }
        } catch (IOException | InterruptedException | ExecutionException
                | TimeoutException e) {
            throw new RuntimeException(e);
        }

        LOG.info("Successfully installed service {}", environment);
    }

    /**
     * Call the enable action for the specified service.
     *
     * @param environment The service to enable.
     */
    public void enableService(ServiceEnvironment environment) {
        // Same flow as install but with no upgrade exception: any nonzero exit throws
        // ControlAppCommandException without the log directory hint, and the timeout comes from
        // the manifest's enable setting. A manifest without actions passes a null command to
        // Services.getActionCommandLine.
        Preconditions.checkNotNull(environment, "Service directory cannot be null.");

        LOG.info("Enabling service {}", environment);

        ServiceManifest manifest = environment.getManifest();
        int result;

        try {
            FixedSizeQueueSinkProcessor cmdOutput = new FixedSizeQueueSinkProcessor(100);
            result = TabProcessRunner.newInstance()
                    .withDirectory(environment.getServiceDir())
                    .withCommandLine(Services.getActionCommandLine(environment,
                            manifest.getActions() == null ? null : manifest.getActions().getEnable()))
                    .withLineProcessor(cmdOutput)
                    .execute(manifest.getEnableTimeoutSeconds(), TimeUnit.SECONDS);

            if (result != 0) {
                String output = cmdOutput.toString();
                LOG.debug(output);

                throw new ControlAppCommandException(String.format("Failed to enable service %s, result code %d.",
                                environment, result), output);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Service {} enable output (truncated).", environment);
                LOG.debug(cmdOutput.toString());
            }
        } catch (IOException | InterruptedException | ExecutionException
                | TimeoutException e) {
            throw new RuntimeException(e);
        }

        LOG.info("Successfully enabled service {}", environment);
    }
}
