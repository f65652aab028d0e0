package host

import org.junit.After
import org.junit.Before

/** Launches the app in an AppHost before each test and stops what runs after it. */
abstract class HostTest {
    protected val out = mutableListOf<String>()
    protected lateinit var host: AppHost

    /** The events Dart received so far, the values only. */
    protected fun events() = out.filter { it.startsWith("event ") }.map { it.substringAfter(": ") }

    @Before
    fun launchApp() {
        host = AppHost { out += it }.apply { launch() }
    }

    @After
    fun closeApp() {
        // The app keeps the kill switches and the tunnel handle in static fields.
        host.call(WG, "setKillSwitch", mapOf("enabled" to false))
        host.call(WG, "stopTunnel")
        host.call(XRAY, "setKillSwitch", mapOf("enabled" to false))
        host.call(XRAY, "stopTunnel")
        host.close()
    }

    companion object {
        const val WG = "id.zeroblock/zb_wg"
        const val XRAY = "id.zeroblock.zb_xray"
    }
}
