package it.blackout.mesh

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to QuietWords.sent, used by the quiet sheet.

internal class QuietSheetSent(
    receiver: QuietWords,
) : FunctionReferenceImpl(1, receiver, QuietWords::class.java, "sent", "sent(Z)Ljava/lang/String;", 0), (Boolean) -> Any? {
    /**
     * Arity 1 matches the single Boolean; the bound receiver is cast back to call sent.
     */
    override fun invoke(p0: Boolean): String = (boundReceiver as QuietWords).sent(p0)
}
