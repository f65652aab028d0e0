/*
 * Robolectric tests of the zb_wg plugin channel through HostTest. They cover keypair storage by
 * alias, the VPN consent flow, state events, the notification and quick settings tile, argument
 * errors and the generated config. They also cover kill-switch behaviour on a failed start, on
 * network changes, on revocation and on swipes, plus the installed-apps list and tile taps. A
 * loopback UDP socket is the endpoint, and a background thread answers its first datagram with 92
 * bytes so traffic stats have a known received size.
 */
package id.zeroblock.zb_wg

import host.HostTest
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ZbWgPluginTest : HostTest() {

    /**
     * Port 0 lets the OS pick a free port, which tunnel() puts into the endpoint.
     */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress())

    /** The server: answers the first datagram with a 92-byte handshake response. */
    private val answer = Thread {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        // receive blocks the thread until a datagram arrives; its source address is where the
        // reply goes.
        peer.receive(packet)
        peer.send(DatagramPacket(ByteArray(92), 92, packet.socketAddress))
    }.apply { start() }

    /**
     * Base startTunnel arguments; map plus keeps the right-hand value on a duplicate key, so extra
     * pairs override.
     */
    private fun tunnel(vararg extra: Pair<String, Any>) = mapOf(
        "keypairAlias" to "home", "address" to "10.7.0.2/32", "serverPublicKey" to SERVER_KEY,
        "endpoint" to "127.0.0.1:${peer.localPort}", "dnsServers" to listOf("9.9.9.9"), "serverName" to "Test",
    ) + extra

    /**
     * setPrepareResult(null) makes VpnService.prepare report consent already given, so startTunnel
     * must succeed at once without the dialog.
     */
    private fun connect(vararg extra: Pair<String, Any>) {
        host.call(WG, "generateAndStoreKeypair", mapOf("alias" to "home"))
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf(true), host.call(WG, "startTunnel", tunnel(*extra)))
    }

    @Test
    fun keypairsAreStoredByAlias() {
        // The result is a one-element list holding a map; a 32-byte key in padded base64 is 44
        // characters.
        val made = host.call(WG, "generateAndStoreKeypair", mapOf("alias" to "home")) as List<*>
        val key = (made[0] as Map<*, *>)["publicKeyBase64"] as String
        assertEquals(44, key.length)
        assertEquals(made, host.call(WG, "loadKeypair", mapOf("alias" to "home")))
        host.call(WG, "deleteKeypair", mapOf("alias" to "home"))
        // After deletion loadKeypair still succeeds, with a null value.
        assertEquals(listOf(null), host.call(WG, "loadKeypair", mapOf("alias" to "home")))
        // Without an alias argument the keypair is stored under default.
        assertEquals("default", ((host.call(WG, "generateAndStoreKeypair") as List<*>)[0] as Map<*, *>)["alias"])
    }

    @Test
    fun tunnelStartsAfterConsentAndReportsItsState() {
        host.call(WG, "generateAndStoreKeypair", mapOf("alias" to "home"))
        // Without setPrepareResult(null), startTunnel opens the consent dialog with request code
        // 45324 and replies only after consent.
        host.call(WG, "startTunnel", tunnel())
        assertTrue("activity started for result 45324: VPN consent dialog" in out)
        // Denied consent completes the pending call with false.
        host.consent(allow = false)
        assertTrue("$WG startTunnel -> success false" in out)

        host.call(WG, "startTunnel", tunnel())
        host.consent(allow = true)
        assertTrue("$WG startTunnel -> success true" in out)
        // events() keeps only the values Dart received; states arrive as quoted strings.
        assertEquals(listOf("\"connecting\"", "\"connected\""), events())
        assertTrue("notification: Connected to Test" in out)
        assertEquals(listOf("connected"), host.call(WG, "getState"))
        // tile(click = false) reads the tile's label, subtitle and state without tapping it.
        assertEquals("tile: ZeroBlock / Connected / active", host.tile(click = false))

        // Waits up to 5 seconds for the server thread, so the 92-byte answer has been sent before
        // stats are read.
        answer.join(5_000)
        val stats = (host.call(WG, "getStats") as List<*>)[0] as Map<*, *>
        // Byte counts come back as Long; 92 is the size of the server's answer.
        assertEquals(148L, stats["bytesSent"])
        assertEquals(92L, stats["bytesReceived"])
        // lastHandshakeMs is wall-clock milliseconds and must lie within 10 seconds of now.
        assertTrue(System.currentTimeMillis() - (stats["lastHandshakeMs"] as Long) < 10_000)

        host.call(WG, "stopTunnel")
        // drop(2) skips the connecting and connected events of the successful start.
        assertEquals(listOf("\"disconnecting\"", "\"disconnected\""), events().drop(2))
        assertEquals("tile: ZeroBlock / Tap to open / inactive", host.tile(click = false))
    }

    @Test
    fun startTunnelRefusesBadArguments() {
        host.call(WG, "generateAndStoreKeypair", mapOf("alias" to "home"))
        // Each bad argument has its own code: a missing address, an alias with no stored keypair,
        // and a server key the plugin rejects.
        assertEquals("INVALID_ARG", (host.call(WG, "startTunnel", tunnel() - "address") as List<*>)[0])
        assertEquals("NO_KEYPAIR", (host.call(WG, "startTunnel", tunnel("keypairAlias" to "away")) as List<*>)[0])
        assertEquals("ZB_WG_ERROR", (host.call(WG, "startTunnel", tunnel("serverPublicKey" to "AAAA")) as List<*>)[0])
    }

    @Test
    fun amneziaFieldsReachTheConfig() {
        // awgH1 exceeds Int range, so it travels as a Long and must still reach the config as
        // 3000000000.
        connect("awgJc" to 4, "awgH1" to 3_000_000_000L)
        // Scans started services for the one carrying uapi_config; first throws if none does.
        val start = generateSequence { shadowOf(host.app).nextStartedService }.first { it.hasExtra("uapi_config") }
        val config = start.getStringExtra("uapi_config")!!
        // The private key leads the config as 64 hex digits.
        assertTrue(Regex("^private_key=[0-9a-f]{64}\n").containsMatchIn(config))
        // Unset fields get defaults (jmin 40, jmax 70, s1 and s2 0, h2 2), while jc and h1 take
        // the given values.
        assertTrue(config.contains("jc=4\njmin=40\njmax=70\ns1=0\ns2=0\nh1=3000000000\nh2=2\n"))
        assertTrue(config.contains("allowed_ip=0.0.0.0/0\npersistent_keepalive_interval=25"))
    }

    @Test
    fun failedStartLeavesTheGuardOnlyWithTheKillSwitch() {
        // An endpoint without a port still lets the call return true, but the tunnel ends in the
        // error state.
        connect("endpoint" to "127.0.0.1")
        assertEquals("\"error\"", events().last())
        // With the kill switch on, the same failure ends in killSwitch, and the last tun
        // established is the kill-switch session.
        host.call(WG, "setKillSwitch", mapOf("enabled" to true))
        host.call(WG, "startTunnel", tunnel("endpoint" to "127.0.0.1"))
        assertEquals("\"killSwitch\"", events().last())
        assertEquals("session ZeroBlock-KillSwitch", host.lastTun[0])
    }

    @Test
    fun aNewStartTurnsOffTheRunningTunnel() {
        connect()
        // Counts /dev/null descriptors before the second start; an equal count afterwards shows
        // the first tun was closed rather than left open.
        val tuns = openTuns()
        connect("serverName" to "Other")
        assertEquals(tuns, openTuns())
        assertEquals(listOf("connected"), host.call(WG, "getState"))
    }

    /** The tun descriptors open in this process: the host establishes each over /dev/null. */
    private fun openTuns() = File("/proc/self/fd").listFiles()!!
        .count { runCatching { Files.readSymbolicLink(it.toPath()).toString() == "/dev/null" }.getOrDefault(false) }

    @Test
    fun networkChangeRebindsOrBlocks() {
        connect()
        host.joinNetwork()
        // After a second network joins, the tunnel stays connected and exactly one socket is bound
        // to the new network.
        val network = host.joinNetwork()
        assertEquals(listOf("connected"), host.call(WG, "getState"))
        assertEquals(1, shadowOf(network).boundSocketCount())

        // With the kill switch on, a network change instead tears the tunnel down into killSwitch,
        // while getState reports disconnected.
        host.call(WG, "setKillSwitch", mapOf("enabled" to true))
        host.joinNetwork()
        assertEquals(listOf("\"disconnecting\"", "\"killSwitch\"", "true"), events().takeLast(3))
        assertEquals(listOf("disconnected"), host.call(WG, "getState"))
    }

    @Test
    fun disconnectRevokeAndSwipeEndTheTunnel() {
        connect()
        host.tapDisconnect()
        assertEquals("\"disconnected\"", events().last())

        connect()
        host.revoke()
        assertEquals("\"disconnected\"", events().last())

        // With the kill switch on, a revoke posts a re-grant notification and getState says
        // disconnected.
        host.call(WG, "setKillSwitch", mapOf("enabled" to true))
        connect()
        host.revoke()
        assertEquals("notification: Kill switch active — re-grant VPN", out.last { it.startsWith("notification") })
        assertEquals(listOf("disconnected"), host.call(WG, "getState"))

        connect()
        // The kill switch is still on from above, so a swipe ends in killSwitch.
        host.swipe()
        assertEquals("\"killSwitch\"", events().last())
        assertEquals(listOf("disconnected"), host.call(WG, "getState"))
    }

    @Test
    fun installedAppsAreTheUserAppsSortedByName() {
        // Only non-system apps are listed, sorted ignoring case, so alpha precedes Bravo although
        // B sorts before a in plain string order.
        host.install("com.b.app", "Bravo", system = false)
        host.install("com.a.app", "alpha", system = false)
        host.install("com.s.app", "System", system = true)
        val apps = (host.call(WG, "getInstalledApps") as List<*>)[0] as List<*>
        assertEquals(listOf("alpha", "Bravo"), apps.map { (it as Map<*, *>)["appName"] })
        val icon = (apps[0] as Map<*, *>)["icon"] as ByteArray
        // Icons are PNG bytes; bytes 1 to 3 of the PNG signature read PNG.
        assertEquals("PNG", String(icon, 1, 3))
        assertEquals(null, host.call(WG, "getTunnelInfo"))
    }

    @Test
    fun tileTapOpensTheApp() {
        // Tapping the tile launches the app's MAIN activity.
        host.tile(click = true)
        assertTrue("activity started: android.intent.action.MAIN" in out)
    }

    private companion object {
        const val SERVER_KEY = "PR4Y2WAoZafi79iYJDdgpOQqrRIVjxeV64SvIBeN9mg="
    }
}
