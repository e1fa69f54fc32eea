package it.blackout.mesh

import android.widget.Toast

// This build can't share the APK, so the action simply points the user to an Android phone.
object ApkShare {
    /**
     * Only shows a long toast; no file is sent.
     */
    fun share(a: MainActivity) {
        Toast.makeText(
            a,
            "The Android app can be shared from an Android phone, not from a computer.",
            Toast.LENGTH_LONG
        ).show()
    }
}
