package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

// Message ids waiting to be reported, kept in prefs (at most the last 200).
object NostrReports {
  private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

  fun report(c: Context, messageId: String) {
    // An id already pending adds nothing. Past 200, the first ids in iteration order are dropped.
    val s = (pending(c) + messageId).toList().takeLast(200).toSet()
    prefs(c).edit().putStringSet("reports", s).apply()
  }

  /**
   * The set getStringSet returns must not be changed, so it is copied.
   */
  fun pending(c: Context): Set<String> =
    prefs(c).getStringSet("reports", emptySet())!!.toSet()

  // Drops the given ids from the pending reports.
  fun sent(c: Context, ids: Collection<String>) {
    prefs(c).edit().putStringSet("reports", pending(c) - ids.toSet()).apply()
  }
}
