package it.blackout.desktop

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A transient message that is dismissed on its own after a few seconds.
 */
object Toasts {
    var text: String? by mutableStateOf(null)
        private set
    private val main = Handler(Looper.getMainLooper())
    private val hide = Runnable { text = null }

    fun show(message: String, isLong: Boolean) {
        // Cancels any pending hide first, so an earlier message's timer cannot clear this one
        // before its own delay ends.
        main.removeCallbacks(hide)
        text = message
        // Long messages stay up longer.
        main.postDelayed(hide, if (isLong) 4500L else 2500L)
    }
}
