package com.elverel.tabadmin.restore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The files that a restore requires.
 */
public class RestoreRequirements {
  private final List<Path> m_requiredFiles;

  RestoreRequirements(List<Path> requiredFiles) {
    // The list is kept as given, not copied, and getRequiredFiles returns that same list.
    m_requiredFiles = requiredFiles;
  }

  public Collection<Path> getRequiredFiles() {
    return m_requiredFiles;
  }

  /**
   * Writes the required files, one per line, each as its path in the given data directory.
   */
  public void write(Path outputPath, Path dataDir) throws IOException {
    Files.write(outputPath, m_requiredFiles.stream()
            .map(file -> dataDir.resolve(file).toString())
            .collect(Collectors.toList()));
  }
}
