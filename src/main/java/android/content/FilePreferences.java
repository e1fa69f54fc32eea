/*
 * Keeps string, long, boolean and string-set settings in a map that is loaded once from a JSON
 * file and written back whole. Reads copy values out under the object's lock. An Edit gathers
 * changes, merges them into the map and marks it dirty. Then commit saves on the calling thread,
 * while apply hands the save to one shared writer thread. Each save writes a sorted JSON snapshot
 * to a side file and renames it over the real one. Every instance is listed so a shutdown hook can
 * flush unsaved changes, and forget takes an instance off that list.
 */
package android.content;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** {@code SharedPreferences} kept in a JSON file. */
final class FilePreferences implements SharedPreferences {

    /**
     * One daemon thread runs the save of every apply for all instances, so queued saves run one at
     * a time, in the order they were queued.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "prefs-writer");
        t.setDaemon(true);
        return t;
    });

    private static final List<FilePreferences> open =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Flush whatever was only {@code apply}ed too, when the process goes away.
     * An {@code apply} is let go once queued on a daemon thread, so without this
     * an exit right behind it could lose the change.
     */
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Iterating a synchronized list needs its lock held, so a concurrent add or forget
            // can't break the loop.
            synchronized (open) {
                // save returns at once for an instance that isn't dirty, so only unsaved changes
                // reach disk here.
                for (FilePreferences p : open) p.save();
            }
        }, "prefs-flush"));
    }

    private final File file;
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Set while the map holds changes not yet written. Cleared when a snapshot is taken, and set
     * again if writing that snapshot fails.
     */
    private boolean dirty;

    FilePreferences(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // JSON arrays become string sets and numbers become longs, so a stored 2.7 reads
                // back as 2. Booleans and strings are kept, and any other value, such as a nested
                // object or null, is dropped.
                for (String k : json.keySet()) {
                    Object v = json.get(k);
                    if (v instanceof JSONArray) {
                        Set<String> s = new HashSet<>();
                        JSONArray array = (JSONArray) v;
                        for (int i = 0; i < array.length(); i++) s.add(array.getString(i));
                        values.put(k, s);
                    } else if (v instanceof Number) values.put(k, ((Number) v).longValue());
                    else if (v instanceof Boolean || v instanceof String) values.put(k, v);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A file that can't be read or parsed is only reported. The object starts with
            // whatever keys were loaded before the failure, possibly none, instead of failing
            // construction.
            System.err.println("DarkProof: can't read " + file + ": " + e);
        }
        // Registered even after a failed read, so the hook still flushes later edits.
        open.add(this);
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        // A shallow copy, so adding or removing keys in the result doesn't touch the stored map.
        return new HashMap<>(values);
    }

    @Override
    public synchronized String getString(String key, String def) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : def;
    }

    @Override
    public synchronized Set<String> getStringSet(String key, Set<String> def) {
        Object v = values.get(key);
        // Returns a copy, so changing the result leaves the stored set as it was.
        return v instanceof Set ? new HashSet<>(strings(v)) : def;
    }

    @Override
    public synchronized int getInt(String key, int def) {
        Object v = values.get(key);
        // Ints are stored as longs, so a key written with putLong also reads here, narrowed to its
        // low 32 bits: 4294967297 gives 1.
        return v instanceof Long ? (int) (long) (Long) v : def;
    }

    @Override
    public synchronized long getLong(String key, long def) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : def;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean def) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        return new Edit();
    }

    /**
     * Marks a key for removal in an edit's change map, apart from any real value.
     */
    private static final Object REMOVE = new Object();

    @SuppressWarnings("unchecked")
    private static Set<String> strings(Object v) {
        return (Set<String>) v;
    }

    private final class Edit implements Editor {

        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear;

        private Editor put(String key, Object v) {
            // A null value records a removal of the key, the same as remove.
            changes.put(key, v == null ? REMOVE : v);
            return this;
        }

        @Override public Editor putString(String key, String value) { return put(key, value); }
        /**
         * The set is copied, so changes the caller makes to it after the put don't reach the edit.
         */
        @Override public Editor putStringSet(String key, Set<String> v) { return put(key, v == null ? null : new HashSet<>(v)); }
        /**
         * Stored as a long, matching how numbers are loaded from JSON, so getLong can read it too.
         */
        @Override public Editor putInt(String key, int value) { return put(key, (long) value); }
        @Override public Editor putLong(String key, long value) { return put(key, value); }
        @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
        @Override public Editor remove(String key) { return put(key, null); }
        @Override public Editor clear() { clear = true; return this; }

        /**
         * A clear empties the map before any change is applied, whatever order the calls came in,
         * so edit().putString("a", "x").clear() still leaves a set to x.
         */
        private void toMemory() {
            synchronized (FilePreferences.this) {
                if (clear) values.clear();
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    if (e.getValue() == REMOVE) values.remove(e.getKey());
                    else values.put(e.getKey(), e.getValue());
                }
                dirty = true;
            }
        }

        @Override
        public boolean commit() {
            toMemory();
            // Saves on the calling thread and returns false if the write failed. The change stays
            // in memory either way.
            return save();
        }

        @Override
        public void apply() {
            toMemory();
            // Returns at once. Reads already see the change, and the file follows when the writer
            // thread reaches this save.
            writer.execute(FilePreferences.this::save);
        }
    }

    /** Drop the object for good, so it can go into a directory being removed. */
    synchronized void forget() {
        // Clearing dirty turns any save still queued by apply, or run by the hook, into a no-op
        // for this object.
        values.clear();
        dirty = false;
        open.remove(this);
    }

    private boolean save() {
        String text;
        // The file's lock is held from the snapshot to the rename, so saves reach the file in the
        // order they took their snapshots. The snapshot is taken under this object's lock. File
        // I/O happens outside it, so readers aren't held up by a write.
        synchronized (file) {
            synchronized (this) {
                // Nothing has changed since the last snapshot, so the file is left alone and the
                // call counts as a success.
                if (!dirty) return true;
                JSONObject json = new JSONObject();
                // Keys are sorted, and so are the strings in each set, so the same contents always
                // give the same file text. toString(1) indents by one space.
                for (Map.Entry<String, Object> e : new TreeMap<>(values).entrySet()) {
                    json.put(e.getKey(), e.getValue() instanceof Set
                            ? new JSONArray(new TreeSet<>(strings(e.getValue()))) : e.getValue());
                }
                text = json.toString(1);
                // Cleared before writing, so an edit made during the write sets it again and gets
                // its own save.
                dirty = false;
            }
            try {
                // Written to a side file and then renamed over the real one, so a failure
                // mid-write leaves the old file whole instead of a truncated one.
                Path tmp = new File(file.getPath() + ".tmp").toPath();
                Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
                try {
                    // Owner-only read and write where the file system supports POSIX permissions.
                    // Elsewhere the call throws UnsupportedOperationException and the default
                    // permissions stay.
                    Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException ignored) {
                }
                try {
                    Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Where an atomic rename isn't available, a plain replacing move is used.
                    Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            } catch (IOException e) {
                synchronized (this) {
                    // Marked dirty again, so a later save or the shutdown hook retries the write.
                    dirty = true;
                }
                System.err.println("DarkProof: can't save " + file + ": " + e);
                return false;
            }
        }
    }
}
