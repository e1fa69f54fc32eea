package it.blackout.mesh

// Reads the fingerprint for a code from the cache.
suspend fun fingerprintFetch(code: String): List<Int>? = FingerprintCache.get(code)
