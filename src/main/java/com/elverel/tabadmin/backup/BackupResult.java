package com.elverel.tabadmin.backup;

/**
 * The result of a backup, printed as JSON by the backup command: its status and the backup file.
 */
public class BackupResult {

  /**
   * The ordinal of a status is the exit code of the backup command, so SUCCESS comes first.
   */
  public enum Status {
    /**
     * Ordinal 0 is the exit code of success. A constant added before it would shift every exit
     * code.
     */
    SUCCESS,
    FAILED
  }

  private final Status m_status;
  private final String m_backupFile;

  public BackupResult(Status status, String backupFile) {
    m_status = status;
    m_backupFile = backupFile;
  }

  public Status getStatus() {
    return m_status;
  }

  /**
   * Gets the path of the backup file, or null if the backup failed.
   */
  public String getBackupFile() {
    return m_backupFile;
  }
}
