package br.com.allavio.veloster.extra;

import java.util.List;

/** Copies the database file to the backup folder and back. */
public class DatabaseBackupHelper {

    public void doBackup() throws BackupException { throw new UnsupportedOperationException(); }

    public void doRestore(BackupInfo info) throws BackupException { throw new UnsupportedOperationException(); }

    public List<BackupInfo> listOldBackups(boolean newestFirst) { throw new UnsupportedOperationException(); }
}
