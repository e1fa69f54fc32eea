package it.blackout.mesh

import it.blackout.desktop.Home
import java.io.File
import java.security.KeyPair

/**
 * Member key pairs per group tag, read from the Vault once and then kept in a cache.
 */
object MemberKeys {
    private val cache = HashMap<String, KeyPair>()

    @Synchronized
    fun forGroup(tag: String): KeyPair {
        val c = Home.context()
        // Keyed by the files dir as well, so different data dirs never share a cached pair.
        val key = c.filesDir.toString() + "|" + tag
        return cache.getOrPut(key) { Vault.pair(c, "member.$tag") }
    }

    /** Drops every cached pair kept under this dir. */
    @Synchronized internal fun forgetAll(dir: File) {
        // The "|" suffix stops a dir from matching another dir whose path merely begins with it.
        cache.keys.removeAll { it.startsWith(dir.toString() + "|") }
    }

    /** Drops the cached pair for the tag and clears it from the Vault. */
    @Synchronized
    fun forget(tag: String) {
        val c = Home.context()
        cache.remove(c.filesDir.toString() + "|" + tag)
        // Putting null clears the stored pair, so a later forGroup misses the cache and reads the
        // Vault again.
        Vault.put(c, "member.$tag", null)
    }
}
