/*
 * Holds one process-wide SQLite database handle; open creates it at the given path, and close
 * releases it.
 */
package tw.com.peltanor.app.util;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static SQLiteDatabase database;

    public static void close() {
        if(database != null) {
            database.close();
        }
    }

    public static void open(String databasePath) {
        // A second open call, with any path, keeps the existing handle.
        if(database != null) {
            return;
        }
        database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
    }
}
