package it.blackout.mesh

import java.security.MessageDigest

object MeshCore {

    // largest encoded packet that fits into one data frame
    const val PAYLOAD_MAX = 163

    const val MIN_FIRMWARE = 11
    const val DATA_TYPE = 0xFF44
    // the key is derived from the public channel name, so this channel is a
    // fixed meeting place, not a confidential one.
    const val CHANNEL_NAME = "#darkproof"
    /**
     * First 16 bytes of the SHA-256 of the UTF-8 name, so every device using the same name derives
     * the same key, and isOurs matches slots by key alone.
     */
    val CHANNEL_KEY: ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest(CHANNEL_NAME.toByteArray(Charsets.UTF_8)).copyOf(16)

    const val OK = 0;  const val ERR = 1;  const val SELF_INFO = 5
    const val NO_MORE = 10;  const val DEVICE_INFO = 13
    const val CHANNEL_INFO = 18;  const val CHANNEL_DATA = 0x1B
    const val MSG_WAITING = 0x83

    class Slot(val idx: Int, val name: String, val key: ByteArray) {
        fun isOurs() = key.contentEquals(CHANNEL_KEY)
        fun isEmpty() = name.isEmpty() && key.all { it == 0.toByte() }
    }
    /**
     * Needs at least 50 bytes: type, index, name in bytes 2 to 33, key in 34 to 49. Shorter frames
     * give null, and the name ends at its first zero byte.
     */
    fun slot(f: ByteArray): Slot? =
        if (f.size < 50 || f[0].toInt() != CHANNEL_INFO) null else Slot(
            f[1].toInt() and 0xFF,
            f.copyOfRange(2, 34).takeWhile { it != 0.toByte() }
                .toByteArray().toString(Charsets.UTF_8),
            f.copyOfRange(34, 50))

    class DeviceInfo(val firmware: Int, val channels: Int)
    fun deviceInfo(f: ByteArray): DeviceInfo? =
        if (f.size < 4 || f[0].toInt() != DEVICE_INFO) null
        else DeviceInfo(f[1].toInt() and 0xFF, f[3].toInt() and 0xFF)

    fun appStart(): ByteArray {
        // command 0x01, seven zero bytes, then the app name
        return byteArrayOf(1) + ByteArray(7) + "DarkProof".toByteArray(Charsets.UTF_8)
    }

    fun getChannel(idx: Int) = byteArrayOf(31, idx.toByte())
    // slot index, channel name zero-padded to 32 bytes, then the 16-byte key
    fun setChannel(idx: Int): ByteArray =
        byteArrayOf(32, idx.toByte()) + CHANNEL_NAME.toByteArray(Charsets.UTF_8).copyOf(32) +
            CHANNEL_KEY
    fun syncNext() = byteArrayOf(0x0A)
    fun sendData(idx: Int, packet: ByteArray): ByteArray {
        // Throws IllegalArgumentException when the packet is too large, so callers check fits
        // first.
        require(packet.size <= PAYLOAD_MAX)
        // channel index, 0xFF, DATA_TYPE little-endian, then the packet
        return byteArrayOf(0x3E, idx.toByte(), 0xFF.toByte(), 0x44, 0xFF.toByte()) + packet
    }

    fun fits(p: Packet) = p.encode().size <= PAYLOAD_MAX

    fun deviceQuery() = byteArrayOf(0x16, 0x03)

    // pushes from the radio have the high bit of the first byte set
    fun isPush(f: ByteArray) = f.isNotEmpty() && (f[0].toInt() and 0xFF) >= 0x80

    // channel data frame: slot at 4, data type little-endian at 6-7, length at 8,
    // payload from 9.  only frames on our slot with our data type are returned.
    fun packet(f: ByteArray, ourSlot: Int): ByteArray? {
        if (f.size < 9 || f[0].toInt() != CHANNEL_DATA || (f[4].toInt() and 0xFF) != ourSlot) return null
        // Bytes 0x44 then 0xFF give 0xFF44, which equals DATA_TYPE.
        val type = (f[6].toInt() and 0xFF) or ((f[7].toInt() and 0xFF) shl 8)
        val len = f[8].toInt() and 0xFF
        // A length that runs past the end of the frame gives null, not a shorter copy.
        return if (type == DATA_TYPE && f.size >= 9 + len) f.copyOfRange(9, 9 + len) else null
    }
}
