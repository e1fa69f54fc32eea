/*
 * Geometry on Spot coordinates: haversine distance in metres, initial bearing in degrees, an
 * eight-point compass word, and distance text. Each function is stateless. bearing returns 0..360,
 * the range compassWord handles, and distance returns metres, the unit meters formats.
 */
package it.blackout.mesh

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Plain geometry. */
object Geo {
    private const val R = 6_371_008.8 // mean Earth radius, metres

    fun distance(a: Spot, b: Spot): Double {
        val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat)
        val dp = Math.toRadians(b.lat - a.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val h = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        // Clamping sqrt(h) to 1 keeps asin inside its domain when rounding pushes h just past 1
        // for nearly antipodal points.
        return 2 * R * asin(minOf(1.0, sqrt(h)))
    }

    /** Degrees clockwise from north, 0..360. */
    fun bearing(a: Spot, b: Spot): Double {
        val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 gives -180..180, so adding 360 and taking the remainder maps -90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** A direction word, one of eight compass points. */
    fun compassWord(bearing: Double): String {
        val words = listOf("North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest")
        // Half a sector is added so each word spans ±22.5°. For example, 350 gives 372.5/45 =
        // 8.27, which truncates to 8, and 8 % 8 = 0, so North.
        val i = (((((bearing % 360) + 360) % 360) + 22.5) / 45).toInt() % 8
        return words[i]
    }

    /** Distance in metres as text, rounded coarser as it grows. */
    fun meters(d: Double): String = when {
        d < 100 -> "${(d / 5).roundToInt() * 5} m"
        d < 1000 -> "${(d / 10).roundToInt() * 10} m"
        // 2345 m becomes "2.3 km". Locale.ROOT keeps a dot as the decimal separator.
        d < 10_000 -> "%.1f km".format(Locale.ROOT, d / 1000)
        else -> "${(d / 1000).roundToInt()} km"
    }
}
