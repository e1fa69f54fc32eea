package it.blackout.mesh

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**
 * Open Location Code (Google's "plus code"), offline: a string of letters and
 * digits that names a rectangle of the world (0.000125° × 0.000125° at 10
 * digits).
 *
 * Self-contained implementation (10 pair digits plus up to five grid
 * refinement digits are supported).
 */
object PlusCode {

    /** Separator placed after the eighth character of a full code. */
    private const val SEPARATOR = '+'
    private const val SEPARATOR_POSITION = 8

    /** Filler for short codes, up to the separator. */
    private const val PADDING = '0'

    /** The 20-character alphabet, in increasing value order. */
    const val ALPHABET = "23456789CFGHJMPQRVWX"

    /** Maximum digits (15) and the always-present pair-level digits. */
    private const val MAX_DIGITS = 15
    private const val PAIR_LENGTH = 10

    /** Integer units per degree of latitude and longitude. */
    private const val LAT_PRECISION = 25_000_000L
    private const val LNG_PRECISION = 8_192_000L

    /** Length used by [encode] by default: 10 digits = 0.000125° × 0.000125°. */
    const val DEFAULT_LENGTH = 10

    /** Encodes a position as a plus code of [length] digits (2..15). */
    fun encode(lat: Double, lon: Double, length: Int = DEFAULT_LENGTH): String? {
        // Non-finite input names no cell; capping |lon| at 1e9 keeps lon × LNG_PRECISION far
        // inside the Long range.
        if (!lat.isFinite() || !lon.isFinite() || abs(lon) > 1e9) return null
        // Below 10 digits come in lat/lng pairs, so odd lengths there are rejected; 11..15 add
        // grid digits, and longer requests are cut to 15.
        if (length < 2 || (length < PAIR_LENGTH && length % 2 == 1)) return null
        val (latInt, lngInt) = toIntegers(lat, lon)
        return encodeIntegers(latInt, lngInt, length)
    }

    /** Shifts a position to non-negative integer units (latitude clamped, longitude wrapped). */
    internal fun toIntegers(lat: Double, lon: Double): Pair<Long, Long> {
        // Latitude 90 would land one cell past the top, so it is held in the last cell, 180 ×
        // LAT_PRECISION − 1.
        var latInt = floor(lat.coerceIn(-90.0, 90.0) * LAT_PRECISION).toLong() + 90 * LAT_PRECISION
        if (latInt < 0) latInt = 0
        else if (latInt >= 180 * LAT_PRECISION) latInt = 180 * LAT_PRECISION - 1
        var lngInt = floor(lon * LNG_PRECISION).toLong() + 180 * LNG_PRECISION
        // Kotlin's % keeps the dividend's sign, hence the extra shift: lon −190 gives −81,920,000,
        // wrapped to 2,867,200,000, the same cell as lon 170.
        lngInt = if (lngInt < 0) lngInt % (360 * LNG_PRECISION) + 360 * LNG_PRECISION
        else lngInt % (360 * LNG_PRECISION)
        return latInt to lngInt
    }

    /** Refinement grid: each digit past the pairs splits a cell into 5 rows × 4 columns. */
    private const val GRID_COLUMNS = 4
    private const val GRID_ROWS = 5

    /**
     * Decodes a full code back to its rectangle; anything [isFull] rejects
     * gives null.
     */
    fun decode(code: String): Area? {
        if (!isFull(code)) return null
        val digits = upper(code)
            .filter { it != SEPARATOR && it != PADDING }
            .take(MAX_DIGITS)
            .map { ALPHABET.indexOf(it).toLong() }
        var lat = -90 * LAT_PRECISION
        var lng = -180 * LNG_PRECISION
        // The first /20 makes each first-pair step 20°: 10,000,000,000 / 20 = 20 × LAT_PRECISION
        // and 3,276,800,000 / 20 = 20 × LNG_PRECISION.
        var latPlace = 10_000_000_000L // place values before the first pair
        var lngPlace = 3_276_800_000L
        var i = 0
        // isFull leaves an even digit count below 10, so digits[i + 1] always exists here.
        while (i < minOf(digits.size, PAIR_LENGTH)) {
            latPlace /= 20; lngPlace /= 20
            lat += digits[i] * latPlace
            lng += digits[i + 1] * lngPlace
            i += 2
        }
        // Each refinement digit picks a cell in a 5 rows × 4 columns grid:
        // row = digit / 4, column = digit % 4.
        while (i < digits.size) {
            latPlace /= GRID_ROWS; lngPlace /= GRID_COLUMNS
            lat += (digits[i] / GRID_COLUMNS) * latPlace
            lng += (digits[i] % GRID_COLUMNS) * lngPlace
            i++
        }
        // The high edge is one place value past the low corner, the size of the last digit's cell.
        return Area(
            lat.toDouble() / LAT_PRECISION,
            lng.toDouble() / LNG_PRECISION,
            (lat + latPlace).toDouble() / LAT_PRECISION,
            (lng + lngPlace).toDouble() / LNG_PRECISION,
            digits.size,
        )
    }

    /**
     * Does the text have the shape of a plus code? Full codes (`XXXXXXXX+XX`,
     * optionally with more digits after) and short ones (`XX+YYY`) are
     * accepted.
     */
    fun isValid(code: String): Boolean {
        if (code.length < 2) return false
        val s = upper(code)
        val sep = s.indexOf(SEPARATOR)
        if (sep < 0 || sep != s.lastIndexOf(SEPARATOR) || sep % 2 != 0 || sep > SEPARATOR_POSITION) {
            return false
        }
        // The first two digits have limited ranges (latitude in the first,
        // longitude in the second); the rest use the whole alphabet.
        if (sep == SEPARATOR_POSITION) {
            // The first latitude digit steps 20° over 180°, so index 0..8; the first longitude
            // digit spans 360°, so index 0..17.
            if (ALPHABET.indexOf(s[0]) > 8 || ALPHABET.indexOf(s[1]) > 17) return false
        }
        var padding = false
        for (i in 0 until sep) {
            val c = s[i]
            if (ALPHABET.indexOf(c) < 0 && c != PADDING) return false
            if (padding) {
                if (c != PADDING) return false
            } else if (c == PADDING) {
                // Padding may only start at an even position, and only in an 8-digit prefix.
                if (sep < SEPARATOR_POSITION || i != 2 && i != 4 && i != 6) return false
                padding = true
            }
        }
        if (s.length > sep + 1) {
            // Padded codes take no suffix, and a single digit after the separator is rejected.
            if (padding || s.length == sep + 2) return false
            for (i in sep + 1 until s.length) {
                if (ALPHABET.indexOf(s[i]) < 0) return false
            }
        }
        return true
    }

    /** Is it a full code (`XXXXXXXX+XX[…]`)? */
    fun isFull(code: String): Boolean = isValid(code) && code.indexOf(SEPARATOR) == SEPARATOR_POSITION

    /** ASCII-only upper case: only `a`..`z` change, the length stays the same. */
    private fun upper(s: String): String =
        String(CharArray(s.length) { i ->
            val c = s[i]
            if (c in 'a'..'z') c - 32 else c
        })

    /**
     * A decoded rectangle. [length] is the number of digits that generated it:
     * 10 = street level, each pair removed multiplies the area by 400.
     */
    data class Area(
        val latLo: Double,
        val lonLo: Double,
        val latHi: Double,
        val lonHi: Double,
        val length: Int,
    ) {
        /** The rectangle's center, clamped to valid coordinates. */
        val center: Spot
            get() = Spot(
                lat = min(latLo + (latHi - latLo) / 2, 90.0),
                lon = min(lonLo + (lonHi - lonLo) / 2, 180.0),
            )
    }

    /** Encodes pre-shifted integer coordinates. */
    internal fun encodeIntegers(latInt: Long, lngInt: Long, codeLength: Int): String {
        // At most 15 digits are encoded.
        val length = min(codeLength, MAX_DIGITS)
        var lat = latInt
        var lng = lngInt
        val rev = StringBuilder()

        // ≤10: only the 20-letter pairs. >10: five grid digits built from 5×4
        // subdivisions, ahead of the pairs.
        if (length > PAIR_LENGTH) {
            repeat(MAX_DIGITS - PAIR_LENGTH) {
                // Digits are built least-significant first and reversed later; row × 4 + column
                // always falls in 0..19.
                rev.append(ALPHABET[(lat % GRID_ROWS * GRID_COLUMNS + lng % GRID_COLUMNS).toInt()])
                lat /= GRID_ROWS
                lng /= GRID_COLUMNS
            }
        } else {
            // Drops the grid part: 25,000,000 / 3125 = 8,000 = 8,192,000 / 1024 units per degree,
            // so the pairs start from the same scale either way.
            lat /= GRID_ROWS.toLong() * GRID_ROWS * GRID_ROWS * GRID_ROWS * GRID_ROWS // 3125
            lng /= GRID_COLUMNS.toLong() * GRID_COLUMNS * GRID_COLUMNS * GRID_COLUMNS * GRID_COLUMNS // 1024
        }
        repeat(PAIR_LENGTH / 2) { i ->
            rev.append(ALPHABET[(lng % 20).toInt()]).append(ALPHABET[(lat % 20).toInt()])
            lat /= 20
            lng /= 20
            // After the reversal this puts '+' after the eighth character, ahead of the last pair.
            if (i == 0) rev.append(SEPARATOR)
        }
        var code = rev.reversed().toString()

        // Codes shorter than the separator position are padded with `0` up to
        // the separator.
        if (length < SEPARATOR_POSITION) {
            // For example, length 6 gives six digits, "00", then '+'.
            code = code.take(length) +
                PADDING.toString().repeat(SEPARATOR_POSITION - length) + SEPARATOR
        }
        // Length 8 or less keeps 9 characters, separator included; length 10 gives 11 and length
        // 15 gives 16.
        return code.take(maxOf(SEPARATOR_POSITION + 1, length + 1))
    }
}
