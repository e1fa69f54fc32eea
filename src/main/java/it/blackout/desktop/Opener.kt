package it.blackout.desktop

import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.net.URI

/** Opens a View intent in this computer's own software, and handles a Send
 *  by copying its text to the clipboard. The copy is cleared sixty seconds
 *  after it is made, if the clipboard still holds it. */
object Opener {
    private const val COPY_KEEP_MS = 60_000L
    @Volatile private var copied: String? = null

    fun copy(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
        copied = text
        // The check keeps an earlier timer from clearing different text copied since. The same
        // text copied twice is cleared sixty seconds after the first copy.
        main.postDelayed({ if (copied == text) forgetCopied() }, COPY_KEEP_MS)
    }

    /**
     * The delayed clear runs on the main looper's thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Clears what was copied, but only if the clipboard still holds that
     *  text, so nothing copied since is lost. */
    fun forgetCopied() {
        val mine = copied ?: return
        // Reset before the clipboard is read, so a failed read leaves nothing to clear later.
        copied = null
        // The clipboard may be unavailable or busy; any failure leaves it as it is.
        runCatching {
            val board = Toolkit.getDefaultToolkit().systemClipboard
            if (board.isDataFlavorAvailable(DataFlavor.stringFlavor)
                && board.getData(DataFlavor.stringFlavor) == mine) {
                board.setContents(StringSelection(""), null)
            }
        }
    }

    /** An `http` or `https` View goes to the default browser and a `mailto`
     *  View to the mail program; any other scheme is refused. */
    fun open(i: Intent) {
        when (i.action) {
            Intent.ACTION_SEND -> {
                // A Send with no text copies nothing and throws.
                copy(i.getStringExtra(Intent.EXTRA_TEXT)
                    ?: throw IllegalStateException("nothing to send"))
                Toasts.show("Copied. Paste it where you want to send it.", true)
            }
            Intent.ACTION_VIEW -> {
                // A malformed link throws here before any program is started.
                val link = URI(i.data?.toString()
                    ?: throw IllegalStateException("nothing to open"))
                // Schemes are compared exactly, so an upper-case scheme is refused.
                when (link.scheme) {
                    "https", "http" -> java.awt.Desktop.getDesktop().browse(link)
                    "mailto" -> java.awt.Desktop.getDesktop().mail(link)
                    else -> throw IllegalStateException(
                        "nothing on this computer opens ${link.scheme} links")
                }
            }
            else -> throw IllegalStateException("not on the desktop: ${i.action}")
        }
    }
}
