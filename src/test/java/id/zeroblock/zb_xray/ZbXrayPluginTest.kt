/*
 * Robolectric tests of the zb_xray plugin channel through HostTest. They cover consent and the
 * JSON config the core is started with, read back from CoreController.runningConfig. They check
 * that a new start replaces the running core, using the runningLoops count. They also check how
 * network switches and VPN revocation behave with and without the kill switch.
 */
package id.zeroblock.zb_xray

import host.HostTest
import libv2ray.CoreController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ZbXrayPluginTest : HostTest() {

    /**
     * Base startTunnel arguments; map plus keeps the right-hand value on a duplicate key, so extra
     * pairs override.
     */
    private fun server(vararg extra: Pair<String, Any>) = mapOf(
        "serverAddress" to "127.0.0.1", "serverPort" to 8443, "userUuid" to "b831381d-6324-4d53-ad4f-8cda48b30811",
        "realityPublicKey" to "pub", "realityShortId" to "6ba8", "realityServerName" to "example.org", "serverName" to "Home",
    ) + extra

    /**
     * setPrepareResult(null) makes prepare report consent already given, so startTunnel must
     * succeed without the dialog.
     */
    private fun connect(vararg extra: Pair<String, Any>) {
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf(true), host.call(XRAY, "startTunnel", server(*extra)))
    }

    @Test
    fun tunnelStartsAfterConsentWithTheRealityConfig() {
        host.call(XRAY, "startTunnel", server())
        // This plugin asks for consent with request code 23301, and a denial completes the call
        // with false.
        assertTrue("activity started for result 23301: VPN consent dialog" in out)
        host.consent(allow = false)
        assertTrue("$XRAY startTunnel -> success false" in out)

        host.call(XRAY, "startTunnel", server())
        host.consent(allow = true)
        assertEquals(listOf("\"connecting\"", "\"connected\""), events())
        assertTrue("notification: Protected via Reality" in out)
        assertEquals(listOf(true), host.call(XRAY, "isRunning"))

        // Outbound 0 is the proxy, outbound 1 is freedom and inbound 0 is tun, as the asserts
        // below check.
        val config = CoreController.runningConfig!!
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        val vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vless", proxy.getString("protocol"))
        assertEquals("127.0.0.1", vnext.getString("address"))
        assertEquals(8443, vnext.getInt("port"))
        val user = vnext.getJSONArray("users").getJSONObject(0)
        assertEquals("b831381d-6324-4d53-ad4f-8cda48b30811", user.getString("id"))
        // Flow is xtls-rprx-vision although the arguments give none.
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val reality = proxy.getJSONObject("streamSettings").getJSONObject("realitySettings")
        // The fingerprint is chrome although no argument supplies it.
        assertEquals("chrome", reality.getString("fingerprint"))
        assertEquals("example.org", reality.getString("serverName"))
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        assertEquals("freedom", config.getJSONArray("outbounds").getJSONObject(1).getString("protocol"))

        // getStats replies with null inside a list, while getTrafficStats after the stop gives
        // null outright.
        assertEquals(listOf(null), host.call(XRAY, "getStats"))
        host.call(XRAY, "stopTunnel")
        assertEquals("\"disconnected\"", events().last())
        assertEquals(listOf(false), host.call(XRAY, "isRunning"))
        assertEquals(null, host.call(XRAY, "getTrafficStats"))
    }

    @Test
    fun emptyFlowIsLeftOut() {
        // An empty flow drops the key from the user object rather than writing an empty string.
        connect("flow" to "")
        val user = CoreController.runningConfig!!.getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertFalse(user.has("flow"))
    }

    @Test
    fun aNewStartStopsTheRunningCore() {
        connect()
        connect("serverAddress" to "127.0.0.2")
        // One loop remains and the config holds the new address, so the old core was stopped
        // before the new one started.
        assertEquals(1, CoreController.runningLoops)
        assertEquals("127.0.0.2", CoreController.runningConfig!!.getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
    }

    @Test
    fun networkSwitchTearsDownOrBlocks() {
        connect()
        // Unlike zb_wg, which rebinds, a second network join here ends the tunnel with
        // disconnected.
        host.joinNetwork()
        host.joinNetwork()
        assertEquals("\"disconnected\"", events().last())

        // With the kill switch on, the same switch leaves killSwitch, posts the blocking
        // notification and stops the core.
        host.call(XRAY, "setKillSwitch", mapOf("enabled" to true))
        connect()
        host.joinNetwork()
        host.joinNetwork()
        assertEquals("\"killSwitch\"", events().last())
        assertTrue("notification: Internet blocked — kill switch" in out)
        assertEquals(listOf(false), host.call(XRAY, "isRunning"))
    }

    @Test
    fun revokeFollowsTheKillSwitch() {
        connect()
        host.revoke()
        // distinct() collapses repeated state events; without the kill switch a revoke ends in
        // disconnected.
        assertEquals(listOf("\"connecting\"", "\"connected\"", "\"disconnected\""), events().distinct())

        // With the kill switch on, a revoke emits killSwitch and posts the blocking notification
        // instead.
        host.call(XRAY, "setKillSwitch", mapOf("enabled" to true))
        connect()
        host.revoke()
        assertTrue("\"killSwitch\"" in events())
        assertTrue("notification: Internet blocked — kill switch" in out)
    }
}
