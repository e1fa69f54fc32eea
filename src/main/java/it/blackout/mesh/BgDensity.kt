package it.blackout.mesh

/** How densely the backdrop is written: [cell] is the size of one glyph cell. */
enum class BgDensity(val label: String, val cell: Float) { Fine("Fine", 8f), Medium("Medium", 11f), Coarse("Coarse", 14f) }
