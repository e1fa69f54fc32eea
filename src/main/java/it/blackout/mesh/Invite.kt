package it.blackout.mesh

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale

/** The Dark Proof invite link: a group's name, its invite code and, optionally, its admin pins.
 *  It comes as a custom-scheme link the app opens, or as the same items after the fragment of a web
 *  address, for pasting where the custom scheme can't open. The fragment keeps the invite out of any
 *  server log, since an HTTP client never sends it. */
object Invite {
    const val WEB_PREFIX = "https://links.example/join#"
    /** The custom-scheme form of the link. */
    private val APP_LINK = Regex("""^(?i:darkproof)://(?i:join)\?(.*)$""")
    /** The web form of the link. `/join/` and `/join.html` are accepted, and the scheme and host are
     *  fixed, so only this site's join page counts. */
    private val WEB_LINK =
        Regex("""^(?i:https?)://(?i:(?:www\.)?links\.example)/(?i:join)(?:/|\.html)?(?:\?[^#]*)?#(.*)$""")

    /** `darkproof://join?name=<group>&code=<invite code>&admins=<head pins>`. The `admins` item is
     *  left out when there are no pins. */
    fun url(name: String, code: String, pins: String = ""): String = "darkproof://join?" + items(name, code, pins)

    /** The same invite as [url], on the site — for pasting where the custom scheme gets chewed up. */
    fun webUrl(name: String, code: String, pins: String = ""): String = WEB_PREFIX + items(name, code, pins)

    /** The one query string both links carry. Name and code are percent-encoded, because a raw `&`
     *  in one would corrupt the next field. */
    private fun items(name: String, code: String, pins: String): String =
        "name=${enc(name)}&code=${enc(code)}" + (if (pins.isEmpty()) "" else "&admins=$pins")

    /** Returns the (name, code) a Dark Proof link carries, else null. */
    fun parse(link: String): Pair<String, String>? {
        val q = query(link) ?: return null
        // A link without a code is not an invite. The code's spaces at either end are trimmed
        // before its length is checked.
        val code = q["code"]?.trim() ?: return null
        // A code is 8 to 200 characters; anything outside that isn't an invite.
        if (code.length !in 8..200) return null
        // A missing name is passed on as an empty string instead of failing the parse.
        return cleanName(q["name"].orEmpty()) to code
    }

    /** What a group is allowed to call itself: its shown form, cut to [MAX_GROUP_NAME] without
     *  splitting a surrogate pair, and never empty. */
    fun cleanName(raw: String): String {
        val clean = Vouch.shown(raw)
        // take() counts UTF-16 chars and can stop halfway through a surrogate pair. The stray high
        // half is dropped, then the ends are trimmed.
        val cut = if (clean.length <= MAX_GROUP_NAME) clean
                  else clean.take(MAX_GROUP_NAME).let { if (it.last().isHighSurrogate()) it.dropLast(1) else it }.trim()
        // A name that cleans down to nothing still gets a name.
        return cut.ifEmpty { "Group" }
    }

    /** The longest group name [cleanName] keeps, in UTF-16 chars. */
    const val MAX_GROUP_NAME = 24

    /** A key under which names that read alike collide: combining marks dropped, confusable Cyrillic,
     *  Greek, Armenian and Latin letters folded onto Latin, lowercased, then 0 → o, 1/l/| → i,
     *  and finally rn → m, vv → w. */
    fun lookKey(name: String): String {
        // NFD splits a precomposed letter into base plus combining mark, such as é into e and
        // U+0301, so the mark can be dropped below.
        val d = Normalizer.normalize(Vouch.shown(name), Normalizer.Form.NFD)
        val sb = StringBuilder(d.length)
        var i = 0
        while (i < d.length) {
            // This steps by whole code points, so a surrogate pair is looked up and kept as one
            // character.
            val c = d.codePointAt(i)
            i += Character.charCount(c)
            if (Character.getType(c) != Character.NON_SPACING_MARK.toInt()) sb.appendCodePoint(looks[c] ?: c)   // accents off too
        }
        // Kotlin's lowercase() uses the invariant locale, so the key does not depend on the device
        // language.
        val ascii = sb.toString().lowercase()
        // Lowercasing comes first, so 'I' and 'L' both end up as 'i': "WaII" and "Wall" both
        // become "waii". The rn and vv replacements run last, left to right, so "corn" becomes
        // "com".
        return ascii.map { when (it) { '0' -> 'o'; '1', 'l', '|' -> 'i'; else -> it } }
            .joinToString("").replace("rn", "m").replace("vv", "w")
    }

    /** Would someone be fooled into reading these as the same? */
    fun looksLike(a: String, b: String): Boolean = lookKey(a) == lookKey(b)

    /** Space-separated pairs: a confusable codepoint followed by the Latin letter it reads as. */
    const val LOOKS =
        "\u0410A \u0412B \u0415E \u0405S \u0406I \u0408J \u041aK \u041cM \u041dH \u041eO \u0420P \u0421C \u0422T \u0423Y \u0425X " +
        "\u0500D \u051aQ \u051cW \u04c0l " +
        "\u0430a \u0435e \u0455s \u0456i \u0458j \u043eo \u0440p \u0441c \u0443y \u0445x \u04bbh \u0501d \u051bq \u051dw \u0475v \u04cfl " +
        "\u0391A \u0392B \u0395E \u0396Z \u0397H \u0399I \u039aK \u039cM \u039dN \u039fO \u03a1P \u03a4T \u03a5Y \u03a7X " +
        "\u03bfo \u03b1a \u03bdv \u03b9i \u03bak \u03c1p \u03c5u \u03c7x \u03f3j " +
        "\u0131i \u0251a \u0261g \u01c0l " +
        "\u0585o \u057du \u0570h"
    /**
     * Each entry is a code point followed by the next code point. The letters 'l' and 'I' produced
     * here are folded to 'i' later.
     */
    private val looks: Map<Int, Int> =
        LOOKS.split(" ").associate { it.codePointAt(0) to it.codePointAt(it.offsetByCodePoints(0, 1)) }

    /** The most admin pins an invite may carry. */
    const val MAX_PINS = 5

    /** How many heads an `admins=` field promises (0 = no gate). Hex, 32 per head. */
    fun adminCount(pins: String): Int = pins.length / PIN_CHARS

    /** Does an invite deserve a question at all? Only if its code is neither the current group's
     *  nor the pending one's. */
    fun asks(code: String, current: String?, pending: String?): Boolean =
        code != current && code != pending

    private const val PIN_CHARS = 32   // 16 bytes, hex

    private fun query(link: String): Map<String, String>? {
        // A paste inside a message arrives with whatever surrounded it, so read the first token that
        // looks like a Dark Proof link, else the whole trimmed paste.
        val tokens = link.trim().split(Regex("\\s+"))
        val link = tokens.firstOrNull {
            it.startsWith("darkproof://", true) || it.contains("links.example/join", true)
        } ?: link.trim()
        // The app form is tried first. Group 1 is everything after the '?' or the '#'.
        val m = APP_LINK.find(link) ?: WEB_LINK.find(link) ?: return null
        val body = m.groupValues[1]
        // The first value for a key wins; items without '=' are ignored.
        val q = LinkedHashMap<String, String>()
        for (kv in body.split("&")) {
            val i = kv.indexOf('=')
            if (i < 0) continue
            // Keys are decoded as well, so "co%64e=…" counts as the code.
            q.putIfAbsent(dec(kv.substring(0, i)), dec(kv.substring(i + 1)))
        }
        return q
    }

    /** The head pins an invite carries: lowercase hex, 32 chars per head, at most [MAX_PINS] heads.
     *  Anything that doesn't fit is treated as no pins at all. */
    fun pins(link: String): String {
        val p = query(link)?.get("admins") ?: return ""
        // Only lowercase hex, in 32 to 160 chars and a multiple of 32, counts. A 33-char or
        // uppercase field gives "".
        return p.takeIf { it.isNotEmpty() && it.length % PIN_CHARS == 0 && it.length <= PIN_CHARS * MAX_PINS
            && it.all { c -> c in "0123456789abcdef" } } ?: ""
    }

    /** A member's admin pin: SHA-256 of the head's public key, truncated to sixteen bytes, as
     *  lowercase hex. */
    fun pin(pub: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(pub).take(PIN_CHARS / 2)
            .joinToString("") { "%02x".format(it) }

    /** Does admin `pins` allow this creation? No pins means no gate. */
    fun allows(pins: String, maker: ByteArray): Boolean = pins.isEmpty() || pin(maker) in pins.chunked(PIN_CHARS)

    /** Is the maker's pin one of `pins`? */
    fun names(pins: String, maker: ByteArray): Boolean = pin(maker) in pins.chunked(PIN_CHARS)

    /** Adopt an applied invite's head pins. A group you already hold is a no-op; otherwise pins of
     *  groups no longer held are dropped and the invite's pins, if any, are saved under its code. */
    fun joinPins(
        saved: Map<String, String>, groups: Collection<String>, code: String, pins: String,
    ): Map<String, String> = if (code in groups) saved
        else saved.filterKeys { it in groups } + (if (pins.isEmpty()) emptyMap() else mapOf(code to pins))

    /** Reduce any kind of invite a person might paste to the bare code. A full `darkproof://join?…`
     *  link yields its `code`; anything else is trimmed and returned as typed. */
    fun normalizeCode(input: String): String = parse(input)?.second ?: run {
        val trimmed = input.trim()
        // A code copied out of a log or a chat often arrives lowercase, dashless, or both; adopt it as
        // the generated code it plainly is.
        val key = trimmed.filterNot { it in SEPARATORS }
            .map { if (it in 'a'..'z') it - ('a' - 'A') else it }.joinToString("")
        // Example: "abcd efgh-jkmn_pqrs" becomes "ABCD-EFGH-JKMN-PQRS". A key holding I, O, 0 or 1
        // is not a generated code, so it comes back as typed.
        if (key.length == 16 && key.all { it in SYMBOLS }) key.chunked(4).joinToString("-") else trimmed
    }

    /** The separators an invite code may be written with, which are not part of the code itself. */
    private const val SEPARATORS = " \u00A0\t\n\r-_" +
            "\u2010\u2011\u2012\u2013\u2014\u2015\u2212"   // the dashes a word processor elects

    /** Is [code] shaped like what [newCode] returns: four hyphen-joined runs of four [SYMBOLS]? */
    fun isGeneratedCode(code: String): Boolean = GENERATED.matches(code)
    private val GENERATED = Regex("""[A-HJ-NP-Z2-9]{4}(-[A-HJ-NP-Z2-9]{4}){3}""")

    /** The alphabet of generated codes: 32 symbols, without I, O, 0 and 1. */
    const val SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /** The shortest code [parse] accepts. */
    const val MIN_CODE_LENGTH = 8

    /** A fresh invite code: 16 symbols from a CSPRNG, in hyphen-joined groups of four. */
    fun newCode(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 256 is a multiple of 32, so every symbol is equally likely. Sixteen symbols at 5 bits
        // each give 80 bits per code.
        return bytes.map { SYMBOLS[(it.toInt() and 0xFF) % 32] }
            .chunked(4).joinToString("-") { it.joinToString("") }
    }

    /** Percent-encode by hand: ASCII letters, digits and `-._~` go through as they are, every other
     *  UTF-8 byte becomes `%XX`. */
    private fun enc(s: String): String {
        val sb = StringBuilder()
        // This works byte by byte, so each byte of a multi-byte character gets its own %XX.
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            // && binds tighter than ||, and c < 128 is needed because a lone UTF-8 byte read as a
            // char can be a letter. "é" is C3 A9, and 0xC3 as a char is 'Ã', which would otherwise
            // pass through unescaped.
            if (ch.isLetterOrDigit() && c < 128 || ch in "-._~") sb.append(ch)
            else sb.append('%').append(String.format(Locale.ROOT, "%02X", c))
        }
        return sb.toString()
    }

    /** Decode one link component. A literal `+` is escaped first (%2B) so it survives the
     *  '+'-as-space rule untouched; on a malformed escape the component is kept as it is. */
    private fun dec(s: String): String = try {
        // Example: "a+b" stays "a+b". "%ZZ" throws, and the raw text is returned.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) { s }
}
