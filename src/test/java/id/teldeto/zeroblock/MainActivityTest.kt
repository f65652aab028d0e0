/*
 * Robolectric tests that launch the app through HostTest and drive its platform channels by name.
 * They check that launch sets FLAG_SECURE and that the security, location and both VPN plugin
 * channels answer. They check that the root and developer-mode answers follow installed packages
 * and a setting. They check that the location channel keeps feeding both providers until it is
 * stopped or the activity closes, and they cover its error codes.
 */
package id.teldeto.zeroblock

import android.view.WindowManager
import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {

    @Test
    fun startSecuresTheWindowAndRegistersEveryChannel() {
        assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Replies come back as lists: one element for a success, and code, message and details for
        // an error, as the asserts below show.
        assertEquals(listOf(false), host.call(SECURITY, "isRooted"))
        assertEquals(listOf(false), host.call(LOCATION, "checkAvailability"))
        assertEquals(listOf(true), host.call(WG, "isNativeLibraryAvailable"))
        assertEquals(listOf(true), host.call(XRAY, "isAvailable"))
    }

    @Test
    fun securityChannelReportsRootAndDeveloperMode() {
        // Installing a user app with this package name is enough to turn isRooted true.
        host.install("com.topjohnwu.magisk", "Magisk", system = false)
        assertEquals(listOf(true), host.call(SECURITY, "isRooted"))
        assertEquals(listOf(false), host.call(SECURITY, "isDeveloperMode"))
        // isDeveloperMode follows this setting being 1.
        host.setting("development_settings_enabled", "1")
        assertEquals(listOf(true), host.call(SECURITY, "isDeveloperMode"))
        // isEmulator gives null rather than a list, unlike the other security methods.
        assertEquals(null, host.call(SECURITY, "isEmulator"))
    }

    @Test
    fun locationShieldFeedsBothProvidersUntilStopped() {
        host.mockLocationApp(true)
        assertEquals(listOf(true), host.call(LOCATION, "checkAvailability"))
        host.call(LOCATION, "startLocation", mapOf("latitude" to -6.2, "longitude" to 106.8))
        // Without an accuracy argument, each provider's fix carries accuracy 1000.0.
        assertTrue(host.location().values.all { it.startsWith("-6.2, 106.8, accuracy 1000.0,") })

        host.call(LOCATION, "updateLocation", mapOf("latitude" to 1.5, "longitude" to 2.5, "accuracy" to 15.0))
        val moved = host.location()
        assertTrue(moved.values.all { it.startsWith("1.5, 2.5, accuracy 15.0,") })
        // After passTime(6), the gps fix's elapsed time must be at least 5,000 ms past the earlier
        // one, so fixes keep being refreshed at the last point.
        host.passTime(6)
        assertTrue(elapsedMillis(host.location().getValue("gps")) >= elapsedMillis(moved.getValue("gps")) + 5_000)

        host.call(LOCATION, "stopLocation")
        // Once stopped, every provider reports none.
        assertEquals(setOf("none"), host.location().values.toSet())
        host.call(LOCATION, "openSetup")
        assertTrue("activity started: android.settings.APPLICATION_DEVELOPMENT_SETTINGS" in out)
    }

    @Test
    fun locationShieldErrors() {
        val point = mapOf("latitude" to -6.2, "longitude" to 106.8)
        // Without a mock location app, even a complete point is refused with SETUP_REQUIRED.
        assertEquals("SETUP_REQUIRED", (host.call(LOCATION, "startLocation", point) as List<*>)[0])
        host.mockLocationApp(true)
        assertEquals(
            listOf("LOCATION_SHIELD_ERROR", "Missing latitude", null),
            host.call(LOCATION, "startLocation", mapOf("longitude" to 1.0)),
        )
    }

    @Test
    fun closingTheActivityDisposesTheLocationController() {
        host.mockLocationApp(true)
        host.call(LOCATION, "startLocation", mapOf("latitude" to -6.2, "longitude" to 106.8))
        // Closing the host mid-test shows that activity teardown clears the fixes and the channel
        // handler, so later calls get null.
        host.close()
        assertEquals(setOf("none"), host.location().values.toSet())
        assertEquals(null, host.call(LOCATION, "checkAvailability"))
    }

    /**
     * Pulls N from "elapsed N ms" in a fix string; the !! fails the test if a fix lacks that text.
     */
    private fun elapsedMillis(fix: String) = Regex("elapsed (\\d+) ms").find(fix)!!.groupValues[1].toLong()

    private companion object {
        const val SECURITY = "id.teldeto.zeroblock/security"
        const val LOCATION = "id.teldeto.zeroblock/location_shield"
    }
}
