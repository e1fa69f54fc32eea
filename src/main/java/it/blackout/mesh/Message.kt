package it.blackout.mesh

/**
 * One received message.
 *
 * @param id    the message id.
 * @param ts    the message timestamp in ms.
 * @param text  plaintext body.
 * @param public true for a message on the public channel.
 * @param photo   picture bytes when the message carries one, otherwise null.
 * @param group   the group this message belongs to, or null.
 * @param verified true if the sender signature checked out.
 * @param about If non-null, this is a group-coordination control; see [About].
 */
data class Message(
    val id: String,
    val ts: Long,
    val sender: String,
    val name: String,
    val text: String,
    val `public`: Boolean = false,
    val photo: ByteArray? = null,
    val group: String? = null,
    val verified: Boolean = true,
    val about: About? = null,
    val mark: About.Target? = null,
    val voice: ByteArray? = null,
    val notice: Notice? = null,
    val finder: String? = null,
) {
    /**
     * This message re-marked as public with [said] as its text; photo, about,
     * voice, notice and finder are dropped.
     */
    fun onPublic(said: String = text): Message = copy(
        text = said,
        `public` = true,
        photo = null,
        about = null,
        voice = null,
        notice = null,
        finder = null,
    )

    /**
     * A null about or notice counts as not silent; either one being silent makes the whole message
     * silent.
     */
    val silent: Boolean get() = about?.isSilent == true || notice?.isSilent == true
    /**
     * Differs from silent only on the notice side, where staysOffRadio decides instead of
     * isSilent.
     */
    val offRadio: Boolean get() = about?.isSilent == true || notice?.staysOffRadio == true
}
