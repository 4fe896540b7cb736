/*
 * Helpers for process startup. They locate the service environment, set the system properties that
 * tell log4j and log4j2 where their configuration and log files are, and end the process when
 * startup fails. The logging helpers only set properties, so they only take effect if they run
 * before the logging library reads its configuration.
 */
package com.elverel.service;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class StartupHelpers
{

    public static ServiceEnvironment inferServiceEnvironment()
    {
        final ServiceEnvironment serviceEnvironment;
        // A non-empty serviceDirectoryOverride system property names the service directory
        // directly. Otherwise the directory is two levels above the running executable, so
        // /opt/svc/bin/app gives /opt/svc.
        final String serviceDirectoryOverride = System.getProperty("serviceDirectoryOverride");
        if (Strings.isNullOrEmpty(serviceDirectoryOverride))
        {
            final Path executablePath = Paths.get(CrossPlatformUtils.getCurrentProcessPath());
            serviceEnvironment = ServiceEnvironment.newEnvironmentFromDirectory(executablePath.getParent()
                    .getParent());
        }
        else
        {
            serviceEnvironment = ServiceEnvironment.newEnvironmentFromDirectory(Paths.get(serviceDirectoryOverride));
        }
        return serviceEnvironment;
    }

    public static ServiceEnvironment inferTabServiceEnvironment()
    {
        // Wraps the inferred environment as a tab-service environment.
        return TabServiceEnvironment.newEnvironment(inferServiceEnvironment());
    }

    // Helper method to point log4j2 at the control app's logging configuration
    public static void setLog4j2ConfigurationForControlApp(final ServiceEnvironment environment)
    {
        System.setProperty("log4j.configurationFile",
                environment.getConfigDir().resolve("controlapp.log4j2.xml").toString());
    }

    // Helper method to set the log4j configuration file
    public static void setLoggingFile(final ServiceEnvironment environment, final String logFilename)
    {
        // First, set the configuration file to use by finding it relative to the data directory
        final Path log4jConfPath = environment.getDataDir().resolve("conf").resolve("log4j.xml");
        // When the file is missing, its directory is created and the bundled log4j.xml resource is
        // copied there; the resource name is resolved against this class's package. An existing
        // file is never overwritten, so local edits are kept. Any I/O error becomes an unchecked
        // exception.
        if (!Files.exists(log4jConfPath))
        {
            try
            {
                Files.createDirectories(log4jConfPath.getParent());
                FileUtils.copyURLToFile(StartupHelpers.class.getResource("log4j.xml"), log4jConfPath.toFile());
            }
            catch (final IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        final String log4jUrlString;
        try
        {
            // log4j reads this property as a URL, so the path is turned into a file: URL.
            log4jUrlString = log4jConfPath.toUri().toURL().toString();
        }
        catch (final MalformedURLException e)
        {
            throw new RuntimeException(e);
        }
        System.setProperty("log4j.configuration", log4jUrlString);

        // Then, indicate where the logs are supposed to go
        final Path logPath = environment.getLogDir().resolve(logFilename);

        // Points the log output at the named file in the environment's log directory, for example
        // app.log.
        System.setProperty("logging.file", logPath.toString());
    }

    // Helper method to handle a startup Exception
    public static void handleStartupException(final Logger logger, final Exception ex)
    {
        // Falls back to standard error when no logger is available yet. Either way the process
        // exits with status 1, so this method never returns normally.
        if (logger != null)
        {
            logger.error("Exception while starting process.", ex);
        }
        else
        {
            System.err.println("Exception while starting process.");
            ex.printStackTrace();
        }

        // Exit with a non-zero status
        System.exit(1);
    }
}
