/*
 * Forward-only, row-by-row reads of a query result by column index, with a close that throws no
 * checked exception.
 */
package android.database;

import java.io.Closeable;

public interface Cursor extends Closeable {
    boolean moveToNext();

    int getCount();

    boolean isNull(int columnIndex);

    String getString(int columnIndex);

    long getLong(int columnIndex);

    int getInt(int columnIndex);

    byte[] getBlob(int columnIndex);

    @Override
    void close();
}
