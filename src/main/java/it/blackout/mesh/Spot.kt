package it.blackout.mesh

import java.util.Locale

/** A point on the map: coordinates and an optional accuracy in metres. */
data class Spot(
    val lat: Double,
    val lon: Double,
    val accuracy: Int? = null,
) {
    /** Coordinates with five decimals and, when plausible, the accuracy. */
    val text: String
        get() {
            // Locale.ROOT keeps '.' as the decimal point, since a comma would break the "lat,lon"
            // split in last().
            val coords = String.format(Locale.ROOT, "%.5f,%.5f", lat, lon)
            return if (accuracy != null && accuracy in 0..99_999)
                "$coords ±${accuracy}m"
            else
                coords
        }

    /** Plus Code of the point, or null when the coordinates are invalid. */
    val plusCode: String?
        get() = if (isValid()) PlusCode.encode(lat, lon) else null

    fun isValid(): Boolean =
        lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    companion object {
        /**
         * Parses the last "📍 " marker in [text]; null if there is none or it
         * does not hold valid coordinates.
         */
        fun last(text: String): Spot? {
            val marker = "📍 "
            // When the text has several markers, the last one wins.
            val start = text.lastIndexOf(marker)
            if (start < 0) return null
            // For "📍 45.46420,9.18998 ±12m" this gives lat 45.4642, lon 9.18998 and accuracy 12.
            val tokens = text.substring(start + marker.length).split(" ")
            val pair = tokens.first().split(",")
            if (pair.size != 2) return null
            // The whole token must be numeric, so "45.1abc" and "1e5" are rejected.
            val lat = pair[0].numericPrefix() ?: return null
            val lon = pair[1].numericPrefix() ?: return null
            val accuracy = tokens.getOrNull(1)?.takeIf { it.startsWith("±") && it.endsWith("m") }
                ?.drop(1)?.dropLast(1)
                ?.takeIf { it.isNotEmpty() && it.length <= 5 && it.all { c -> c in '0'..'9' } }
                ?.toInt()
            return Spot(lat, lon, accuracy).takeIf(Spot::isValid)
        }

        // Only short tokens made of digits, '.' and '-' are read as numbers.
        private fun String.numericPrefix(): Double? =
            takeIf { length <= 12 && all { it in '0'..'9' || it == '.' || it == '-' } }
                ?.toDoubleOrNull()
    }
}
