/*
 * Base for writing a launch script for a service. Subclasses build the command and call a
 * protected saveRunCommandScript overload, which prefixes the platform header, writes the file as
 * US-ASCII and marks it executable. A CommandLine is flattened to one space-joined line before it
 * reaches the string overload.
 */
package com.elverel.service.helpers;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;

/**
 * This drives generation of the run configuration and script file for various executables, and
 * various OS's
 */
public abstract class ExecutableServiceRunConfiguration {
  private final ServiceEnvironment m_env;

  public ExecutableServiceRunConfiguration(final ServiceEnvironment env) {
    // Null is rejected here, so getServiceEnvironment never returns null.
    Preconditions.checkNotNull(env);
    m_env = env;
  }
  
  /**
   * Fills out and saves the run command scripts.
   * @throws ConfigurationException
   */
  public abstract void saveRunCommandScript();
  
  public ServiceEnvironment getServiceEnvironment() {
    return m_env;
  }

  /**
   * Writes the complete command line provided to the script at scriptFile path.
   */
  protected void saveRunCommandScript(final Path scriptFile, final CommandLine command) {
    Preconditions.checkNotNull(scriptFile);
    Preconditions.checkNotNull(command);
    
    // For example, executable "java" with arguments "-Xmx1g" and "Main" gives "java -Xmx1g Main";
    // join adds no quoting of its own.
    final String singleCommandLine = String.join(" ", command.toStrings());
    saveRunCommandScript(scriptFile, singleCommandLine);
  }
  
  protected void saveRunCommandScript(final Path scriptFile, final String scriptFileContents) {
    try {
      // Header plus one command line; on Linux this gives "#!/bin/bash\njava Main\n". The file's
      // old content is replaced, not appended to.
      final String fullCommandScript = getScriptHeader() + scriptFileContents + System.lineSeparator();
      FileUtils.write(scriptFile.toFile(), fullCommandScript, StandardCharsets.US_ASCII);
      
      // Add execute permission for owner and group where POSIX attributes are supported
      PosixFileAttributeView posixView = Files.getFileAttributeView (scriptFile, PosixFileAttributeView.class);
      if(posixView != null) {
        // Existing permission bits are kept and only owner and group execute are added, so
        // rw-r----- becomes rwxr-x---.
        Set<PosixFilePermission> existingPerms = posixView.readAttributes().permissions();
        existingPerms.add(PosixFilePermission.OWNER_EXECUTE);
        existingPerms.add(PosixFilePermission.GROUP_EXECUTE);
        posixView.setPermissions(existingPerms);
      } else {
        // Without POSIX attribute support the java.io.File fallback is used, and its one-argument
        // form sets the flag for the owner only.
        scriptFile.toFile().setExecutable(true);
      }
    } catch (IOException e) {
      // IOExceptions from the write or the permission change are rethrown as a
      // ConfigurationException carrying FAILED_CREATE_RUN_CONFIG.
      throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_CREATE_RUN_CONFIG,
          "Failed to save run command.", e);
    }
  }
  
  public static String getScriptHeader() {
    // Windows scripts get no header; on other platforms a bash shebang line comes first.
    return Platform.isWindows() ? "" :
        "#!/bin/bash" + System.lineSeparator();
  }
}
