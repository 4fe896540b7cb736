/*
 * Builds a zip of one service instance's log and config directories. build writes
 * <instanceName>-logs.zip into the temp directory, replacing any earlier file, and walks each
 * directory recursively to add every regular file in it. hasErrors afterwards reports whether any
 * file was skipped.
 */
package com.elverel.tabadmin.ziplogs;

import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the log and configuration files of a service into a zip file in the service's temp directory,
 * under "logs/" and "config/". Files that cannot be read are left out and counted as errors.
 */
public class ServiceInstanceZipLogBuilder {
  private static Logger s_logger = LoggerFactory.getLogger(ServiceInstanceZipLogBuilder.class);

  private final ServiceEnvironment m_serviceEnvironment;
  /**
   * Set by addDirectory when a file cannot be added and never cleared, so across repeated builds
   * it reports any failure so far.
   */
  private boolean m_hasErrors;

  public ServiceInstanceZipLogBuilder(ServiceEnvironment serviceEnvironment) {
    m_serviceEnvironment = serviceEnvironment;
  }

  public Path build() throws IOException {
    Path output = m_serviceEnvironment.getTempDir().resolve(m_serviceEnvironment.getInstanceName() + "-logs.zip");
    Files.createDirectories(output.getParent());
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) {
      addDirectory(zip, m_serviceEnvironment.getLogDir(), "logs");
      addDirectory(zip, m_serviceEnvironment.getConfigDir(), "config");
    }
    return output;
  }

  public boolean hasErrors() {
    return m_hasErrors;
  }

  private void addDirectory(ZipOutputStream zip, Path dir, String prefix) throws IOException {
    // A missing directory adds nothing and is not counted as an error.
    if (!Files.isDirectory(dir)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(dir)) {
      Iterator<Path> it = paths.filter(Files::isRegularFile).iterator();
      while (it.hasNext()) {
        Path file = it.next();
        try (InputStream in = Files.newInputStream(file)) {
          // The file is opened before its entry is started, so a file that cannot be opened adds
          // no entry. Entry names use forward slashes, for example logs/sub/app.log.
          zip.putNextEntry(new ZipEntry(prefix + "/" + FilenameUtils.separatorsToUnix(dir.relativize(file).toString())));
          in.transferTo(zip);
          zip.closeEntry();
        } catch (IOException e) {
          s_logger.warn("Could not add {} to {}", file, prefix, e);
          m_hasErrors = true;
        }
      }
    }
  }
}
