package it.blackout.desktop

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.file.Path

/**
 * Asks Windows to draw the window's title bar dark, with the given caption and border colours.
 *
 * On anything that is not Windows this does nothing, and says so.
 */
object TitleBar {

    /**
     * A missing os.name counts as not Windows.
     */
    val onWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    /** What each request returned (0 is success, null is not asked), or why nothing was asked. */
    data class Answer(
        val dark: Int? = null,
        val colour: Int? = null,
        val edge: Int? = null,
        val error: String? = null,
    ) {
        /** True when the dark title bar request succeeded. */
        fun isDark(): Boolean = dark == 0

        // An error hides every code.
        override fun toString(): String = error ?: """
            dark: ${word(dark)}; the window's colour: ${word(colour)}; edge: ${word(edge)}
        """.trimIndent()

        // Codes that are not zero print as eight hex digits, so a negative Int shows as its two's
        // complement.
        private fun word(code: Int?): String = when (code) {
            null -> "not asked"
            0 -> "done"
            else -> "refused (0x%08X)".format(code)
        }
    }

    /** Sets the dark mode, caption colour and border colour; [redraw] also makes Windows redraw the frame. */
    fun darken(handle: Long, colour: Int, edge: Int, redraw: Boolean = false): Answer {
        if (!onWindows) return Answer(error = "not Windows")
        // A zero handle is never passed to Windows.
        if (handle == 0L) return Answer(error = "the window has no handle yet")
        return try {
            // The confined arena releases the libraries and the int buffer when the block ends,
            // and it may only be used from this thread.
            Arena.ofConfined().use { arena ->
                val linker = Linker.nativeLinker()
                val user32 = library("user32.dll", arena)

                // The attributes go on the root ancestor of the given handle, or on the handle itself
                // when it has none.
                val getAncestor = linker.downcallHandle(
                    user32.find("GetAncestor").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
                )
                val window = getAncestor.invoke(MemorySegment.ofAddress(handle), 2) as MemorySegment
                val frame = if (window.address() != 0L) window
                else MemorySegment.ofAddress(handle)

                val dwm = library("dwmapi.dll", arena)
                val setAttribute = linker.downcallHandle(
                    dwm.find("DwmSetWindowAttribute").orElseThrow(),
                    FunctionDescriptor.of(
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                    ),
                )
                val word = arena.allocate(ValueLayout.JAVA_INT)
                fun set(what: Int, value: Int): Int {
                    word.set(ValueLayout.JAVA_INT, 0, value)
                    // The one buffer is rewritten before each call. The 4 is the size of a
                    // JAVA_INT in bytes.
                    return setAttribute.invoke(frame, what, word, 4) as Int
                }

                // Attribute 19 is tried when 20 is refused.
                var dark = set(20, 1)
                // When 20 is refused, dark holds the answer to 19.
                if (dark != 0) dark = set(19, 1)
                // 35 takes the caption colour and 34 the border colour, both in BGR order.
                val colourAnswer = set(35, bgr(colour))
                val edgeAnswer = set(34, bgr(edge))

                if (redraw) {
                    val setWindowPos = linker.downcallHandle(
                        user32.find("SetWindowPos").orElseThrow(),
                        FunctionDescriptor.of(
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                        ),
                    )
                    // The flags keep size, position, z-order and activation as they are and only
                    // make the frame recalculate.
                    setWindowPos.invoke(frame, MemorySegment.NULL, 0, 0, 0, 0, 0x0001 or 0x0002 or 0x0004 or 0x0010 or 0x0020)
                }
                Answer(dark, colourAnswer, edgeAnswer)
            }
        } catch (t: Throwable) {
            // Missing libraries or symbols, and failed calls, come back as an error Answer instead
            // of throwing.
            Answer(error = t.toString())
        }
    }

    /** Turns RGB into the BGR order of a COLORREF. */
    fun bgr(rgb: Int): Int =
        ((rgb and 0xFF) shl 16) or (rgb and 0xFF00) or ((rgb shr 16) and 0xFF)

    /**
     * Example of bgr: 0x112233 becomes 0x332211, and the top byte is dropped.
     */
    fun library(name: String, arena: Arena): SymbolLookup {
        // Without SystemRoot the path falls back to C:\Windows, and the library always loads from
        // its full System32 path.
        val root = System.getenv("SystemRoot") ?: "C:\\Windows"
        return SymbolLookup.libraryLookup(Path.of(root, "System32", name), arena)
    }
}
