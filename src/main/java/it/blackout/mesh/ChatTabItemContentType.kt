package it.blackout.mesh

/** Maps a row index to the content type of the chat row at that index. */
class ChatTabItemContentType(
    val contentType: (ChatRow) -> Any?,
    val items: List<ChatRow>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
