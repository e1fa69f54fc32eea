package it.blackout.mesh

/** Maps a row index to the key of the chat row at that index. */
class ChatTabItemKey(
    val key: (ChatRow) -> Any,
    val items: List<ChatRow>,
) : (Int) -> Any {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
