package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Archived group messages, sealed with AES-GCM under a caller-supplied key.
 * The packet id is bound as associated data; a sealed blob is the 12-byte
 * IV followed by the ciphertext.
 */
object History {

    /** What stays on disk: just enough to put it back on the right hook. */
    class Saved(
        val group: String,
        val epoch: String,
        val opened: GroupCrypto.Opened,
        val index: Int,
        val counter: Int,
    )

    fun seal(
        key: ByteArray, id: String, group: String, epoch: String,
        o: GroupCrypto.Opened, index: Int, counter: Int,
    ): ByteArray? {
        val m = o.message
        if (m.about == About.Nothing) return null
        // Silent notices are never archived.
        if (m.notice?.isSilent == true) return null

        val notice = m.text.toByteArray()
        val buf = ByteArrayOutputStream()
        DataOutputStream(buf).run {
            // open reads exactly 16 bytes back and renders them as lowercase hex, so
            // Rekey.hex(group) must yield 16 bytes.
            write(Rekey.hex(group)); writeUTF(epoch); writeLong(m.ts)
            // open expects a 32-byte digest and a 64-byte signature; any other length misaligns
            // every later field.
            write(o.digest); write(o.signature)
            // The index is read back unsigned, so only 0..65535 survives; 70000 comes back as
            // 4464.
            writeShort(index); writeInt(counter)
            writeUTF(m.sender); writeUTF(m.name); writeInt(notice.size); write(notice)
            val extra = o.extra ?: ByteArray(0)
            writeInt(extra.size); write(extra)
            // The optional trailing field carries the `about` field, a parked
            // clock, or a finder note, in that order of preference.
            val tail = o.aboutField
                ?: o.fifth?.takeIf { m.notice is Notice.Clock }
                ?: m.finder?.let { f -> FinderNote.field(f) }
            // The tail has no length prefix when it is absent; open detects it by the bytes
            // remaining.
            if (tail != null) { writeInt(tail.size); write(tail) }
        }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        /**
         * Binding the id makes a blob fail authentication when opened under a different id.
         */
        c.updateAAD(id.toByteArray())
        /**
         * The cipher picks a fresh IV at init; doFinal appends the 128-bit tag open expects.
         */
        return c.iv + c.doFinal(buf.toByteArray())
    }

    /**
     * Returns null for a wrong key, wrong id, tampering or truncation, since every failure is
     * swallowed.
     */
    fun open(
        key: ByteArray, id: String, blob: ByteArray,
    ): Saved? = runCatching {
        // The first 12 bytes of the blob are the GCM IV.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob, 0, 12))
        c.updateAAD(id.toByteArray())
        val input = DataInputStream(ByteArrayInputStream(c.doFinal(blob, 12, blob.size - 12)))
        val group = ByteArray(16).also { input.readFully(it) }.joinToString("") { "%02x".format(it) }
        val epoch = input.readUTF()
        val ts = input.readLong()
        val digest = ByteArray(32).also { input.readFully(it) }
        val signature = ByteArray(64).also { input.readFully(it) }
        val index = input.readUnsignedShort(); val counter = input.readInt()
        val sender = input.readUTF(); val name = input.readUTF()
        val text = ByteArray(input.readInt()).also { input.readFully(it) }

        // A leading 1 marks the extra bytes as a photo.
        val extra = ByteArray(input.readInt()).also { input.readFully(it) }.takeIf { it.isNotEmpty() }
        // The photo payload is capped at 14,000 bytes: a 14,001-byte extra yields a 14,000-byte
        // photo.
        val photo = extra?.takeIf { it.size > 1 && it[0] == Photo.JPEG && it.size - 1 <= Photo.MAX_BYTES }?.let { it.copyOfRange(1, it.size) }
        val voiceNote = Voice.of(extra, text)
        val fifth: ByteArray? =
            if (input.available() >= 4) runCatching { ByteArray(input.readInt()).also { b -> input.readFully(b) } }.getOrNull()
            else null
        val about = About.read(fifth, text)
        // The tail counts as a clock only when it was not read as an about field.
        val clock: Notice? = if (about == null) QuietClock.read(fifth, ts)?.let { Notice.Clock(it) } else null
        val finder = FinderNote.read(fifth, text)

        Saved(
            group, epoch,
            GroupCrypto.Opened(
                message = Message(id = id, ts = ts, sender = sender, name = name,
                                   text = String(text),
                                   photo = photo,
                                   about = about, voice = voiceNote, notice = clock, finder = finder),
                signature = signature, digest = digest, extra = extra,
                // The trailing field is kept only where it was read as an
                // `about` field or as a clock.
                aboutField = fifth.takeIf { about != null },
                fifth = fifth.takeIf { clock != null },
            ),
            index, counter,
        )
    }.getOrNull()

    /**
     * True if the save's epoch matches the id of a wiped epoch, or the hash
     * of a wiped epoch while no held epoch matches it by id or hash.
     */
    fun goesWith(
        s: Saved,
        gone: List<Keyring.Epoch>,
        held: List<Keyring.Epoch>,
    ): Boolean {
        if (gone.any { it.id == s.epoch }) return true
        // A hash match does not count while any held epoch still carries that value.
        if (gone.any { it.hash == s.epoch }) {
            return held.none { it.id == s.epoch || it.hash == s.epoch }
        }
        return false
    }
}
