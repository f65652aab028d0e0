/*
 * Hands its bytes to DigestBase and answers getEmptyDigest by calling Digests.digest on an empty
 * string each time.
 */
package app.digest;

public final class FirstDigest extends DigestBase {
    public FirstDigest(byte[] someBytes) {
        super(someBytes);
    }

    @Override
    public final byte[] getEmptyDigest() {
        return Digests.digest("");
    }
}
