/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.extra;

import android.content.Context;

import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Copies the database file to the backup folder (br.com.allavio.db.backupPath under the app's
 * external files folder) as backup_yyyyMMdd_HHmmss.db, lists the copies and restores one.
 */
public class DatabaseBackupHelper {

    private static final String PREFIX = "backup_";
    private static final String SUFFIX = ".db";
    private static final String STAMP = "yyyyMMdd_HHmmss";

    private final VelosterConfig conf;

    public DatabaseBackupHelper(VelosterConfig conf) {
        this.conf = conf;
    }

    public File getBackupFolder() {
        Context context = conf.getContext();
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), VelosterResource.getProperty("br.com.allavio.db.backupPath"));
    }

    public void doBackup() throws BackupException {
        File folder = getBackupFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new BackupException("Não foi possível criar a pasta de backup " + folder);
        }
        String name = PREFIX + new SimpleDateFormat(STAMP, Locale.US).format(new Date()) + SUFFIX;
        synchronized (conf) {
            try {
                copy(conf.getDatabaseFile(), new File(folder, name));
            } catch (IOException e) {
                throw new BackupException("Erro ao copiar a base de dados: " + e.getMessage(), e);
            }
        }
    }

    /** Replaces the database by the copy and reopens it. */
    public void doRestore(BackupInfo info) throws BackupException {
        File backup = new File(info.getLocation());
        if (!backup.isFile()) {
            throw new BackupException("O backup " + backup.getName() + " não foi encontrado.");
        }
        synchronized (conf) {
            conf.close();
            try {
                new File(conf.getDatabaseFile().getPath() + "-journal").delete();
                copy(backup, conf.getDatabaseFile());
            } catch (IOException e) {
                throw new BackupException("Erro ao restaurar a base de dados: " + e.getMessage(), e);
            } finally {
                conf.open();
            }
        }
    }

    /** The copies in the backup folder, newest or oldest first; never null. */
    public List<BackupInfo> listOldBackups(final boolean newestFirst) {
        List<BackupInfo> list = new ArrayList<BackupInfo>();
        File[] files = getBackupFolder().listFiles();
        for (File f : files != null ? files : new File[0]) {
            String name = f.getName();
            if (!name.startsWith(PREFIX) || !name.endsWith(SUFFIX)) continue;
            try {
                Date date = new SimpleDateFormat(STAMP, Locale.US).parse(name.substring(PREFIX.length(), name.length() - SUFFIX.length()));
                list.add(new BackupInfo(date, f.getAbsolutePath()));
            } catch (ParseException e) {
                // not one of ours
            }
        }
        Collections.sort(list, new Comparator<BackupInfo>() {
            @Override
            public int compare(BackupInfo a, BackupInfo b) {
                return newestFirst ? b.getDate().compareTo(a.getDate()) : a.getDate().compareTo(b.getDate());
            }
        });
        return list;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
