package it.blackout.mesh

/**
 * scadenza dei messaggi in attesa: un messaggio con un istante di arrivo
 * noto, più vecchio di KEEP_MS, è da distruggere.
 */
internal object KeepLess {
    /**
     * 24 h is 86,400,000 ms. due() needs strictly more than this, so a message exactly 24 h old
     * stays. UNSENT (-1), zero and future instants fall outside 1..now, so they never expire.
     */
    const val KEEP_MS = 24 * 3_600_000L

    /** istante di arrivo di un proprio messaggio non ancora inviato */
    const val UNSENT = -1L

    /**
     * istante di arrivo di un messaggio entrato in archivio.
     *
     * `saved` è l'istante già scritto, che vince sempre se non è zero.
     * altrimenti: `UNSENT` per un proprio messaggio non ancora inviato,
     * `written` in ogni altro caso.
     */
    fun arrival(saved: Long, written: Long, ownUnsent: Boolean): Long =
        if (saved != 0L) saved else if (ownUnsent) UNSENT else written

    /**
     * vero se `at` è un istante valido (positivo, non nel futuro rispetto a
     * `now`) e più vecchio di KEEP_MS.
     */
    fun due(at: Long, now: Long): Boolean =
        at in 1..now && now - at > KEEP_MS

    /**
     * dai messaggi in attesa (id → riga) ai soli id da distruggere. Puro.
     */
    fun due(held: Map<String, Held>, now: Long): List<String> =
        held.filterValues { due(it.at, now) }.keys.toList()

    /** quanto basta di un messaggio in attesa per giudicarlo. */
    class Held(val at: Long, val ts: Long, val group: String)
}
