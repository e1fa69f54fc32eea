/*
 * Creates and migrates the SQLite store "mesh.db". onCreate makes table p, then runs onUpgrade as
 * if from version 2, so new and old stores share every later step. Each step applies only to
 * stores older than its guard. Opening a store newer than STORE_VERSION throws StoreTooNew.
 */
package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The last guard in onUpgrade, oldVersion < 9, matches this value.
 */
private const val STORE_VERSION = 9

/** Storage version, and the migrations from older stores. */
internal class Db(c: Context) : SQLiteOpenHelper(c, "mesh.db", null, STORE_VERSION) {
    override fun onCreate(d: SQLiteDatabase) {
        d.execSQL("CREATE TABLE p(id TEXT PRIMARY KEY, ts INTEGER, ttl INTEGER, cipher BLOB)")
        // Passing 2 skips clearing p and runs every step from the < 3 guard up. onUpgrade never
        // reads newVersion.
        onUpgrade(d, 2, 3)
    }
    override fun onUpgrade(d: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) d.execSQL("DELETE FROM p")
        if (oldVersion < 3) d.execSQL("CREATE TABLE k(grp TEXT, id TEXT, pub BLOB, seen INTEGER, PRIMARY KEY(grp, id))")
        if (oldVersion < 4) d.execSQL("ALTER TABLE k ADD COLUMN enc BLOB")
        if (oldVersion < 5) {
            d.execSQL("ALTER TABLE k ADD COLUMN encAt INTEGER DEFAULT 0")
            d.execSQL("ALTER TABLE k ADD COLUMN pq BLOB")
            d.execSQL("CREATE TABLE h(id TEXT PRIMARY KEY, data BLOB)")
        }
        // No step is guarded by 6, so a store at version 6 runs only the 7, 8 and 9 steps.
        if (oldVersion < 7) {
            d.execSQL("ALTER TABLE p ADD COLUMN at INTEGER DEFAULT 0")
            d.execSQL("CREATE TABLE g(key TEXT PRIMARY KEY, ts INTEGER, grp TEXT)")
        }
        if (oldVersion < 8) d.execSQL("CREATE TABLE q(grp TEXT PRIMARY KEY, data TEXT)")
        if (oldVersion < 9) d.execSQL("ALTER TABLE q ADD COLUMN box BLOB")
    }
    override fun onDowngrade(d: SQLiteDatabase, oldVersion: Int, newVersion: Int): Unit = throw StoreTooNew(oldVersion, newVersion)
}
