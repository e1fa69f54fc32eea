package it.blackout.mesh

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to QuietWords.stopped, used by the quiet sheet.

internal class QuietSheetStopped(
    receiver: QuietWords,
) : FunctionReferenceImpl(1, receiver, QuietWords::class.java, "stopped", "stopped(Z)Ljava/lang/String;", 0), (Boolean) -> Any? {
    /**
     * Arity 1 matches the single Boolean; the bound receiver is cast back to call stopped.
     */
    override fun invoke(p0: Boolean): String = (boundReceiver as QuietWords).stopped(p0)
}
