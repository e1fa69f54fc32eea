package it.blackout.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Mapping between dp1 packets and NIP-01 events. */
object Nostr {
    const val KIND = 3871
    const val TAG_PREFIX = "dp1-"
    /** Lifetime of a published event, in seconds (one week). */
    const val KEEP_S = 3600L * 24 * 7
    const val PUBLIC_MAILBOX = 38262
    const val PAGE = 500
    /** Cap on the number of pages in one catch-up. */
    const val MAX_PAGES = 4
    /** Slack allowed between an event's `created_at` and its packet's own timestamp. */
    const val SINCE_MARGIN_S = 25L * 60

    /** Relay event budget per minute. */
    const val RELAY_PER_MINUTE = 6000

    private val random = SecureRandom()

    /**
     * Only the low 16 bits are kept, always as four hex digits: mailbox 1 gives "dp1-0001",
     * 0x12345 gives "dp1-2345".
     */
    fun tag(mailbox: Int) = TAG_PREFIX + "%04x".format(mailbox and 0xFFFF)

    /** Minimal JSON string escaping, enough for the NIP-01 `[0, pubkey, created_at, kind, tags, content]`
     * array that hashes to the event id. */
    fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\\' -> append("\\\\"); '"' -> append("\\\""); '\n' -> append("\\n")
            '\r' -> append("\\r"); '\t' -> append("\\t"); '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** NIP-01 id: sha256 over the compact serialization, with no whitespace. */
    fun eventId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String {
        // This must match the relay's serialization byte for byte, or the id and signature will
        // not verify. Non-ASCII text is left unescaped and hashed as UTF-8.
        val ser = "[0," + quote(pubkey) + "," + createdAt + "," + kind + "," +
            tags.joinToString(",", "[", "]") { t -> t.joinToString(",", "[", "]") { quote(it) } } + "," +
            quote(content) + "]"
        return MessageDigest.getInstance("SHA-256").digest(ser.toByteArray()).hex()
    }

    /**
     * Wrap a dp1 packet into a signed EVENT element. Mailbox address goes in a `t` tag (for
     * filtering); packet ID in `x`. The packet itself is base64 in `content`.
     *
     * Also carries a NIP-40 `expiration` of [KEEP_S] after `now`.
     */
    fun event(
        p: Packet,
        secret: ByteArray,
        now: Long = System.currentTimeMillis() / 1000,
        /** Optional auxiliary randomness for the signature. */
        aux: ByteArray? = null,
    ): JSONObject {
        val pubkey = Schnorr.publicKey(secret).hex()
        val tags = listOf(
            listOf("t", tag(Packet.mailbox(p.id))),
            listOf("x", p.id),
            listOf("expiration", (now + KEEP_S).toString()),
        )
        val content = Base64.getEncoder().encodeToString(p.encode())
        // The id covers exactly these tags and this `now`, so the JSON below must reuse the same
        // values.
        val id = eventId(pubkey, now, KIND, tags, content)
        // Without aux, signing uses Schnorr.sign's own two-argument form.
        val sig = if (aux == null) Schnorr.sign(secret, id.unhex())
                  else Schnorr.sign(secret, id.unhex(), aux)
        return JSONObject()
            .put("id", id).put("pubkey", pubkey).put("created_at", now).put("kind", KIND)
            .put("tags", JSONArray(tags.map { JSONArray(it) }))
            .put("content", content).put("sig", sig.hex())
    }

    fun publish(event: JSONObject): String = JSONArray().put("EVENT").put(event).toString()

    /** Rounds a timestamp down to a 1024-second bucket. */
    fun blurred(now: Long): Long = now - now % 1024

    /** Live subscription for our mailboxes, reaching back [KEEP_S] seconds. */
    fun live(subId: String, mailboxes: Collection<Int>, now: Long = System.currentTimeMillis() / 1000): String =
        JSONArray().put("REQ").put(subId)
            .put(
                JSONObject().put("kinds", JSONArray().put(KIND))
                    .put("#t", JSONArray(mailboxes.map { tag(it) }))
                    .put("since", now - KEEP_S)
                    .put("limit", 1)
            ).toString()

    /** One catch-up page for a single mailbox, at most [PAGE] events. */
    fun catchUp(subId: String, mailbox: Int, since: Long, until: Long?): String =
        JSONArray().put("REQ").put(subId).put(JSONObject()
            .put("kinds", JSONArray().put(KIND))
            .put("#t", JSONArray().put(tag(mailbox)))
            .put("since", since)
            .apply { until?.let { put("until", it) } }
            .put("limit", PAGE)
        ).toString()

    /** Repair query: asks for the events carrying the given packet ids in their `x` tag. */
    fun have(subId: String, packetIds: Collection<String>): String =
        JSONArray().put("REQ").put(subId).put(JSONObject()
            .put("kinds", JSONArray().put(KIND))
            .put("#x", JSONArray(packetIds))
            .put("limit", packetIds.size)
        ).toString()

    fun close(subId: String): String = JSONArray().put("CLOSE").put(subId).toString()

    fun subId(prefix: String): String {
        // 8 random bytes give 16 hex characters after the prefix.
        val rng = ByteArray(8); random.nextBytes(rng)
        return prefix + rng.hex()
    }

    /**
     * The key of the first non-empty entry in [boxes] whose mailboxes include the packet's
     * mailbox; empty when the packet is not [mine] or no entry matches.
     */
    fun scope(packetId: String, mine: Boolean, boxes: Map<String, List<Int>>): String =
        if (!mine) "" else boxes.entries.firstOrNull {
            // Empty keys never match. When several entries match, the map's iteration order
            // decides which key wins.
            it.key.isNotEmpty() && Packet.mailbox(packetId) in it.value
        }?.key ?: ""

    /**
     * Is this packet ours?
     *
     * Either its mailbox is one of [mailboxes], or its id is among those [asked] for.
     */
    fun takes(p: Packet, mailboxes: Collection<Int>, asked: Collection<String>): Boolean =
        Packet.mailbox(p.id) in mailboxes || p.id in asked

    /**
     * The relay's `["OK",id,accepted,reason]`.
     *
     * A refusal whose reason starts with "duplicate" is treated as accepted.
     */
    fun ok(text: String): Ok? = runCatching {
        val a = JSONArray(text)
        // A reply with fewer than three elements returns null here before getBoolean(2) is
        // reached. A "duplicate" refusal means the relay already holds the event, so it counts as
        // accepted.
        if (a.getString(0) != "OK" || a.length() < 3) return null
        val reason = a.optString(3)
        Ok(a.getString(1), a.getBoolean(2) ||
            reason.lowercase().startsWith("duplicate"), reason)
    }.getOrNull()

    /** `["EOSE",id]` or `["CLOSED",id,reason]` - the end of one specific subscription. */
    fun end(text: String): End? = runCatching {
        val a = JSONArray(text)
        // Any other message type yields null, as does a missing subscription id.
        when (a.getString(0)) {
            "EOSE" -> End(a.getString(1), true)
            "CLOSED" -> End(a.getString(1), false)
            else -> null
        }
    }.getOrNull()

    /** Short hash of a packet: the first 16 bytes of sha256 over its timestamp and cipher. */
    fun digest(p: Packet): String =
        MessageDigest.getInstance("SHA-256").run {
            // The timestamp goes in first as 8 big-endian bytes; changing the order or width
            // changes every digest.
            update(ByteBuffer.allocate(8).putLong(p.ts).array())
            // 16 bytes give 32 hex characters.
            digest(p.cipher).copyOf(16)
        }.hex()

    /** The relay's stated reason when an `OK` message refuses; null otherwise. */
    fun refusal(text: String): String? = runCatching {
        val a = JSONArray(text)
        // An accepted OK yields null, and a refusal without a reason yields "".
        if (a.getString(0) != "OK" || a.getBoolean(2)) return null
        a.optString(3)
    }.getOrNull()

    /** Whether a refusal reason starts with a rate-limit or ban prefix. */
    fun isThrottle(reason: String): Boolean =
        reason.lowercase().let { r -> listOf("rate", "banned", "blocked").any { r.startsWith(it) } }

    /** A kind-1984 report (NIP-56) on an event and its author. */
    fun report(eventId: String, eventPubkey: String, secret: ByteArray, now: Long = System.currentTimeMillis() / 1000): JSONObject {
        val pubkey = Schnorr.publicKey(secret).hex()
        val tags = listOf(listOf("e", eventId, "other"), listOf("p", eventPubkey))
        val id = eventId(pubkey, now, 1984, tags, "")
        return JSONObject().put("id", id).put("pubkey", pubkey).put("created_at", now).put("kind", 1984)
            .put("tags", JSONArray(tags.map { JSONArray(it) })).put("content", "")
            .put("sig", Schnorr.sign(secret, id.unhex()).hex())
    }

    class End(val subId: String, val complete: Boolean)

    /** `["OK",eventId,accepted,reason]` - a relay's verdict on our EVENT. */
    class Ok(val eventId: String, val accepted: Boolean, val reason: String)

    /** A dp1 event received on subscription [subId].
     *
     * [reaches] tells whether the event carries the packet's mailbox tag, no expiration
     * earlier than [KEEP_S] after its `created_at`, and a `created_at` not too far before
     * the packet's own timestamp. */
    class Received(
        val packet: Packet,
        val eventId: String,
        val pubkey: String,
        val createdAt: Long = 0L,
        val subId: String = "",
        val reaches: Boolean = false,
        val subject: Subject? = null,
    )

    /** The subscription and `created_at` of an incoming EVENT. */
    class Dated(val subId: String, val createdAt: Long)

    /** A public-mailbox event's id, author and signature; [signed] checks the signature. */
    class Subject(val eventId: String, val pubkey: String, val sig: String)

    /**
     * Takes a byte count and requires two lowercase hex digits per byte, so 32 bytes need exactly
     * 64 characters; uppercase hex is rejected.
     */
    private fun isHex(s: String, bytes: Int) = s.length == bytes * 64 / 32 && s.all { it in '0'..'9' || it in 'a'..'f' }

    private fun tagsOf(e: JSONObject): List<List<String>>? {
        val ta = e.optJSONArray("tags") ?: return null
        // A single non-array tag or non-string element makes the whole list null, so the event
        // neither reaches nor gets a Subject.
        return (0 until ta.length()).map { i -> (ta.optJSONArray(i) ?: return null).let { t -> (0 until t.length()).map { t.opt(it) as? String ?: return null } } }
    }

    private fun reaches(tags: List<List<String>>, p: Packet, createdAt: Long): Boolean {
        val boxed = tags.any { it.size >= 2 && it[0] == "t" && it[1] == tag(Packet.mailbox(p.id)) }
        if (!boxed) return false
        // Saturates instead of overflowing, so a `created_at` near Long.MAX_VALUE still gets a
        // valid expiry bound.
        val expiry = if (createdAt > Long.MAX_VALUE - KEEP_S) Long.MAX_VALUE else createdAt + KEEP_S
        // An `expiration` tag with a missing or non-numeric value counts as 0 and fails the check;
        // an event with no `expiration` tag passes.
        val withinExpiry = tags.none { it.isNotEmpty() && it[0] == "expiration" && (it.getOrNull(1)?.toLongOrNull() ?: 0L) < expiry }
        // Packet timestamps are in milliseconds, `created_at` in seconds. With p.ts =
        // 1_700_000_000_000, `created_at` must be at least 1_700_000_000 - 1500 = 1_699_998_500.
        return withinExpiry && createdAt >= p.ts / 1000 - SINCE_MARGIN_S
    }

    private fun subject(e: JSONObject, tags: List<List<String>>, p: Packet, id: String, pubkey: String, createdAt: Long): Subject? {
        // Only public-mailbox events get a Subject for signature checking.
        if (Packet.mailbox(p.id) != PUBLIC_MAILBOX) return null
        val sig = e.opt("sig") as? String ?: return null
        if (!isHex(sig, 64)) return null
        // Recomputing the id ties it to the content, tags and `created_at` actually received; the
        // signature itself is checked only in [signed].
        if (eventId(pubkey, createdAt, KIND, tags, e.getString("content")) != id) return null
        return Subject(id, pubkey, sig)
    }

    /**
     * Lengths are checked before unhex, and any exception from verify counts as unsigned.
     */
    fun signed(s: Subject): Boolean = isHex(s.eventId, 32) && isHex(s.pubkey, 32) && isHex(s.sig, 64) &&
            runCatching { Schnorr.verify(s.pubkey.unhex(), s.eventId.unhex(), s.sig.unhex()) }.getOrDefault(false)

    fun received(text: String): Received? = runCatching {
        val a = JSONArray(text)
        if (a.getString(0) != "EVENT" || a.length() < 3) return null
        val e = a.getJSONObject(2)
        if (e.getInt("kind") != KIND) return null
        // Bad base64 throws, and runCatching turns that into null.
        val p = Packet.decode(Base64.getDecoder().decode(e.getString("content"))) ?: return null
        // optLong gives 0 when `created_at` is missing, so such events pass with 0; only negative
        // values are rejected.
        val createdAt = e.optLong("created_at").takeIf { it >= 0 } ?: return null
        val id = e.opt("id") as? String ?: return null
        val pubkey = e.opt("pubkey") as? String ?: return null
        if (!isHex(id, 32) || !isHex(pubkey, 32)) return null
        val tags = tagsOf(e)
        Received(p, id, pubkey, createdAt, a.getString(1),
            reaches = tags != null && reaches(tags, p, createdAt),
            subject = tags?.let { subject(e, it, p, id, pubkey, createdAt) })
    }.getOrNull()

    fun dated(text: String): Dated? = runCatching {
        val a = JSONArray(text)
        // The kind is not checked, and a negative `created_at` is clamped to 0.
        if (a.getString(0) != "EVENT" || a.length() < 3) null
        else Dated(a.getString(1), a.getJSONObject(2).optLong("created_at").coerceAtLeast(0))
    }.getOrNull()
}
