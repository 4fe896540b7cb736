/*
 * Chooses and builds the IServiceManager for a service environment. The manifest's service manager
 * type picks between the tab-service manager and a system manager. The system case then branches
 * on the running OS and, on Linux, on whether a supervisord configuration file is present. Any
 * other type or platform throws UnsupportedOperationException.
 */
package com.elverel.service;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Factory for obtaining instances of {@link IServiceManager}.
 */
public final class ServiceManagerFactory
{
    /**
     * Instantiates the appropriate Service Manager based on the Service Manager type
     * defined in the service environment.
     * 
     * @param serviceEnvironment environment whose manifest defines the service manager type
     * @return instance of {@link IServiceManager} for managing the service defined by the service environment.
     */
    public static IServiceManager newInstance(final ServiceEnvironment serviceEnvironment)
    {
        Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");

        final IServiceManager.ServiceManagerType managerType = serviceEnvironment.getManifest().getServiceManager();
        final IServiceManager manager;

        // Only the System and TabSvc constants have branches; any other enum constant falls to the
        // default and throws.
        switch (managerType)
        {
            case System:
                manager = getSystemServiceManager(serviceEnvironment);
                break;
            case TabSvc:
                manager = getTabServiceManager(serviceEnvironment);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported service manager type was defined in the service manifest: "
                                + managerType.toString());
        }

        return manager;
    }

    private static IServiceManager getTabServiceManager(
            final ServiceEnvironment serviceEnvironment)
    {
        // The tab manager gets the service directory plus response and request transport names,
        // both derived from the environment by TabServiceManager helpers. The response name comes
        // before the request name.
        return TabServiceManager.newInstance(
                serviceEnvironment.getServiceDir(),
                TabServiceManager.getResponseTransportName(serviceEnvironment),
                TabServiceManager.getRequestTransportName(serviceEnvironment));
    }

    private static IServiceManager getSystemServiceManager(final ServiceEnvironment serviceEnvironment)
    {
        if (Platform.isWindows())
        {
            return new WindowsServiceManager(serviceEnvironment);
        }
        else if (Platform.isLinux())
        {
            // Supervisord is chosen only when the DATA_DIR environment variable is set and
            // DATA_DIR/supervisord/supervisord.conf exists. Otherwise the plain Linux manager is
            // used.
            final String dataDir = System.getenv("DATA_DIR");
            if (dataDir != null && Files.exists(Paths.get(dataDir, "supervisord", "supervisord.conf")))
            {
                return new SupervisordServiceManager(serviceEnvironment, false);
            }
            // The second argument is true when the effective user ID is not 0, that is, when the
            // process is not running as root.
            return new LinuxServiceManager(serviceEnvironment, LinuxPosixUtils.getEUID() != 0, false);
        }
        else
        {
            throw new UnsupportedOperationException("Service platform is not supported.");
        }
    }
}
