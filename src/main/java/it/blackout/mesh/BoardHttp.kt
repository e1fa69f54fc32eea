package it.blackout.mesh

import java.io.InputStream
import java.net.URLDecoder

/** The small HTTP work the board's web server does, with no sockets in it. */
object BoardHttp {
    /** The most a request's head may be before it counts as noise. */
    const val MAX_HEAD = 8192

    /** Reads the head of a request, up to its blank line, into a string. */
    fun readHead(inp: InputStream, max: Int = MAX_HEAD): String? {
        // Holds at most max bytes, so a head that never ends can't grow past that.
        val buf = ByteArray(max)
        var n = 0
        while (n < max) {
            val b = inp.read()
            if (b < 0) return null
            buf[n++] = b.toByte()
            // The head ends at CR LF CR LF: this byte is LF and the three before it are CR, LF,
            // CR. n >= 4 keeps the look-back inside the buffer.
            if (b == 10 && n >= 4 && buf[n - 4] == 13.toByte() && buf[n - 3] == 10.toByte() && buf[n - 2] == 13.toByte()) {
                return String(buf, 0, n)
            }
        }
        // A head that fills max bytes without a blank line is refused, just like a stream that
        // ends early.
        return null
    }

    /** An urlencoded body read into its fields; null when it is not one. */
    fun form(body: String): Map<String, String>? = try {
        body.split("&").associate {
            // A field without "=" gets an empty value; when a key repeats, associate keeps the
            // last one.
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    } catch (_: IllegalArgumentException) {
        // URLDecoder throws on a bad escape such as a lone "%", which makes the whole body not a
        // form.
        null
    }

    /** The value of one field in a request's query string, null when it
     *  is not there. Values are passed through undecoded. */
    fun query(path: String, name: String): String? =
        path.substringAfter('?', "")
            .split("&")
            .firstOrNull { it.substringBefore("=") == name && it.contains('=') }
            ?.substringAfter("=")

    /** What the open endpoint answers: the list alone when no stamp was
     *  given, only the stamp when the one given is still current, else the
     *  list under its stamp. */
    fun answer(since: String?, list: String, stamp: Long): String =
        if (since == null) list
        else if (since == stamp.toString()) """{"at":$stamp}"""
        else """{"at":$stamp,"list":$list}"""
}
