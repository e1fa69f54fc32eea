/*
 * Collects one row as column names mapped to values of the four types the put overloads accept.
 * All overloads store into one map, so a later put of another type under the same column replaces
 * the earlier value. entries gives a read-only view rather than a copy, so puts made afterwards
 * still show through it.
 */
package android.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row's columns and values, for {@code SQLiteDatabase.insertWithOnConflict}. */
public final class ContentValues {

    /** Keeps the order of the puts; putting a column again replaces its value in place. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    /** The columns and their values, read-only, in the order they were first put. */
    public Map<String, Object> entries() {
        return Collections.unmodifiableMap(values);
    }
}
