/*
 * Static helper, never instantiated, that hashes a string's UTF-8 bytes with SHA-256; if the
 * runtime lacks that algorithm, the checked NoSuchAlgorithmException comes out as an
 * IllegalStateException instead.
 */
package app.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {
    private Digests() {}

    /** SHA-256 of the UTF-8 bytes of text. */
    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
