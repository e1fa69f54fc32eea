package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.security.PublicKey
import java.security.SecureRandom
import kotlin.text.Charsets

object MeshEngine {

    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private val rnd = SecureRandom()
    @Volatile private var router: MeshRouter? = null
    @Volatile private var stopped = false
    private var name: String = ""
    @Volatile private var leaving: String? = null
    private val leftCold = HashSet<String>()

    /** A member we've met — used to verify their signatures. */
    private class Known(val pub: ByteArray, val key: PublicKey,
                        val enc: ByteArray?, val name: String, val encAt: Long = 0L,
                        val pq: ByteArray? = null)
    /** One group code's crypto: the group key and its receipt, intro and rekey keys. */
    private class Door(val code: String) {
        val crypto = GroupCrypto(code)
        val receipts = crypto.receipts()
        val intros = crypto.intros()
        val rekeys = crypto.rekeys()
        val id = crypto.groupId()
    }
    /** The steps a message took, and whether it was carried and confirmed. */
    class Journeyed(val steps: List<Journey.Step>, val carried: Boolean, val confirmed: Boolean)
    private class LeftOut(val number: Long, val rank: Int, val tries: Int)
    private class Keys(code: String, c: Context) {
        /** The door of the group's current code. */
        @Volatile var door = Door(code)

        /** Doors of earlier codes. */
        @Volatile var oldDoors: List<Door> = emptyList()
        /** The group's stable id: the origin id stored for this door,
         *  else the door's own id. */
        val id = run {
            // The stable id is read once, from the door held at construction; replacing door later
            // leaves id, pair and encs unchanged.
            val bytes = Vault.get(c, "origin." + door.id)
            bytes?.toString(Charsets.UTF_8) ?: door.id
        }
        val ring = Keyring()
        /** Random delay of up to six hours for this member's weekly work. */
        val weeklyDelay = rnd.nextInt(21_600_000).toLong()

        /** This member's private identity — signs every word they say. */
        val pair = MemberKeys.forGroup(id)
        val pub = P256.compress(pair.public)
        /**
         * Derived from the compressed public key, so it changes only if the key pair changes.
         */
        val me = P256.memberId(pub)
        /** This member's encryption keys for the group. */
        val encs = EncKeys(c, id)
        /**
         * Access-ordered map: every get() moves the entry to the end, so iteration runs from least
         * to most recently used member.
         */
        val known = LinkedHashMap<String, Known>(16, 0.75f, true)
        /** When this group's messages disappear. */
        @Volatile var watch = Disappear.Watch()
        val watchLock = Any()

        /** The code of the current door. */
        val code: String get() = door.code
        /** The current epoch's group key, or the door's before joining. */
        val group: GroupCrypto get() = ring.currentOrNull()?.group ?: door.crypto
        /** The current epoch's receipt key, or the door's. */
        val receipts: GroupCrypto get() = ring.currentOrNull()?.receipts ?: door.receipts
        /** Introductions always use the door's key. */
        val intros: GroupCrypto get() = door.intros
        val rekeys: GroupCrypto get() = door.rekeys
        /** The current epoch's members, empty until joined. */
        val members: List<String> get() = ring.currentOrNull()?.members ?: emptyList()
        /** Admitted into the group: the ring has a current epoch. */
        val joined: Boolean get() = ring.currentOrNull() != null
        /** Set once this member has been removed; null otherwise. */
        @Volatile var removedAt: Pair<Long, Int>? = null
        /** Who removed this member, if known. */
        @Volatile var removedBy: String? = null
        @Volatile var leftOut: LeftOut? = null
        /** Whether this group has been closed. */
        @Volatile var closed = false
        val rejoining get() = rejoiningSince > 0L
        /**
         * Zero means not rejoining; any positive value makes rejoining true.
         */
        @Volatile var rejoiningSince = 0L
        /**
         * True from the moment removedAt is set; removedBy may still be null.
         */
        val removed get() = removedAt != null
        val encPub: ByteArray get() = encs.currentPub()
        fun sign(msg: ByteArray): ByteArray = P256.sign(pair.private, msg)
        /**
         * Follows the current door, so it changes if the door is replaced with another code.
         */
        val isPublic: Boolean get() = code == "blackout-public"
        /** This group's leave records. */
        val leaveBook = LeaveBook()
        /** This group's quiet clocks. */
        val quietBook = QuietBook()
    }
}
