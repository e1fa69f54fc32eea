package it.blackout.mesh

import java.text.BreakIterator
import java.util.Locale

/** Nomi delle immagini disegnate per i segnaposto e testi mostrati su di essi. */
object PinArt {
    /** Prefissi dei nomi delle immagini per segnaposto e gruppi. */
    const val PIN = "dp-pin|"
    const val CLUSTER = "dp-cluster-"

    /** Nome dell'immagine: icona (0 se assente), colore e, solo senza icona, l'iniziale del titolo. */
    fun nameOf(p: Pin): String = "$PIN${p.icon ?: 0}|${p.color}|${p.icon?.let { "" } ?: initial(p.title)}"

    /** Primo carattere visibile del nome in maiuscolo; "?" per nomi vuoti. */
    fun initial(name: String): String {
        val t = name.trim()
        if (t.isEmpty()) return "?"
        // This takes the first grapheme cluster, so an emoji or accented letter stays whole.
        val brk = BreakIterator.getCharacterInstance()
        brk.setText(t)
        val first = brk.next()
        return t.substring(0, if (first != BreakIterator.DONE) first else t.length).uppercase(Locale.ROOT)
    }

    /** Conteggio abbreviato: fino a 999 com'è, poi "1.2k", da 10000 "34k". */
    fun count(n: Int): String = when {
        n < 1000 -> "$n"
        // Hundreds are truncated, not rounded: 1999 gives "1.9k".
        n < 10000 -> "${n / 1000}.${(n % 1000) / 100}k"
        else -> "${n / 1000}k"
    }
}
