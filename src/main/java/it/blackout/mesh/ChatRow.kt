package it.blackout.mesh

/**
 * Row of the chat list: message, day separator or event line, each with
 * a stable key.
 *
 * [firstOfRun] marks the first message of an uninterrupted run by the same
 * author.
 */
sealed class ChatRow(val key: String) {
    /**
     * Keys come from the caller. No row derives its key from its message or label.
     */
    class Msg(val m: Message, val firstOfRun: Boolean, key: String) : ChatRow(key)

    class Day(
        val label: String,
        key: String,
    ) : ChatRow(key)

    class Event(
        val text: String,
        key: String,
    ) : ChatRow(key)
}
