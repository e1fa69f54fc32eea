package it.blackout.mesh

/**
 * The read-range Finder's arithmetic: readings in, a band, a trend and a bar out.
 */
object FinderMath {
    /** Weakest reading accepted as real. */
    const val MIN_DBM = -110

    /** Strongest reading accepted as real. */
    const val MAX_DBM = -20

    /** Smoothed dBm from which the band is Near. */
    const val NEAR_FROM = -82

    /** Smoothed dBm from which the band is Very close. */
    const val VERY_CLOSE_FROM = -70

    /** Smoothed dBm from which Here is reachable, once held for [HERE_HOLD] steps. */
    const val HERE_FROM = -60

    /** dB below a band's lower edge the smoothed value must fall before the band drops. */
    const val MARGIN = 3.0

    /** Steps in a row at or above [HERE_FROM] before the band may be Here. */
    const val HERE_HOLD = 3

    /** Seconds a reading is kept. */
    const val GAP_S = 10

    /** Seconds of readings the median is taken over. */
    const val MEDIAN_OF = 5

    /** The fixed trend pair: mean of the last 5 s against the 5 s before. */
    const val TREND_S = 5

    /** Difference in dB between the two trend means that counts as a trend. */
    const val TREND_DB = 4.0

    /** The bar's resolution. */
    const val TICKS = 36

    /**
     * Levels run 0..4 in the same order as levelOf, so a higher level always means a closer band.
     */
    enum class Band(val word: String, val level: Int, val code: Char) {
        NOT_IN_REACH("Not in reach", 0, '-'),
        FAR("Far", 1, 'F'),
        NEAR("Near", 2, 'N'),
        VERY_CLOSE("Very close", 3, 'V'),
        HERE("Here", 4, 'H');

        companion object {
            /**
             * Throws if no entry has the level; Tracker only stores 0..4.
             */
            fun of(level: Int) = entries.first { it.level == level }
        }
    }

    enum class Trend(val line: String, val code: Char) {
        STRONGER("Signal getting stronger", '+'),
        WEAKER("Signal getting weaker", '-'),
        STEADY("Signal steady", '='),
    }

    /** Whether a reading lies within [MIN_DBM]..[MAX_DBM]. */
    fun valid(dbm: Int) = dbm in MIN_DBM until (MAX_DBM + 1)

    /** The median a smoothed value is built from. Throws on an empty list. */
    fun median(xs: List<Int>): Double {
        require(xs.isNotEmpty())
        val s = xs.sorted()
        val n = s.size
        // For an even count this is the mean of the two middle values, e.g. [-80, -70] gives
        // -75.0.
        return if (n % 2 == 1) s[n / 2].toDouble() else (s[n / 2 - 1] + s[n / 2]) / 2.0
    }

    /** Ticks for a bar, from the smoothed value mapped from −95..−55 dBm and clamped. */
    fun ticks(s: Double?): Int = if (s == null) 0 else
        Math.round(((s + 95.0) / 40.0).coerceIn(0.0, 1.0) * TICKS).toInt()

    private fun levelOf(s: Double): Int = when {
        s >= HERE_FROM -> 4
        s >= VERY_CLOSE_FROM -> 3
        s >= NEAR_FROM -> 2
        else -> 1
    }

    /**
     * Far's edge is negative infinity, so Far never drops by margin; only an empty window resets
     * to Not in reach.
     */
    private fun lowerEdge(level: Int): Double = when (level) {
        4 -> HERE_FROM.toDouble()
        3 -> VERY_CLOSE_FROM.toDouble()
        2 -> NEAR_FROM.toDouble()
        else -> Double.NEGATIVE_INFINITY
    }

    /** One sample of output: the band, the trend, the smoothed value, the bar. */
    data class Step(val second: Long, val band: Band, val trend: Trend?, val smoothed: Double?, val ticks: Int)

    /**
     * Runs a fresh [Tracker] over timestamped readings, one [Step] per reading.
     */
    fun trace(readings: List<Pair<Long, Int>>): List<Step> {
        val t = Tracker()
        return readings.map { (sec, dbm) -> t.step(sec, dbm) }
    }

    class Tracker {
        private val kept = ArrayDeque<Pair<Long, Int>>()
        private var s: Double? = null
        private var level = 0
        private var hold = 0

        /** @param dbm a reading, or null when there is none just now. */
        fun step(second: Long, dbm: Int?): Step {
            // A null or out-of-range reading is not kept, but the step still ages the window
            // below.
            if (dbm != null && valid(dbm)) kept.addLast(second to dbm)
            // Readings GAP_S or more seconds old go: at second 20, one from second 10 is dropped.
            while (kept.isNotEmpty() && second - kept.first().first >= GAP_S) kept.removeFirst()
            if (kept.isEmpty()) {
                // Nothing recent: start over.
                s = null
                level = 0
                hold = 0
                return Step(second, Band.NOT_IN_REACH, null, null, 0)
            }
            // Smoothing only moves on a fresh valid reading; otherwise the last smoothed value is
            // reused.
            if (dbm != null && valid(dbm)) {
                // Median of the last MEDIAN_OF seconds, then exponential smoothing.
                val recent = kept.filter { second - it.first < MEDIAN_OF }.map { it.second }
                val m = median(recent)
                // The first reading seeds s. After that, s = -80 and median -70 give 0.3*-70 +
                // 0.7*-80 = -77.
                s = s?.let { 0.3 * m + 0.7 * it } ?: m
            }
            val now = s ?: kept.last().second.toDouble()
            // Any step below HERE_FROM resets the run, so Here needs HERE_HOLD steps in a row.
            hold = if (now >= HERE_FROM) hold + 1 else 0
            // Until the hold is met the band is capped at Very close, even when the value is in
            // Here's range.
            val target = minOf(levelOf(now), if (hold >= HERE_HOLD) 4 else 3)
            level = when {
                level == 0 || target > level -> target
                // Drops only past the edge minus MARGIN: Near (edge -82) falls to Far only below
                // -85.
                levelOf(now) < level && now < lowerEdge(level) - MARGIN -> levelOf(now)
                else -> level
            }
            return Step(second, Band.of(level), trend(second), now, ticks(now))
        }

        private fun trend(second: Long): Trend? {
            // recent covers the last TREND_S seconds, and before covers the rest of the GAP_S
            // window, 5..9 s back.
            val recent = kept.filter { second - it.first < TREND_S }.map { it.second }
            val before = kept.filter { second - it.first >= TREND_S }.map { it.second }
            if (recent.isEmpty() || before.isEmpty()) return null  // not enough history yet
            val d = recent.average() - before.average()
            return when {
                d >= TREND_DB -> Trend.STRONGER
                d <= -TREND_DB -> Trend.WEAKER
                else -> Trend.STEADY
            }
        }
    }
}
