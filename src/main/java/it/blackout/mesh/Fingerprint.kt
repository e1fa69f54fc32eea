package it.blackout.mesh

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * A share code's fingerprint: [LENGTH] indexes, each shown as an emoji or read out as a name.
 */
object Fingerprint {
    /**
     * Changing this string changes every fingerprint for the same key.
     */
    private const val INFO = "darkproof-fingerprint-v1"

    /** The number of indexes in a fingerprint. */
    const val LENGTH = 5

    /** One emoji per 6-bit index. */
    val EMOJI = listOf(
        "🐶", "🐱", "🦁", "🐎", "🦄", "🐷", "🐘", "🐰", "🐼", "🐓",
        "🐧", "🐢", "🐟", "🐙", "🦋", "🌷", "🌳", "🌵", "🍄", "🌏",
        "🌙", "☁️", "🔥", "🍌", "🍎", "🍓", "🌽", "🍕", "🎂", "❤️",
        "😀", "🤖", "🎩", "👓", "🔧", "🎅", "👍", "☂️", "⌛", "⏰",
        "🎁", "💡", "📕", "✏️", "📎", "✂️", "🔒", "🔑", "🔨", "☎️",
        "🏁", "🚂", "🚲", "✈️", "🚀", "🏆", "⚽", "🎸", "🎺", "🔔",
        "⚓", "🎧", "📁", "📌"
    )

    /** Spoken names, in the same order as [EMOJI]. */
    val NAMES = listOf(
        "Dog", "Cat", "Lion", "Horse", "Unicorn", "Pig", "Elephant", "Rabbit", "Panda",
        "Rooster", "Penguin", "Turtle", "Fish", "Octopus", "Butterfly", "Flower", "Tree",
        "Cactus", "Mushroom", "Globe", "Moon", "Cloud", "Fire", "Banana", "Apple",
        "Strawberry", "Corn", "Pizza", "Cake", "Heart", "Smiley", "Robot", "Hat", "Glasses",
        "Spanner", "Santa", "Thumbs Up", "Umbrella", "Hourglass", "Clock", "Gift", "Light Bulb",
        "Book", "Pencil", "Paperclip", "Scissors", "Lock", "Key", "Hammer", "Telephone",
        "Flag", "Train", "Bicycle", "Aeroplane", "Rocket", "Trophy", "Ball", "Guitar",
        "Trumpet", "Bell", "Anchor", "Headphones", "Folder", "Pin"
    )

    /** The fingerprint indexes for a key: [LENGTH] values, 6 bits each. */
    fun forKey(groupKey: ByteArray): List<Int> {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(groupKey, "HmacSHA256"))
        }
        val buf = mac.doFinal(INFO.toByteArray(Charsets.US_ASCII))
        // First four MAC bytes as a big-endian number, then 6-bit groups from bit 26 downward.
        val v = buf.take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        // Shifts of 26, 20, 14, 8 and 2 take bits 31 down to 2, leaving the lowest two unused.
        // Each index is 0..63, so EMOJI and NAMES must keep 64 entries each.
        return (0 until LENGTH).map { ((v ushr (26 - 6 * it)) and 0b111111).toInt() }
    }

    fun forCode(code: String): List<Int> = forKey(GroupCrypto.deriveKey(code))

    /** Render a shape, one space between emoji. */
    fun emojiText(indices: List<Int>): String = indices.joinToString(" ") { EMOJI[it] }

    /**
     * Rows hold at most eight, so a LENGTH 5 fingerprint fits on one line.
     */
    fun emojiLines(indices: List<Int>): String = indices.chunked(8).joinToString("\n") { emojiText(it) }

    /**
     * NAMES must stay in EMOJI's order so the spoken names match the emoji shown.
     */
    fun spoken(indices: List<Int>): String = indices.joinToString(", ") { NAMES[it] }
}
