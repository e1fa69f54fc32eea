package it.blackout.mesh

/** One quiet-hours notification: what to show and how it merges with the rest. */
data class QuietAlert(
    val id: String,
    val mark: String,
    val at: Long,
    val title: String,
    val body: String,
    val bannerTitle: String,
    val banner: String,
    val group: String,
    val remind: Boolean,
    val safe: Boolean,
)
