package android.content;

import it.blackout.desktop.Opener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The bits of {@code Context} the storage code needs. */
public class Context {

    public static final int MODE_PRIVATE = 0;

    private final File dir;

    public Context(File dir) {
        this.dir = dir;
        // Made up front so files written under it later already have their parent.
        dir.mkdirs();
    }

    public Context getApplicationContext() {
        return this;
    }

    public File getFilesDir() {
        return dir;
    }

    /** One object per file, so several can't overwrite each other's changes. */
    private static final Map<String, SharedPreferences> prefs = new HashMap<>();

    public SharedPreferences getSharedPreferences(String name, int mode) {
        File file = new File(dir, name + ".json");
        synchronized (prefs) {
            // Keyed by absolute path, so two contexts naming the same file get the same object and
            // see each other's edits.
            return prefs.computeIfAbsent(file.getAbsolutePath(), p -> new FilePreferences(file));
        }
    }

    /**
     * Drop the cached object for a file that is about to disappear, so one made
     * again later starts from what is on disk instead of what it held before.
     */
    public static void forgetPreferences(File dir) {
        // The trailing separator keeps a sibling such as "data2" from matching when "data" is
        // forgotten.
        String under = dir.getAbsolutePath() + File.separator;
        synchronized (prefs) {
            prefs.entrySet().removeIf(e -> {
                if (!e.getKey().startsWith(under)) return false;
                if (e.getValue() instanceof FilePreferences) {
                    ((FilePreferences) e.getValue()).forget();
                }
                return true;
            });
        }
    }

    public void startActivity(Intent intent) {
        Opener.INSTANCE.open(intent);
    }
}
