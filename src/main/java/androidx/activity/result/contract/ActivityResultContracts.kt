/*
 * Implements PickVisualMedia with an AWT load dialog: launch starts a background thread, shows the
 * dialog, then passes a file Uri for the chosen directory and name, or null, to the callback.
 */
package androidx.activity.result.contract

import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.concurrent.thread

class ActivityResultContracts {
    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        object ImageOnly

        override fun launch(input: PickVisualMediaRequest, done: (Uri?) -> Unit) {
            // Open a native file-picker dialog on a background thread
            thread(name = "pick-photo") {
                val d = FileDialog(null as Frame?, "Choose a photo", FileDialog.LOAD).apply {
                    // Accept only common image file extensions
                    filenameFilter = java.io.FilenameFilter { _, name ->
                        val ext = name.substringAfterLast('.', "").lowercase()
                        // Names with no dot get an empty extension and fail; Photo.JPG passes
                        // after lowercasing.
                        ext in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
                    }
                }
                // The modal dialog blocks this thread until the user picks or cancels.
                d.isVisible = true
                // On cancel file is null, so null is delivered.
                val uri = d.file?.let { Uri.fromFile(File(d.directory, it)) }
                // The callback runs on the pick-photo thread.
                done(uri)
            }
        }
    }
}
