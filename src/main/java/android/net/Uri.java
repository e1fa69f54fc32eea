/*
 * Holds a URI as plain text behind a private constructor, so values come only from parse, which
 * keeps the text unchanged, or from fromFile. toString returns that text exactly as stored.
 */
package android.net;

import java.io.File;

/** A link or a file, kept as its text. */
public final class Uri {

    private final String text;

    private Uri(String text) {
        this.text = text;
    }

    /** Takes the text as it is; nothing is checked until a reader opens it. */
    public static Uri parse(String uriString) {
        return new Uri(uriString);
    }

    /**
     * A file: URI of the file's absolute path, with spaces and other characters escaped, so
     * {@code new java.net.URI(uri.toString())} reads it back.
     */
    public static Uri fromFile(File file) {
        return new Uri(file.toURI().toString());
    }

    @Override
    public String toString() {
        return text;
    }
}
