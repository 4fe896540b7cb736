/*
 * Exposes install, uninstall, enable, disable, restart and run as @Command methods. The first five
 * forward to an IServiceManager taken from a supplier, and run starts a platform-specific runner
 * directly. The default constructor memoizes ServiceManagerFactory.newInstance, so the manager is
 * built on first use and then reused. The other constructor accepts any manager source, which is
 * cached only if that supplier caches.
 */
package com.elverel.service;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.sun.jna.Platform;
import com.elverel.commandline.Command;

/**
 * Commands that manage and run the service environment through the configured service manager.
 */
public class SystemServiceManagerCommands
{
    public SystemServiceManagerCommands(final ServiceEnvironment serviceEnvironment, final IServiceImplementation serviceImplementation)
    {
        // Guava's memoized supplier is accepted as a java.util.function.Supplier. If the factory
        // throws, nothing is cached and the next call tries again.
        this(serviceEnvironment, serviceImplementation, Suppliers.memoize(
                new Supplier<IServiceManager>()
                {
                    @Override
                    public IServiceManager get()
                    {
                        return ServiceManagerFactory.newInstance(serviceEnvironment);
                    }
                }));
    }

    public SystemServiceManagerCommands(final ServiceEnvironment serviceEnvironment, final IServiceImplementation serviceImplementation,
            final java.util.function.Supplier<IServiceManager> serviceManagerSupplier)
    {
        m_serviceEnvironment = serviceEnvironment;
        m_serviceImplementation = serviceImplementation;
        m_serviceManagerSupplier = serviceManagerSupplier;
    }

    /**
     * Every manager command calls this, so no manager is built until one of them runs. run does
     * not use it.
     */
    public IServiceManager getServiceManager()
    {
        return m_serviceManagerSupplier.get();
    }

    @Command(description = "Installs the service environment.")
    public void install(final String... args)
    {
        // The arguments are ignored by this and the other commands.
        getServiceManager().install();
    }

    @Command(description = "Uninstalls the service environment.")
    public void uninstall(final String... args)
    {
        getServiceManager().uninstall();
    }

    @Command(description = "Enables and starts the service environment.")
    public void enable(final String... args)
    {
        getServiceManager().enable();
    }

    @Command(description = "Disables and stops the service environment.")
    public void disable(final String... args)
    {
        getServiceManager().disable();
    }

    @Command(description = "Restart the service environment if that service was running.")
    public void restart(final String... args)
    {
        getServiceManager().restart();
    }

    @Command(description = "runs the environment")
    public void run(final String... args)
    {
        // Windows uses WindowsServiceRunner and Linux uses PassthroughServiceRunner; any other
        // platform throws.
        if (Platform.isWindows())
        {
            new WindowsServiceRunner(m_serviceEnvironment, m_serviceImplementation).run();
        }
        else if (Platform.isLinux())
        {
            new PassthroughServiceRunner(m_serviceEnvironment, m_serviceImplementation).run();
        }
        else
        {
            throw new UnsupportedOperationException("Service platform is not supported.");
        }
    }

    /**
     * Protected so subclasses can build their own commands on the same environment and
     * implementation.
     */
    protected final ServiceEnvironment m_serviceEnvironment;
    protected final IServiceImplementation m_serviceImplementation;
    private final java.util.function.Supplier<IServiceManager> m_serviceManagerSupplier;
}
