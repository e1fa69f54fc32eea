package it.blackout.mesh

/**
 * Gradazione del padding traffico (configurazione).
 *
 * - [NONE]: nessun padding; la taglia della busta resta riconoscibile.
 * - [SIZE]: alza la taglia fino alla prima finestra comune di [Packet.SIZES].
 * - [FULL]: ogni busta esce alla taglia massima (header + [Packet.MAX_CIPHER] byte).
 */
enum class Pad { NONE, SIZE, FULL }
