package it.blackout.mesh

/**
 * A downloadable model in the catalogue.
 */
data class AiModel(
    val id: String,
    val title: String,
    val detail: String,
    /** License of the model. */
    val license: String,
    val url: String,
    /** Download size. */
    val bytes: Long,
    /** Hex SHA-256 of the download. */
    val sha256: String,
    /** Minimum memory in GB; 0 for none. */
    val minMemoryGB: Int = 0,
)
