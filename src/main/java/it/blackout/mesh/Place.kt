package it.blackout.mesh

/** Un luogo utile condiviso come testo: tipo, nota facoltativa e posizione facoltativa. */
data class Place(val kind: PlaceKind, val note: String, val spot: Spot?) {
    /** Testo del messaggio: tipo, poi la nota (al massimo [MAX_NOTE] caratteri), poi la posizione se valida. */
    val text: String
        get() {
            val capped = note.trim().let { n ->
                if (n.length > MAX_NOTE) n.take(MAX_NOTE).let { if (it.last().isHighSurrogate()) it.dropLast(1) else it } else n
            }
            val head = if (capped.isEmpty()) kind.raw else "${kind.raw}: $capped"
            return if (spot?.isValid() == true) "$head · \uD83D\uDCCD ${spot.text}" else head
        }

    companion object {
        const val OLD_AFTER_MS = 24L * 60 * 60 * 1000
        const val EXPIRED_AFTER_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_NOTE = 200

        fun freshness(ts: Long, now: Long = System.currentTimeMillis()): Freshness = when {
            // Limits are strict, so a pin exactly 24 hours old is still FRESH.
            now - ts > EXPIRED_AFTER_MS -> Freshness.EXPIRED
            now - ts > OLD_AFTER_MS -> Freshness.OLD
            else -> Freshness.FRESH
        }

        // Riconosce un testo nel formato di [text]; null se non inizia con un tipo noto seguito da ":" o " · ".
        fun of(text: String): Place? {
            val kind = PlaceKind.entries.firstOrNull { text.startsWith(it.raw) } ?: return null
            // This rejects a longer word that starts with the prefix, such as "Waterfall" after
            // the drop emoji.
            if (text.length > kind.raw.length && !text.startsWith(":", kind.raw.length) && !text.startsWith(" · ", kind.raw.length)) return null
            val spot = Spot.last(text)
            var rest = text.substring(kind.raw.length)
            if (spot != null) {
                // Only the last location marker is cut, so one inside the note remains.
                val cut = rest.lastIndexOf(" · \uD83D\uDCCD ")
                if (cut >= 0) rest = rest.substring(0, cut)
            }
            // trim(' ') removes only spaces, not other whitespace.
            val note = rest.removePrefix(":").trim(' ')
            return Place(kind, note, spot)
        }
    }
}
