/*
 * Turns a base64 server public key into lowercase hex and writes a WireGuard-style key=value text,
 * one setting per line, in this order: private key, optional AwgParams fields, peer public key,
 * endpoint, allowed IPs and keepalive.
 */
package id.zeroblock.zb_wg

import android.util.Base64

/**
 * Converts a base64-encoded WireGuard public key to hex and composes the
 * newline-separated key=value config string.
 */
object WgConfigBuilder {

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and require fails unless
     * exactly 32 bytes result; each byte becomes two hex digits, so a valid key always yields 64
     * characters, e.g. byte -1 becomes "ff".
     */
    fun base64KeyToHex(base64Key: String): String {
        val bytes = Base64.decode(base64Key, Base64.NO_WRAP)
        require(bytes.size == 32) { "WireGuard key must be 32 bytes, got ${bytes.size}" }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun buildWgConfig(
        privateKeyHex: String,
        serverPublicKeyB64: String,
        endpoint: String,
        allowedIps: String,
        keepalive: Int,
        awg: AwgParams?,
    ): String {
        val serverPublicKeyHex = base64KeyToHex(serverPublicKeyB64)
        val allowedIpsList = allowedIps.split(",").map { it.trim() }
        // trim() removes the newline left by the last appendLine.
        return buildString {
            appendLine("private_key=$privateKeyHex")
            awg?.let {
                // AwgParams lines appear only when awg is non-null and jc is above zero; otherwise
                // the text is plain WireGuard.
                if (it.jc > 0) {
                    appendLine("jc=${it.jc}")
                    appendLine("jmin=${it.jmin}")
                    appendLine("jmax=${it.jmax}")
                    appendLine("s1=${it.s1}")
                    appendLine("s2=${it.s2}")
                    appendLine("h1=${it.h1}")
                    appendLine("h2=${it.h2}")
                    appendLine("h3=${it.h3}")
                    appendLine("h4=${it.h4}")
                }
            }
            appendLine("public_key=$serverPublicKeyHex")
            appendLine("endpoint=$endpoint")
            allowedIpsList.forEach { appendLine("allowed_ip=$it") }
            // Zero or a negative keepalive leaves the line out.
            if (keepalive > 0) appendLine("persistent_keepalive_interval=$keepalive")
        }.trim()
    }

    data class AwgParams(
        val jc: Int,
        val jmin: Int,
        val jmax: Int,
        val s1: Int,
        val s2: Int,
        val h1: Long,
        val h2: Long,
        val h3: Long,
        val h4: Long,
    )
}
