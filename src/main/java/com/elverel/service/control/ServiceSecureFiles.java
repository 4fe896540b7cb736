package com.elverel.service.control;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class ServiceSecureFiles {

  /*
   * Returns a Set of the service directory's files that need to be locked down: manifest.json,
   * symlinked directories and .cmd files.
   */
  public static Set<Path> getLockedDownFileSet(Path serviceDir) {
    Set<Path> results = new HashSet<>();
    // Added even when manifest.json does not exist.
    results.add(serviceDir.resolve("manifest.json"));

    // serviceDir must be a readable directory, since listFiles returns null otherwise; only
    // top-level entries are checked.
    File[] files = serviceDir.toFile().listFiles();
    for (File file : files) {
      if (file.isDirectory() && Files.isSymbolicLink(file.toPath())) {
        results.add(file.toPath());
      }
      else if (file.toPath().toString().endsWith(".cmd")) {
        results.add(file.toPath());
      }
    }

    return results;
  }
}
