/*
 * Restores a service's data directory from a zip backup in two phases. The target directory is not
 * passed in: begin, commit and rollback each reopen the backup, read the path from its zip
 * comment, and derive the staging directory as a sibling named <dir>.restore-staging. begin must
 * run before commit, which checks that the staging directory exists; rollback removes only
 * staging. determineRequired reads a separate manifest of required files into RestoreRequirements.
 */
package com.elverel.tabadmin.restore;

import com.elverel.service.CrossPlatformUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores a backup made by ServiceInstanceBackupBuilder. The backup names, in its zip comment, the data
 * directory that it was taken from: begin unpacks the backup into a staging directory beside it, commit
 * swaps the staging directory in, rollback drops it and keeps the current data.
 */
public class RestoreCommandHandler {
  private static Logger s_logger = LoggerFactory.getLogger(RestoreCommandHandler.class);

  public void begin(Path backup) {
    try (ZipFile zip = new ZipFile(backup.toFile())) {
      Path staging = getStagingDir(Paths.get(zip.getComment()));
      // Clearing an earlier staging directory first lets begin be repeated, since Files.copy below
      // fails on a file that already exists.
      CrossPlatformUtils.deleteDirRecursively(staging);
      Files.createDirectories(staging);
      for (ZipEntry entry : Collections.list(zip.entries())) {
        Path target = staging.resolve(entry.getName()).normalize();
        // Rejects entries such as ../x whose normalized path leaves the staging directory, so
        // extraction never writes outside it.
        if (!target.startsWith(staging.normalize())) {
          throw new IOException("The entry " + entry.getName() + " of " + backup + " is outside " + staging);
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          // Creates the parents of a file whose directory entry is absent or comes later in the
          // zip.
          Files.createDirectories(target.getParent());
          try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target);
          }
        }
      }
      s_logger.info("Unpacked {} into {}", backup, staging);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void commit(Path backup) {
    try {
      Path dataDir = getDataDir(backup);
      Path staging = getStagingDir(dataDir);
      if (!Files.isDirectory(staging)) {
        throw new IllegalStateException("No restore was begun for " + dataDir);
      }
      // The old data directory is deleted before the move, because Files.move renames staging to
      // the data directory's path and fails if that path still exists.
      CrossPlatformUtils.deleteDirRecursively(dataDir);
      Files.move(staging, dataDir);
      s_logger.info("Restored {} into {}", backup, dataDir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void rollback(Path backup) {
    try {
      CrossPlatformUtils.deleteDirRecursively(getStagingDir(getDataDir(backup)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The required files are the files that the manifest names, one per line.
   */
  public RestoreRequirements determineRequired(Path manifestPath) throws IOException {
    return new RestoreRequirements(Files.readAllLines(manifestPath).stream()
            .filter(line -> !line.isBlank())
            .map(line -> Paths.get(line.trim()))
            .collect(Collectors.toList()));
  }

  private static Path getDataDir(Path backup) throws IOException {
    try (ZipFile zip = new ZipFile(backup.toFile())) {
      return Paths.get(zip.getComment());
    }
  }

  private static Path getStagingDir(Path dataDir) {
    // For /var/data/pg the staging directory is /var/data/pg.restore-staging.
    return dataDir.resolveSibling(dataDir.getFileName() + ".restore-staging");
  }
}
