package id.zeroblock.zb_wg

import android.util.Log

/**
 * WireGuard-Go JNI bridge.
 */
class WgJni private constructor() {

    companion object {

        private const val TAG = "ZbWg/JNI"
        private const val LIB = "wg-go"

        private var _loaded = false
        fun loadLibrary() {
            // _loaded is set only after System.loadLibrary succeeds, so a failed load throws and a
            // later call tries again.
            if (_loaded) return
            System.loadLibrary(LIB)
            _loaded = true
            // The version lookup is wrapped so a failing call only logs "unknown" and does not
            // undo the load.
            Log.i(TAG, "wireguard-go loaded — version: ${runCatching { wgVersion() }.getOrDefault("unknown")}")
        }

        /**
         * Any load failure is caught and reported as false instead of thrown.
         */
        fun ensureLoaded(): Boolean = runCatching { loadLibrary(); true }.getOrDefault(false)

        /**
         * Start the WireGuard-Go daemon.
         *
         * @param ifName   TUN interface name
         * @param tunFd    TUN file descriptor
         * @param settings wg-go key=value config
         * @return Handle for the other calls.
         */
        @JvmStatic external fun wgTurnOn(ifName: String, tunFd: Int, settings: String): Int

        /**
         * Stop the running WireGuard-Go daemon.
         * @param handle  Value returned by [wgTurnOn].
         */
        @JvmStatic external fun wgTurnOff(handle: Int)

        /**
         * Retrieve current WireGuard-Go device configuration as a string.
         * Contains TX/RX byte counts and last handshake time.
         */
        @JvmStatic external fun wgGetConfig(handle: Int): String

        /** IPv4 socket fd used by wg-go. */
        @JvmStatic external fun wgGetSocketV4(handle: Int): Int

        /** IPv6 socket fd used by wg-go. */
        @JvmStatic external fun wgGetSocketV6(handle: Int): Int

        /** WireGuard-Go library version string. */
        @JvmStatic external fun wgVersion(): String

        /**
         * Parse key tunnel metrics from the wg-go UAPI config string.
         * Returns null if the library isn't loaded or the config can't be read;
         * values that don't parse count as 0.
         */
        fun getTunnelStats(handle: Int): TunnelStats? {
            // Returns null without touching native code when the library was never loaded.
            if (!_loaded) return null
            val config = runCatching { wgGetConfig(handle) }.getOrNull() ?: return null
            // Keys absent from the config stay 0, the same as values that do not parse.
            var rx = 0L; var tx = 0L; var hs = 0L
            // Each matching line overwrites the earlier value, so if a key appears several times
            // the last one wins. For example, "rx_bytes=1024" gives rxBytes 1024.
            for (line in config.lines()) {
                when {
                    line.startsWith("rx_bytes=")  -> rx = line.substringAfter("=").toLongOrNull() ?: 0L
                    line.startsWith("tx_bytes=")  -> tx = line.substringAfter("=").toLongOrNull() ?: 0L
                    line.startsWith("last_handshake_time_sec=") ->
                        hs = line.substringAfter("=").toLongOrNull() ?: 0L
                }
            }
            return TunnelStats(rxBytes = rx, txBytes = tx, lastHandshakeSec = hs)
        }

        data class TunnelStats(
            val rxBytes: Long,
            val txBytes: Long,
            val lastHandshakeSec: Long,
        )
    }
}
