package it.blackout.mesh

import android.database.sqlite.SQLiteException

/**
 * The store on this phone was written by a newer version than
 * this one reads.
 */
class StoreTooNew(had: Int, reads: Int) :
    SQLiteException(text(had, reads), null) {
    companion object {
        /** What to say when the error isn't this one. */
        const val CANT_OPEN = "Can't open the saved messages"

        /**
         * The message carries both store numbers, and words() shows it to the reader unchanged.
         */
        fun text(had: Int, reads: Int): String =
            "The saved messages were written by a newer version of DarkProof " +
                "(store $had, this version reads $reads). Install the newer version again."

        /**
         * The words to put before the reader: this error's message,
         * or [CANT_OPEN] for anything else.
         */
        fun words(e: Throwable): String = (e as? StoreTooNew)?.message ?: CANT_OPEN
    }
}
