package it.blackout.mesh

import java.util.Locale

/**
 * Text for sharing one's own status: the check-in's raw line, followed by the
 * name, battery level and optional place.
 */
object StatusShare {
    fun text(c: CheckIn, name: String, battery: Int?, spot: Spot?): String = buildString {
        append(c.raw) // the check-in line, verbatim
        // A blank name omits the dash; longer names are cut to 24 characters.
        name.trim().take(24).ifEmpty { null }?.let { append(" — $it") }
        append('.')
        // A battery level outside 0..100 is left out.
        if (battery != null && battery in 0..100) append(" Battery $battery%.")
        if (spot != null && spot.isValid()) {
            // Locale.ROOT keeps '.' decimals, which the map link needs.
            val lat = String.format(Locale.ROOT, "%.5f", spot.lat)
            val lon = String.format(Locale.ROOT, "%.5f", spot.lon)
            append(" $lat, $lon")
            spot.accuracy?.takeIf { it in 0..99_999 }?.let { append(" ±$it m") }
            spot.plusCode?.let { append(" ($it)") }
            append(" https://osm.org/?mlat=$lat&mlon=$lon")
        }
    }
}
