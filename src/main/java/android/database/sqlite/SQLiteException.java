/*
 * Unchecked error raised by the database code, with a message and a cause.
 */
package android.database.sqlite;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
