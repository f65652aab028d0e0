/*
 * Checks that two digest objects, built from different one-byte arrays, both return the same
 * expected value, formatted as lowercase two-digit hex per byte.
 */
package app.digest

import org.junit.Assert.assertEquals
import org.junit.Test

class DigestTest {
    @Test
    fun bothDigestsGiveTheDigestOfTheEmptyString() {
        val empty = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"
        for (digest in listOf(FirstDigest(byteArrayOf(1)), SecondDigest(byteArrayOf(2)))) {
            assertEquals(empty, digest.emptyDigest.joinToString("") { "%02x".format(it) })
        }
    }
}
