/*
 * Creates an ISystemProcess for an application, command line and working directory, checking first
 * that all three strings are non-empty and that the directory exists. Only Windows is supported;
 * other platforms throw UnsupportedOperationException.
 */
package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.service.win32.Win32SystemProcess;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Factory class to create instances of {@link ISystemProcess}. Users of the class should not be aware of the
 * underlying operating system.
 */
public final class SystemProcessFactory
{
    public static ISystemProcess newInstance(
            final String applicationName,
            final String commandLine,
            final String currentDir,
            final ISystemProcessCallback onExitCallback) throws FileNotFoundException
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(applicationName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandLine));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(currentDir));
        // A missing directory throws the checked FileNotFoundException, with the path as its
        // message, before the platform is checked.
        if (!Files.exists(Paths.get(currentDir)))
        {
            throw new FileNotFoundException(currentDir);
        }

        if (Platform.isWindows())
        {
            // onExitCallback is not checked and is passed along as given.
            return new Win32SystemProcess(applicationName, commandLine, currentDir, onExitCallback);
        }
        else
        {
            throw new UnsupportedOperationException("Linux processes are not yet implemented");
        }
    }
}
