package it.blackout.mesh

/** Un segnaposto sulla mappa: titolo, posizione, orario, colore, icona facoltativa e richiesta di aiuto. */
data class Pin(
    val title: String,
    val spot: Spot,
    val ts: Long,
    val color: String,
    val icon: Int? = null,
    val help: Boolean = false,
)
