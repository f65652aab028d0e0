package util

import android.content.Context
import android.util.Base64
import java.security.KeyPairGenerator

/**
 * Stores X25519 keypairs by alias in the app's private SharedPreferences, as base64 of the 32 raw
 * key bytes.
 */
class KeypairStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Generates and stores a keypair under [alias], replacing any earlier one; returns its public key. */
    fun generateKeypair(alias: String): String {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // Both the X.509 and the PKCS#8 encoding end with the 32 raw key bytes.
        val publicKey = rawKeyBase64(pair.public.encoded)
        prefs.edit()
            .putString(publicKeyName(alias), publicKey)
            .putString(privateKeyName(alias), rawKeyBase64(pair.private.encoded))
            .apply()
        return publicKey
    }

    fun getPublicKey(alias: String): String? = prefs.getString(publicKeyName(alias), null)

    fun getPrivateKey(alias: String): String? = prefs.getString(privateKeyName(alias), null)

    fun deleteKeypair(alias: String) {
        prefs.edit().remove(publicKeyName(alias)).remove(privateKeyName(alias)).apply()
    }

    private fun rawKeyBase64(encoded: ByteArray): String =
        Base64.encodeToString(encoded.copyOfRange(encoded.size - KEY_SIZE, encoded.size), Base64.NO_WRAP)

    private fun publicKeyName(alias: String) = "$alias.public"

    private fun privateKeyName(alias: String) = "$alias.private"

    private companion object {
        const val PREFS_NAME = "zb_wg_keypairs"
        const val KEY_SIZE = 32
    }
}
