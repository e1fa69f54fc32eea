package it.blackout.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Human channels — where a person reaches the people behind the app. */
object Contact {
    const val EMAIL   = "support@app-mail.example"
    /** A mail to [EMAIL] with a report subject line. */
    const val MAIL    = "mailto:support@app-mail.example?subject=DarkProof%20report"
    const val TERMS   = "https://app-site.example/terms"
    const val PRIVACY = "https://app-site.example/privacy"

    fun open(c: Context, uri: String) {
        // startActivity throws when no app can open the link; runCatching turns that into the
        // toast below.
        runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
            .onFailure {
                // A mail link shows the plain address instead of the raw mailto string.
                Toast.makeText(c, if (uri.startsWith("mailto")) "Write to $EMAIL" else uri,
                    Toast.LENGTH_LONG).show()
            }
    }
}
