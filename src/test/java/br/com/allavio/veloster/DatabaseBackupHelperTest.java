package br.com.allavio.veloster;

import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.veloster.extra.BackupException;
import br.com.allavio.veloster.extra.BackupInfo;
import br.com.allavio.veloster.extra.DatabaseBackupHelper;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;
import br.com.allavio.veloster.tools.VelosterResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;

/** Backup of the database file to the backup folder, listing and restore. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupHelperTest {

    @Before
    public void open() {
        VelosterConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void backupThenRestore() throws Exception {
        EquipeRepository repo = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
        repo.persist(new Equipe("Antes"));
        DatabaseBackupHelper helper = VelosterConfig.getConf().getDatabaseBackupHelper();
        helper.doBackup();

        List<BackupInfo> backups = helper.listOldBackups(true);
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).getLocation().contains(VelosterResource.getProperty("br.com.allavio.db.backupPath")));

        repo.persist(new Equipe("Depois"));
        assertEquals(2, repo.count());

        helper.doRestore(backups.get(0));
        assertEquals(1, repo.count());
        assertEquals("Antes", repo.list().get(0).getDescricao());
        // the restored database takes writes
        repo.persist(new Equipe("Nova"));
        assertEquals(2, repo.count());
    }

    @Test
    public void listNewestFirstAndRestoreOfMissingCopyFails() throws Exception {
        DatabaseBackupHelper helper = VelosterConfig.getConf().getDatabaseBackupHelper();
        File folder = helper.getBackupFolder();
        assertTrue(folder.mkdirs());
        new File(folder, "backup_20200101_100000.db").createNewFile();
        new File(folder, "backup_20240101_100000.db").createNewFile();
        new File(folder, "other.txt").createNewFile();

        List<BackupInfo> backups = helper.listOldBackups(true);
        assertEquals(2, backups.size());
        assertTrue(backups.get(0).getDate().after(backups.get(1).getDate()));

        new File(backups.get(0).getLocation()).delete();
        try {
            helper.doRestore(backups.get(0));
            fail();
        } catch (BackupException expected) {
        }
    }
}
