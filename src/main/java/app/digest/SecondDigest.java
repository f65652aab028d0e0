/*
 * Behaves as FirstDigest does: bytes go to DigestBase, and getEmptyDigest calls Digests.digest on
 * an empty string.
 */
package app.digest;

public final class SecondDigest extends DigestBase {
    public SecondDigest(byte[] someBytes) {
        super(someBytes);
    }

    @Override
    public final byte[] getEmptyDigest() {
        return Digests.digest("");
    }
}
