package it.blackout.mesh

/**
 * Glyph sets by light level, from darkest to brightest.
 */
enum class BgGlyphs(val label: String, val levels: List<String>) {
    /**
     * Index 0 is blank, for the darkest level.
     */
    Classic("Classic", listOf(" ", ".", ":", "-", "=", "+", "*", "#", "%", "@")),
    Blocks("Blocks", listOf(" ", "░", "▒", "▓", "█")),
    /**
     * Entries may hold more than one character.
     */
    Marks("DarkProof", listOf(" ", "·", ":", "•", "/\\", "DP")),
    Binary("Binary", listOf(" ", "01", "01", "01", "01", "01"))
}
