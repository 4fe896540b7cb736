/*
 * Exposes a server executable's names, numeric instance id and version, plus the paths of its
 * service, cache, config, crash-dump, data, log and temp directories.
 */
package com.elverel.service;

import java.nio.file.Path;

/**
 * Provides the runtime information for a server executable.
 */
public interface IServiceEnvironment {

    String getBaseName();

    String getInstanceName();

    int getInstanceId();

    String getVersion();

    Path getServiceDir();

    Path getCacheDir();

    Path getConfigDir();

    Path getCrashDumpDir();

    Path getDataDir();

    Path getLogDir();

    Path getTempDir();
}
