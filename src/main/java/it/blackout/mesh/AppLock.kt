package it.blackout.mesh

import android.content.Context

// This build has no app lock: it's never available, enabled or due, and ask() always proceeds.
object AppLock {
    fun available(c: Context) = false
    fun enabled(c: Context) = false
    fun set(c: Context, on: Boolean) {}

    fun due(c: Context) = false
    fun left(stillLocked: Boolean) {}
    /**
     * The no callback is never invoked; ok runs synchronously on the caller's thread.
     */
    fun ask(a: MainActivity, title: String, no: () -> Unit = {}, ok: () -> Unit) = ok()
}
