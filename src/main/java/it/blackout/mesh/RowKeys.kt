package it.blackout.mesh

/**
 * Unique list item keys: the first occurrence keeps its key, repeats get a "#n" suffix
 * starting at 2.
 */
class RowKeys {
    private val used = HashSet<String>()
    fun unique(key: String): String {
        var k = key; var n = 1
        // Example: keys "a", "a", "a" become "a", "a#2", "a#3".
        while (!used.add(k)) k = "$key#${++n}"
        return k
    }
}
