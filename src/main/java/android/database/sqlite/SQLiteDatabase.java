package android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLiteDatabase {

    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;

    /**
     * Indexed by the CONFLICT_ constants to pick the clause that follows INSERT. A value outside 0
     * to 5 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] CONFLICT = {
            "", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final Connection db;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Read by endTransaction to choose commit or rollback, and reset by each beginTransaction.
     */
    private boolean successful;

    private SQLiteDatabase(Connection db) {
        this.db = db;
    }

    static SQLiteDatabase open(File file) {
        try {
            return new SQLiteDatabase(DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath()));
        } catch (SQLException e) {
            // A failed open becomes an SQLiteException that names the file but not its directory.
            throw new SQLiteException("can't open " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    private interface Work<T> {
        T run() throws SQLException;
    }

    /**
     * Reentrant, so a call made inside a transaction on the same thread goes ahead while the
     * transaction holds the lock.
     */
    private <T> T locked(Work<T> w) {
        lock.lock();
        try {
            return w.run();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * JDBC parameters are numbered from 1, hence i + 1. Whole-number types bind as a long, other
     * numbers as a double, and booleans as 1 or 0. Byte arrays bind as blobs and anything else as
     * its toString text. A null args array binds nothing.
     */
    private static void bind(PreparedStatement s, Object[] args) throws SQLException {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) s.setNull(i + 1, Types.NULL);
            else if (arg instanceof byte[]) s.setBytes(i + 1, (byte[]) arg);
            else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte)
                s.setLong(i + 1, ((Number) arg).longValue());
            else if (arg instanceof Number) s.setDouble(i + 1, ((Number) arg).doubleValue());
            else if (arg instanceof Boolean) s.setLong(i + 1, (Boolean) arg ? 1 : 0);
            else s.setString(i + 1, arg.toString());
        }
    }

    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        locked(() -> {
            try (PreparedStatement s = db.prepareStatement(sql)) {
                bind(s, bindArgs);
                s.execute();
            }
            return null;
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return locked(() -> {
            try (PreparedStatement s = db.prepareStatement(sql)) {
                bind(s, selectionArgs);
                try (ResultSet r = s.executeQuery()) {
                    // Every row is read now, before the result set closes and the lock is
                    // released, so the cursor stays usable afterwards.
                    int n = r.getMetaData().getColumnCount();
                    List<Object[]> rows = new ArrayList<>();
                    while (r.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) row[i] = r.getObject(i + 1);
                        rows.add(row);
                    }
                    return new Rows(rows);
                }
            }
        });
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        Map<String, Object> v = values.entries();
        // Table t with values a and b under CONFLICT_IGNORE builds INSERT OR IGNORE INTO t(a,b)
        // VALUES (?,?). Columns and bound values both come from the same map v, so they line up.
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT[conflictAlgorithm])
                .append(" INTO ").append(table).append('(')
                .append(String.join(",", v.keySet())).append(") VALUES (");
        for (int i = 0; i < v.size(); i++) sql.append(i == 0 ? "?" : ",?");
        sql.append(')');
        return locked(() -> {
            try (PreparedStatement s = db.prepareStatement(sql.toString())) {
                bind(s, v.values().toArray());
                // When no row is written, as when OR IGNORE skips a duplicate, it returns -1
                // without asking for a row id.
                if (s.executeUpdate() == 0) return -1L;
            }
            // Still under the lock, so no other insert on this connection can change
            // last_insert_rowid between the two statements.
            try (Statement s = db.createStatement();
                 ResultSet r = s.executeQuery("SELECT last_insert_rowid()")) {
                return r.next() ? r.getLong(1) : -1L;
            }
        });
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return locked(() -> {
            try (PreparedStatement s = db.prepareStatement("DELETE FROM " + table
                    + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause))) {
                bind(s, whereArgs);
                return s.executeUpdate();
            }
        });
    }

    /** Holds the lock until {@link #endTransaction}; a nested begin throws. */
    public void beginTransaction() {
        // The lock is taken first and kept on success. Every failure below releases it, so a
        // failed begin leaves nothing held.
        lock.lock();
        try {
            // A hold count above one means this thread already held the lock, as inside another
            // transaction.
            if (lock.getHoldCount() > 1) {
                throw new IllegalStateException("a transaction inside a transaction is not supported");
            }
            successful = false;
            // Turning auto-commit off starts the transaction on the JDBC connection.
            db.setAutoCommit(false);
        } catch (SQLException | RuntimeException e) {
            lock.unlock();
            throw e instanceof RuntimeException ? (RuntimeException) e : new SQLiteException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        successful = true;
    }

    public void endTransaction() {
        try {
            // If setTransactionSuccessful wasn't called since the begin, everything is rolled
            // back.
            if (successful) db.commit();
            else db.rollback();
            db.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            // Releases the hold taken by beginTransaction, even if commit or rollback failed.
            // ReentrantLock throws IllegalMonitorStateException when a thread that doesn't hold it
            // calls this.
            lock.unlock();
        }
    }

    /** SQLite's {@code PRAGMA user_version} - a number only the database holds. */
    public int getVersion() {
        return locked(() -> {
            try (Statement s = db.createStatement();
                 ResultSet r = s.executeQuery("PRAGMA user_version")) {
                // A new database reports 0 here, and SQLiteOpenHelper treats that as needing
                // onCreate.
                return r.next() ? r.getInt(1) : 0;
            }
        });
    }

    public void setVersion(int version) {
        // Goes through execSQL, so it shares the lock and joins an open transaction on the same
        // thread.
        execSQL("PRAGMA user_version = " + version);
    }

    public void close() {
        // Runs under the lock, so a close waits for any statement or transaction running on
        // another thread.
        locked(() -> {
            db.close();
            return null;
        });
    }

    private static final class Rows implements Cursor {
        private final List<Object[]> rows;
        /**
         * Starts before the first row, so the first moveToNext lands on row 0.
         */
        private int at = -1;

        Rows(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            // Past the end it keeps returning false, and the getters then throw
            // IndexOutOfBoundsException.
            return ++at < rows.size();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public boolean isNull(int c) {
            return rows.get(at)[c] == null;
        }

        @Override
        public String getString(int c) {
            Object v = rows.get(at)[c];
            // Blobs are decoded as UTF-8 text. Other values give their toString.
            return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
        }

        @Override
        public long getLong(int c) {
            Object v = rows.get(at)[c];
            // Null reads as 0 and a double such as 2.9 is cut to 2. Text is parsed, so a
            // non-numeric string throws NumberFormatException.
            return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
        }

        @Override
        public int getInt(int c) {
            // Narrowed from getLong, keeping the low 32 bits.
            return (int) getLong(c);
        }

        @Override
        public byte[] getBlob(int c) {
            Object v = rows.get(at)[c];
            return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
        }
    }
}
