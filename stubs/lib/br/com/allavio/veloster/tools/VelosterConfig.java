/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.allavio.veloster.extra.DatabaseBackupHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Opens the app's database and holds it for the process. */
public class VelosterConfig {

    public static final String DATABASE_NAME = "oscontrol.db";

    private static VelosterConfig conf;

    private final Context context;
    private SQLiteDatabase database;
    private final Set<Class<?>> knownTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    private VelosterConfig(Context context) {
        this.context = context;
        open();
    }

    /**
     * Opens the database of the app the context belongs to. Calling it again for the same
     * application keeps the open database; another application (a new test run) reopens it.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (conf != null && conf.context == app) return;
        if (conf != null) conf.close();
        conf = new VelosterConfig(app);
    }

    public static synchronized VelosterConfig getConf() {
        if (conf == null) throw new IllegalStateException("VelosterConfig.init(Context) was not called");
        return conf;
    }

    public DatabaseBackupHelper getDatabaseBackupHelper() {
        return new DatabaseBackupHelper(this);
    }

    public synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public Context getContext() {
        return context;
    }

    public File getDatabaseFile() {
        return context.getDatabasePath(DATABASE_NAME);
    }

    public boolean isTableKnown(Class<?> entityClass) {
        return knownTables.contains(entityClass);
    }

    public void setTableKnown(Class<?> entityClass) {
        knownTables.add(entityClass);
    }

    /** Opens the database file; without write-ahead log, so the file alone is the whole database. */
    public synchronized void open() {
        File file = getDatabaseFile();
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.disableWriteAheadLogging();
        knownTables.clear();
    }

    public synchronized void close() {
        if (database != null) database.close();
    }
}
