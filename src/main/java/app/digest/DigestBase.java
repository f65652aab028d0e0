/*
 * Abstract base that keeps a byte array for subclasses and requires getEmptyDigest.
 */
package app.digest;

public abstract class DigestBase {
    protected final byte[] someBytes;

    protected DigestBase(byte[] someBytes) {
        this.someBytes = someBytes;
    }

    public abstract byte[] getEmptyDigest();
}
