/*
 * Stores saved values in one untyped map, so a key put with one type and read with another falls
 * back to the default instead of failing. Each getter checks the stored value with a type pattern,
 * so a key put with null reads back as missing.
 */
package android.os;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Saved state, kept in memory. Getters return 0, false or null when a key is missing or holds
 * another type.
 */
public final class Bundle {

    private final Map<String, Object> values = new HashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : null;
    }

    /** Keeps a copy, so later changes to the caller's list don't reach the saved one. */
    public void putStringArrayList(String key, ArrayList<String> value) {
        values.put(key, value == null ? null : new ArrayList<>(value));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) {
        // Returns a fresh copy, so edits to the result never reach the saved list; only ArrayList
        // is checked here, not the type of its elements.
        return values.get(key) instanceof ArrayList<?> l ? new ArrayList<>((ArrayList<String>) l) : null;
    }
}
