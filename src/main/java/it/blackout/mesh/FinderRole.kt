package it.blackout.mesh

/** This phone's role on the link, with the word shown for it. */
enum class FinderRole(val word: String) {
    NONE("none"),
    CENTRAL("central"),
    CLIENT("client-on-connection"),
    /**
     * FinderWords.shown turns this role into "Can't measure" instead of a signal band.
     */
    FAILED("can't read"),
    FAKE("fake")
}
