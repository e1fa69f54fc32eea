package it.blackout.desktop

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Where this computer's messages and the keys that open them live.
 *
 * `DARKPROOF_HOME` chooses the folder when it is set; otherwise the
 * conventional place per system is used.
 *
 * One [Context] per process, the folder and the data store behind it.
 */
object Home {
    @Volatile private var context: Context? = null

    fun folder(): File {
        val os = System.getProperty("os.name").lowercase()
        val user = System.getProperty("user.home")
        // A blank value counts as unset.
        val chosen = System.getenv("DARKPROOF_HOME")?.takeIf { it.isNotBlank() }
        val dir = when {
            chosen != null -> File(chosen)
            // Roaming when that folder already exists, otherwise Local.
            os.contains("win") -> File(System.getenv("APPDATA").orEmpty().ifBlank {
                "$user\\AppData\\Roaming"
            }, "DarkProof").takeIf { it.isDirectory } ?: File(System.getenv("LOCALAPPDATA")
                .orEmpty().ifBlank { "$user\\AppData\\Local" }, "DarkProof")
            os.contains("mac") -> File(user, "Library/Application Support/DarkProof")
            else -> File(System.getenv("XDG_DATA_HOME").orEmpty().ifBlank {
                "$user/.local/share"
            }, "darkproof")
        }
        // The result is ignored; mkdirs returns false when the folder already exists.
        dir.mkdirs()
        // Only the user running this process may read the folder.
        // Where POSIX permissions are not supported this is skipped.
        runCatching {
            Files.setPosixFilePermissions(dir.toPath(),
                PosixFilePermissions.fromString("rwx------"))
        }
        return dir
    }

    /** Opened the first time it is needed. */
    fun context(): Context = context ?: synchronized(this) {
        // The second read under the lock keeps two threads from each opening a Context.
        context ?: Context(folder()).also { context = it }
    }

    /** Uses a context that was already opened instead of opening another. */
    fun set(c: Context) { context = c }

    /**
     * Null until a context is opened or set; unlike context(), it never opens one.
     */
    fun current(): Context? = context

    /**
     * Later calls to context() return this one, not one on folder().
     */
    fun use(dir: File) { set(Context(dir)) }
}
