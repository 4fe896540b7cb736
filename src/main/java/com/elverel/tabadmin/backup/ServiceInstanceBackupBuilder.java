package com.elverel.tabadmin.backup;

import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.file.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs up the data directory of a service into a zip file in the service's temp directory.
 * The comment of the zip file holds the data directory, where a restore of the backup puts the files back.
 */
public class ServiceInstanceBackupBuilder {
  private static Logger s_logger = LoggerFactory.getLogger(ServiceInstanceBackupBuilder.class);

  private final ServiceEnvironment m_serviceEnvironment;

  public ServiceInstanceBackupBuilder(ServiceEnvironment serviceEnvironment) {
    m_serviceEnvironment = serviceEnvironment;
  }

  public BackupResult build() {
    Path dataDir = m_serviceEnvironment.getDataDir();
    Path backupFile = m_serviceEnvironment.getTempDir().resolve(m_serviceEnvironment.getInstanceName() + "-backup.zip");
    try {
      // The temp directory may not exist yet, and newOutputStream fails without its parent.
      Files.createDirectories(backupFile.getParent());
      // Closing the zip writes its central directory and comment. Without that close, the file is
      // not a readable archive.
      try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(backupFile));
           Stream<Path> paths = Files.walk(dataDir)) {
        zip.setComment(dataDir.toAbsolutePath().toString());
        // Files.walk yields the root first. It is left out because its relative name would be
        // empty.
        Iterator<Path> it = paths.filter(path -> !path.equals(dataDir)).iterator();
        while (it.hasNext()) {
          Path path = it.next();
          // Example: a\b.txt under the data directory becomes the entry a/b.txt.
          String name = FilenameUtils.separatorsToUnix(dataDir.relativize(path).toString());
          if (Files.isDirectory(path)) {
            // The trailing slash marks a directory entry, which keeps empty directories in the
            // backup.
            zip.putNextEntry(new ZipEntry(name + "/"));
          } else {
            zip.putNextEntry(new ZipEntry(name));
            Files.copy(path, zip);
          }
          zip.closeEntry();
        }
      }
      s_logger.info("Backed up {} to {}", dataDir, backupFile);
      return new BackupResult(BackupResult.Status.SUCCESS, backupFile.toString());
    } catch (IOException | UncheckedIOException e) {
      s_logger.error("Backup of {} failed", dataDir, e);
      return new BackupResult(BackupResult.Status.FAILED, null);
    }
  }

  /**
   * Estimates the size of the backup as the size of the data directory.
   */
  public long estimateBackupSize() throws IOException {
    // The sum of the file sizes before compression.
    return PathUtils.sizeOf(m_serviceEnvironment.getDataDir());
  }
}
