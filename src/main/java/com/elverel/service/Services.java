/*
 * Static helpers that build service and package file and directory names, expand an action
 * template into a command line, and hold the limits that ServiceIdentity's validators read.
 * Package names and versions use the same rules as service base names and versions.
 */
package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.exec.CommandLine;

/** Static helpers and constant values for services */
public final class Services
{
    private Services()
    {
        // Throws even if the constructor is reached through reflection.
        throw new IllegalStateException("Cannot initialize an environment of the static class.");
    }

    public static Path getServiceManifestPath(final Path serviceDir)
    {
        return serviceDir.resolve("manifest.json");
    }

    public static Path getEnvironmentManifestPath(final Path environmentRootDir)
    {
        return environmentRootDir.resolve("environment.json");
    }

    public static void validatePackageName(final String packageName)
    {
        ServiceIdentity.validateBaseName(packageName);
    }

    public static void validatePackageVersion(final String packageVersion)
    {
        ServiceIdentity.validateVersion(packageVersion);
    }

    public static String getPackageDirectoryName(final String packageName, final String packageVersion)
    {
        Services.validatePackageName(packageName);
        Services.validatePackageVersion(packageVersion);
        // ("core", "1.2") gives "core.1.2".
        return packageName + "." + packageVersion;
    }

    public static String getActionCommandLine(final ServiceEnvironment serviceEnvironment, final String action)
    {
        Preconditions.checkNotNull(serviceEnvironment, "Action cannot be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(action), "Action cannot be null or empty.");
        // commons-exec replaces ${key} placeholders in the action with these values. For example,
        // "${root}/bin/start${cmd.ext} -v" on Linux, with a service directory of /opt/svc, expands
        // to executable "/opt/svc/bin/start.sh" and argument "-v".
        final Map<String, String> substitutionMap = new HashMap<String, String>();
        substitutionMap.put("root", serviceEnvironment.getServiceDir().toString());
        substitutionMap.put("data.dir", serviceEnvironment.getDataDir().toString());
        substitutionMap.put("instanceid", Integer.toString(serviceEnvironment.getInstanceId()));
        substitutionMap.put("basename", serviceEnvironment.getBaseName());
        substitutionMap.put("exe.ext", getExecutableFileExtension());
        substitutionMap.put("cmd.ext", getCmdFileExtension());

        final CommandLine parsedCommandLine = CommandLine.parse(action, substitutionMap);
        final StringBuilder commandLineBuilder = new StringBuilder();
        // The executable is wrapped in double quotes so a path containing spaces stays one token.
        // Arguments follow, each after a single space, giving "\"/opt/svc/bin/start.sh\" -v".
        commandLineBuilder.append('"');
        commandLineBuilder.append(parsedCommandLine.getExecutable());
        commandLineBuilder.append('"');
        for (final String argument : parsedCommandLine.getArguments())
        {
            commandLineBuilder.append(' ');
            commandLineBuilder.append(argument);
        }
        return commandLineBuilder.toString();
    }

    public static String getCmdFileExtension()
    {
        return Platform.isWindows() ? ".cmd" : ".sh";
    }

    public static String getExecutableFileExtension()
    {
        // Returns an empty string off Windows, so "${exe.ext}" disappears from Linux command
        // lines.
        return Platform.isWindows() ? ".exe" : "";
    }

    /**
     * Base names may be 3 to 20 characters, instance IDs 0 to 99, and versions at most 50
     * characters.
     */
    public static final int MIN_SERVICE_BASE_NAME_LENGTH = 3;
    public static final int MAX_SERVICE_BASE_NAME_LENGTH = 20;
    public static final int MAX_INSTANCE_ID = 99;
    public static final int MAX_SERVICE_VERSION_LENGTH = 50;
}
