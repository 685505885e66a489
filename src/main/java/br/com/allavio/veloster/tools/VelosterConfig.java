package br.com.allavio.veloster.tools;

import android.content.Context;

import br.com.allavio.veloster.extra.DatabaseBackupHelper;

/** Opens the app's database and holds it for the process. */
public class VelosterConfig {

    public static void init(Context context) { throw new UnsupportedOperationException(); }

    public static VelosterConfig getConf() { throw new UnsupportedOperationException(); }

    public DatabaseBackupHelper getDatabaseBackupHelper() { throw new UnsupportedOperationException(); }
}
