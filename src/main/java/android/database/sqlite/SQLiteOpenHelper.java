/*
 * On first use, opens the database file in the context's files directory and brings its schema to
 * the requested version. It runs onCreate, onUpgrade or onDowngrade together with writing the new
 * user_version inside one transaction. The opened database is cached until close. A failed setup
 * closes it and caches nothing.
 */
package android.database.sqlite;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final File file;
    private final int version;
    private SQLiteDatabase db;

    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        file = new File(context.getFilesDir(), name);
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * The stored version is newer than this one. The default refuses; a
     * subclass can override it to handle the case otherwise.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("the saved data was written by a newer DarkProof"
                + " (version " + oldVersion + ", this one reads " + newVersion + ")", null);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db != null) return db;
        SQLiteDatabase database = SQLiteDatabase.open(file);
        int current = database.getVersion();
        if (current != version) {
            boolean ok = false;
            database.beginTransaction();
            try {
                // A stored version of 0 means a fresh file, so onCreate runs. Stored 2 with
                // version 3 calls onUpgrade(db, 2, 3). Stored 4 with version 3 calls onDowngrade,
                // which throws by default.
                if (current == 0) {
                    onCreate(database);
                } else if (current > version) {
                    onDowngrade(database, current, version);
                } else {
                    onUpgrade(database, current, version);
                }
                // Written in the same transaction, so a failing callback rolls back both its
                // changes and the version.
                database.setVersion(version);
                database.setTransactionSuccessful();
                ok = true;
            } finally {
                database.endTransaction();
                // On failure the exception propagates and db stays null, so the next call reopens
                // the file and tries again.
                if (!ok) database.close();
            }
        }
        db = database;
        return database;
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            // Cleared so the next getWritableDatabase opens a fresh connection.
            db = null;
        }
    }
}
