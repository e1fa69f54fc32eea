package it.blackout.mesh

/** How far it has gone. Message by message: whether it left, and who confirmed. */
sealed class Delivery {
    object Waiting : Delivery()                        // not sent yet
    object Sent : Delivery()                           // left our hands, nobody has confirmed yet
    /**
     * Carries the readers who confirmed the message.
     */
    data class Delivered(val readers: List<Reader>) : Delivery()
}
