package com.elverel.tabadmin.ziplogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.backup.ServiceInstanceBackupBuilderTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceInstanceZipLogBuilderTest {

  @TempDir
  Path m_root;

  @Test
  void ziplogsGivesAZipOfTheLogAndConfigFiles() throws Exception {
    ServiceEnvironment env = ServiceInstanceBackupBuilderTest.newServiceWithData(m_root);
    Files.createDirectories(env.getLogDir().resolve("old"));
    Files.writeString(env.getLogDir().resolve("sample.log"), "started");
    Files.writeString(env.getLogDir().resolve("old").resolve("sample.log.1"), "stopped");
    Files.createDirectories(env.getConfigDir());
    Files.writeString(env.getConfigDir().resolve("workgroup.yml"), "a: 1");

    ServiceInstanceZipLogBuilder builder = new ServiceInstanceZipLogBuilder(env);
    Path output = builder.build();

    assertFalse(builder.hasErrors());
    assertEquals(env.getTempDir(), output.getParent());
    try (ZipFile zip = new ZipFile(output.toFile())) {
      Set<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).collect(Collectors.toSet());
      assertEquals(Set.of("logs/sample.log", "logs/old/sample.log.1", "config/workgroup.yml"), names);
    }
  }
}
