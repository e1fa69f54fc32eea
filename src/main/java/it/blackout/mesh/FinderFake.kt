package it.blackout.mesh

/**
 * Test hook holding a scripted sequence of Finder readings: integer = reading,
 * "x" = no reading that round. Null when off.
 */
object FinderFake {
    @Volatile
    var readings: List<Int?>? = null

    /** Null = off; any malformed entry disables the whole hook. */
    fun parse(s: String): List<Int?>? {
        if (s == "off" || s.isBlank()) return null
        return s.split(",").map {
            val t = it.trim()
            // This return exits parse itself, so one bad token, as in "3,x,a", makes the whole
            // result null.
            if (t == "x") null else t.toIntOrNull() ?: return null
        }
    }
}
