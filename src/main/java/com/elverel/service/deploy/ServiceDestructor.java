/*
 * Tears down and controls deployed services. destroyInstance deletes a service's working
 * directories and then its whole directory, and it tolerates failures in the per-directory
 * cleanup. uninstallService and disableService each run an action command from the service
 * manifest as an external process in the service directory, with a timeout from that manifest. A
 * nonzero exit raises ControlAppCommandException carrying the captured output, and checked process
 * failures are rethrown unchecked.
 */
package com.elverel.service.deploy;

import com.google.common.base.Preconditions;
import com.elverel.service.lineprocessorsink.FixedSizeQueueSinkProcessor;
import com.elverel.service.TabProcessRunner;
import com.elverel.service.CrossPlatformUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceManifest;
import com.elverel.service.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDestructor {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceDestructor.class);

    public void destroyInstance(Path serviceDir) {
        LOG.debug("Destroying service environment {}", serviceDir);

        // Erase everything completely. If erasure of legacy items fails, log a warning but let the user
        //  continue -- as long as the entire service directory is cleared.

        // Only do this stuff if this appears to be a valid service.
        if (Files.exists(Services.getServiceManifestPath(serviceDir))) {
            // The environment is built only after the manifest check, so a directory without a
            // manifest skips straight to the final recursive delete.
            ServiceEnvironment serviceEnvironment = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
            Preconditions.checkNotNull(serviceEnvironment);

            try {
                CrossPlatformUtils.deleteDirRecursively(serviceEnvironment.getConfigDir());
                CrossPlatformUtils.deleteDirRecursively(serviceEnvironment.getTempDir());

                // Data, crash-dump and cache directories are removed only when the environment
                // manifest's roots have legacy paths off. Config and temp are deleted in both
                // cases.
                if (!serviceEnvironment.getEnvironmentManifest().getRoots().getEnableLegacyPaths()) {
                    LOG.debug("Legacy paths disabled, removing service directories {}", serviceDir);
                    CrossPlatformUtils.deleteDirRecursively(serviceEnvironment.getDataDir());
                    CrossPlatformUtils.deleteDirRecursively(serviceEnvironment.getCrashDumpDir());
                    CrossPlatformUtils.deleteDirRecursively(serviceEnvironment.getCacheDir());
                } else {
                    LOG.debug("Legacy paths enabled, not deleting service directories {}", serviceDir);
                }
            } catch (RuntimeException e) {
                // Only RuntimeExceptions from the deletions above are caught. After logging,
                // execution falls through to the delete of the service directory below.
                String message = String.format("Failed to delete service directories for %s. Ignoring.", serviceEnvironment);
                LOG.warn(message, e);
            }
        }
        // This runs whether or not the manifest existed, and it sits outside the try, so this
        // method does not catch a failure here.
        CrossPlatformUtils.deleteDirRecursively(serviceDir);

        LOG.info("Service environment destroyed {}", serviceDir);
    }

    /**
     * Uninstalls the given service agent.
     *
     * @param environment the service agent to uninstall
     */
    public void uninstallService(ServiceEnvironment environment) {
        Preconditions.checkNotNull(environment, "Service directory cannot be null.");
        LOG.info("Uninstalling service {}", environment);
        ServiceManifest manifest = environment.getManifest();
        try {
            // Output lines go into a sink sized 100, which is why the debug log calls the output
            // truncated. The same text is attached to the exception on failure.
            FixedSizeQueueSinkProcessor cmdOutput = new FixedSizeQueueSinkProcessor(100);
            // Runs the manifest's uninstall action in the service directory and blocks for up to
            // the manifest's uninstall timeout. When the manifest has no actions, null is passed
            // as the action.
            int result = TabProcessRunner.newInstance()
                    .withDirectory(environment.getServiceDir())
                    .withCommandLine(Services.getActionCommandLine(environment,
                            manifest.getActions() == null ? null : manifest.getActions().getUninstall()))
                    .withLineProcessor(cmdOutput)
                    .execute(manifest.getUninstallTimeoutSeconds(), TimeUnit.SECONDS);
            // Any nonzero code is a failure. For example, exit 1 throws ControlAppCommandException
            // with "result code 1" in its message plus the captured output.
            if (result != 0) {
                final String output = cmdOutput.toString();
                LOG.debug(output);
                throw new ControlAppCommandException(
                        String.format("Failed to uninstall service %s, result code %d.", environment, result),
                        output);
            }
            // The guard avoids converting the captured output to a string unless debug logging is
            // on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Service {} uninstall output (truncated).", environment.getInstanceName());
                LOG.debug(cmdOutput.toString());
            }
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            // Failures while launching, waiting on or timing out the process are rethrown
            // unchecked, so callers get a RuntimeException rather than a checked exception.
            throw new RuntimeException(e);
        }
        LOG.info("Successfully Uninstalled service {}", environment);
    }

    /**
     * Disables the given service agent.
     *
     * @param environment the service agent to disable
     */
    public void disableService(ServiceEnvironment environment) {
        Preconditions.checkNotNull(environment, "Service directory cannot be null.");
        LOG.info("Disabling service {}", environment);
        ServiceManifest manifest = environment.getManifest();
        try {
            FixedSizeQueueSinkProcessor cmdOutput = new FixedSizeQueueSinkProcessor(100);
            // Same flow as uninstallService, but it uses the disable action and the manifest's
            // disable timeout.
            int result = TabProcessRunner.newInstance()
                    .withDirectory(environment.getServiceDir())
                    .withCommandLine(Services.getActionCommandLine(environment,
                            manifest.getActions() == null ? null : manifest.getActions().getDisable()))
                    .withLineProcessor(cmdOutput)
                    .execute(manifest.getDisableTimeoutSeconds(), TimeUnit.SECONDS);
            if (result != 0) {
                final String output = cmdOutput.toString();
                LOG.debug(output);
                throw new ControlAppCommandException(
                        String.format("Failed to disable service %s, result code %d.", environment, result),
                        output);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Service {} disable output (truncated).", environment.getInstanceName());
                LOG.debug(cmdOutput.toString());
            }
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
        LOG.info("Successfully disabled service {}", environment);
    }
}
