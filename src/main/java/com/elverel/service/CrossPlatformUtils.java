package com.elverel.service;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Win32Exception;
import com.elverel.jna.Kernel32Ext;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CrossPlatformUtils provides cross-platform set of utilities, that help to emulate
 * functionality in the different operating systems.
 */
public final class CrossPlatformUtils {

  /**
   * The logger is created only when LoggerHolder is first touched, which is on the first debug
   * call.
   */
  private static class LoggerHolder {

    static final Logger LOG = LoggerFactory.getLogger(CrossPlatformUtils.class);

  }

  private CrossPlatformUtils() {
    // Throwing here also stops instantiation through reflection.
    throw new UnsupportedOperationException("Static utility class should not be instantiated.");
  }

  /**
   * Gets the path and file name of the file from which the current process was executed.
   *
   * @return Path of the current process.
   */
  public static String getCurrentProcessPath() {
    if (Platform.isWindows()) {
      return getCurrentProcessPathWindows();
    }
    if (Platform.isLinux()) {
      try {
        return LinuxPosixUtils.getExecPath();
      }
      catch (IOException e) {
        // The IOException is wrapped so callers need not declare it.
        throw new RuntimeException(e);
      }
    }

    throw new UnsupportedOperationException("Current OS platform is not supported: " + Platform.getOSType());
  }

  private static String getCurrentProcessPathWindows() {
    // A result filling the whole buffer means the path was truncated.
    char[] result = new char[32768];
    // A null module handle means the executable of the current process. The result counts chars,
    // without the terminating NUL. 32768 chars covers the longest extended-length path.
    int size = Kernel32Ext.INSTANCE.GetModuleFileName(null, result, result.length);
    if (size == 0 || size == result.length) {
      throw new RuntimeException("Failed to retrieve current process name.");
    }

    return new String(result, 0, size);
  }


  /**
   * Deletes directory and all it's contents recursively.
   *
   * @param directoryPath
   *          Path of the directory to delete, including all it's sub-folders and files.
   */
  public static void deleteDirRecursively(Path directoryPath) {
    // deleteIfExists removes a file, a symbolic link itself or an empty directory, and ignores a
    // missing path. Only a non-empty directory reaches the catch. Links are never followed, so
    // their targets are kept.
    try {
      try {
        // Try to delete as file.
        Files.deleteIfExists(directoryPath);
      }
      catch (DirectoryNotEmptyException e) {
        // If it is directory, then recursively delete content.
        File[] files = directoryPath.toFile().listFiles();
        // listFiles returns null on an I/O error. If an entry appears again before the final
        // delete, the DirectoryNotEmptyException is wrapped by the outer catch.
        if (files != null) {
          for (File file : files) {
            deleteDirRecursively(file.toPath());
          }
          // Now the folder is empty, so we can delete it.
          Files.deleteIfExists(directoryPath);
        }
        else {
          throw new RuntimeException("Runtime error occurred");
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks whether a parent path can be found in the ancestral parent tree of the
   * {@code currentPath} path.
   *
   * @param currentPath
   *          Path to check, cannot be a {@code null}.
   * @param parentToCheck
   *          Path of the parent to compare. If it can be found in the {@code currentPath} ancestral tree, then
   *          {@code true} value will be returned, {@code false} otherwise.
   * @return {@code true} if {@code parentToCheck} is ancestor of {@code currentPath},
   *         {@code false} otherwise.
   */
  public static boolean isChildPath(Path currentPath, Path parentToCheck) {
    Preconditions.checkNotNull(currentPath, "Child path cannot be null.");
    Preconditions.checkNotNull(parentToCheck, "Parent path cannot be null.");

    // Paths are made absolute but not normalised or resolved. For example, /x/y/../z is not seen
    // as lying under /x/z. A path equal to parentToCheck counts as its child.
    currentPath = currentPath.toAbsolutePath();
    parentToCheck = parentToCheck.toAbsolutePath();

    if (currentPath.equals(parentToCheck)) {
      return true;
    }
    else if (currentPath.getParent() == null) {
      return false;
    }

    // Walks up one level per call, so recursion depth equals the number of path elements.
    return isChildPath(currentPath.getParent(), parentToCheck);
  }

  /**
   * Formats name, which can be used by the client to connect to input pipe.
   *
   * @param serviceName
   *          Name of the running service.
   * @return Name of the pipe.
   */
  public static String formatInputPipeName(String serviceName) {
    Preconditions.checkNotNull(serviceName);

    if (Platform.isWindows()) {
      // Local pipe namespace; service "svc" gives \\.\pipe\svc-in.
      return String.format("\\\\.\\pipe\\%s-in", serviceName);
    }
    if (Platform.isLinux()) {
      // The directory comes from the socketDirectory system property, else java.io.tmpdir; for
      // example /tmp/svc-in. It must match formatOutputPipeName apart from the suffix.
      return Paths.get(System.getProperty("socketDirectory", System.getProperty("java.io.tmpdir")), serviceName + "-in").toString();
    }

    throw new UnsupportedOperationException("Name for name pipes not supported for this OS.");
  }

  /**
   * Formats name, which can be used by the client to connect to output pipe.
   *
   * @param serviceName
   *          Name of the running service.
   * @return Name of the pipe.
   */
  public static String formatOutputPipeName(String serviceName) {
    Preconditions.checkNotNull(serviceName);

    if (Platform.isWindows()) {
      return String.format("\\\\.\\pipe\\%s-out", serviceName);
    }
    if (Platform.isLinux()) {
      return Paths.get(System.getProperty("socketDirectory", System.getProperty("java.io.tmpdir")), serviceName + "-out").toString();
    }

    throw new UnsupportedOperationException("Name for name pipes not supported for this OS.");
  }

  /**
   * Allocate a new console for the GUI subsystem application.
   */
  public static void allocateConsole() {
    if (Platform.isWindows()) {
      LoggerHolder.LOG.debug("Allocating console for win32 app");
      // AllocConsole fails when the process already has a console, and that surfaces as a
      // Win32Exception.
      if (!Kernel32Ext.INSTANCE.AllocConsole()) {
        throw new Win32Exception(Native.getLastError());
      }
    }
    else {
      throw new UnsupportedOperationException(Platform.getOSType() + " application environment is not yet implemented");
    }
  }
}
