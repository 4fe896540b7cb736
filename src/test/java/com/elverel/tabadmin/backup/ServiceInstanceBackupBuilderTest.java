package com.elverel.tabadmin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.ServiceEnvironment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServiceInstanceBackupBuilderTest {

  @TempDir
  Path m_root;
  private ServiceEnvironment m_env;

  /**
   * Makes the service sample_0 in root, with the data files a.txt ("one") and sub/b.txt ("two").
   * Shared by the restore and ziplogs tests.
   */
  public static ServiceEnvironment newServiceWithData(Path root) throws IOException {
    Files.writeString(root.resolve("environment.json"), "{\"clusterId\": \"c1\", \"configName\": \"tabsvc\", \"roots\": {"
            + "\"cache\": \"" + root.resolve("cache") + "\", \"configuration\": \"" + root.resolve("config")
            + "\", \"crashDump\": \"" + root.resolve("crash") + "\", \"data\": \"" + root.resolve("data")
            + "\", \"log\": \"" + root.resolve("logs") + "\", \"temp\": \"" + root.resolve("temp") + "\"}}");
    Path serviceDir = Files.createDirectory(root.resolve("sample_0.20261.1"));
    Files.writeString(serviceDir.resolve("manifest.json"), "{\"baseName\": \"sample\"}");
    ServiceEnvironment env = ServiceEnvironment.newEnvironmentFromDirectory(serviceDir);
    Files.createDirectories(env.getDataDir().resolve("sub"));
    Files.writeString(env.getDataDir().resolve("a.txt"), "one");
    Files.writeString(env.getDataDir().resolve("sub").resolve("b.txt"), "two");
    return env;
  }

  @BeforeEach
  void makeService() throws IOException {
    m_env = newServiceWithData(m_root);
  }

  @Test
  void backupPrintsASuccessfulResultNamingAZipInTheTempDirectory() throws Exception {
    BackupResult result = new ServiceInstanceBackupBuilder(m_env).build();

    JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(result));
    assertEquals("SUCCESS", json.get("status").asText());
    Path backupFile = Paths.get(json.get("backupFile").asText());
    assertEquals(m_env.getTempDir(), backupFile.getParent());
    assertTrue(Files.isRegularFile(backupFile));
  }

  @Test
  void estimateGivesAndWritesTheSizeOfTheData() throws Exception {
    ServiceInstanceBackupBuilder bb = new ServiceInstanceBackupBuilder(m_env);

    assertEquals("{\"estimatedSizeBytes\":6}", ServiceInstanceBackupEstimateMapper.serializeToString(bb.estimateBackupSize()));

    Path outFilePath = m_root.resolve("estimate.json");
    Files.write(outFilePath, ServiceInstanceBackupEstimateMapper.serialize(bb.estimateBackupSize()));
    assertEquals(6, new ObjectMapper().readTree(outFilePath.toFile()).get("estimatedSizeBytes").asLong());
  }
}
