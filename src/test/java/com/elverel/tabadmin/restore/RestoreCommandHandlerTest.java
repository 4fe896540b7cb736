package com.elverel.tabadmin.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.backup.ServiceInstanceBackupBuilder;
import com.elverel.tabadmin.backup.ServiceInstanceBackupBuilderTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreCommandHandlerTest {

  @TempDir
  Path m_root;
  private ServiceEnvironment m_env;
  private Path m_dataDir;
  private Path m_backup;
  private final RestoreCommandHandler m_handler = new RestoreCommandHandler();

  /** Backs up the service, then changes its data. */
  @BeforeEach
  void backUpAndChangeTheData() throws Exception {
    m_env = ServiceInstanceBackupBuilderTest.newServiceWithData(m_root);
    m_dataDir = m_env.getDataDir();
    m_backup = Paths.get(new ServiceInstanceBackupBuilder(m_env).build().getBackupFile());
    Files.writeString(m_dataDir.resolve("a.txt"), "changed");
    Files.writeString(m_dataDir.resolve("c.txt"), "new");
  }

  @Test
  void beginAndCommitGiveBackTheDataOfTheBackup() throws Exception {
    m_handler.begin(m_backup);
    m_handler.commit(m_backup);

    assertEquals("one", Files.readString(m_dataDir.resolve("a.txt")));
    assertEquals("two", Files.readString(m_dataDir.resolve("sub").resolve("b.txt")));
    assertFalse(Files.exists(m_dataDir.resolve("c.txt")));
    assertEquals(List.of(m_dataDir), listServiceDataDirs());
  }

  @Test
  void rollbackKeepsTheCurrentData() throws Exception {
    m_handler.begin(m_backup);
    m_handler.rollback(m_backup);

    assertEquals("changed", Files.readString(m_dataDir.resolve("a.txt")));
    assertEquals("new", Files.readString(m_dataDir.resolve("c.txt")));
    assertEquals(List.of(m_dataDir), listServiceDataDirs());
  }

  @Test
  void aBackupThatDoesNotExistIsRefusedAndTheDataKept() throws Exception {
    Path missing = m_root.resolve("missing.zip");

    assertThrows(RuntimeException.class, () -> m_handler.begin(missing));
    assertEquals("changed", Files.readString(m_dataDir.resolve("a.txt")));
    assertEquals(List.of(m_dataDir), listServiceDataDirs());
  }

  @Test
  void determineRequiredWritesTheFilesThatTheManifestNames() throws Exception {
    Path manifest = Files.writeString(m_root.resolve("manifest.txt"), "a.txt\nsub/b.txt\n");
    Path output = Files.createFile(m_root.resolve("required.txt"));

    m_handler.determineRequired(manifest).write(output, m_env.getDataDir());

    assertEquals(List.of(m_dataDir.resolve("a.txt").toString(), m_dataDir.resolve("sub/b.txt").toString()),
            Files.readAllLines(output));
  }

  private List<Path> listServiceDataDirs() throws Exception {
    try (var dirs = Files.list(m_dataDir.getParent())) {
      return dirs.toList();
    }
  }
}
