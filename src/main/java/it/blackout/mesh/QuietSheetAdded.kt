package it.blackout.mesh

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to QuietWords.added, used by the quiet sheet.

internal class QuietSheetAdded(
    receiver: QuietWords,
) : FunctionReferenceImpl(1, receiver, QuietWords::class.java, "added", "added(Z)Ljava/lang/String;", 0), (Boolean) -> Any? {
    /**
     * Arity 1 matches the single Boolean; the bound receiver is cast back to call added.
     */
    override fun invoke(p0: Boolean): String = (boundReceiver as QuietWords).added(p0)
}
