/*
 * Answers Flutter method-channel calls by pushing one latitude/longitude fix to both the GPS and
 * network test providers, then resending it every five seconds on the main looper. A start or
 * update call checks the mock-location app-op, registers and enables both test providers, stores
 * the fix in lastLocation and restarts the repeating runnable. Stop, dispose or any thrown
 * exception clears lastLocation, cancels the runnable and removes both providers. lastLocation is
 * the shared state between the two paths: the runnable stops rescheduling itself once it finds it
 * null.
 */
package app.location

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Feeds mock locations to the GPS and network test providers, driven over a Flutter method channel.
 */
class MockLocationController(
    private val context: Context,
    flutterEngine: FlutterEngine,
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Bound to the main looper, so feedRunnable and all of its reposts run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by startMocking and cleared by stopMocking; null means no feed is active.
     */
    private var lastLocation: Location? = null

    private val channel = MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger,
        CHANNEL_NAME,
    ).apply {
        setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    private val feedRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting is what ends the loop after stopMocking clears the fix.
            val location = lastLocation ?: return
            sendToProviders(location)
            // Reposts itself, so a start at 0 s resends the same coordinates at 5 s, 10 s and so
            // on, each with fresh timestamps.
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    fun dispose() {
        stopMocking()
        // After this, channel calls are no longer handled, so nothing can restart the feed.
        channel.setMethodCallHandler(null)
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "checkAvailability" -> result.success(isMockLocationEnabled())
                "updateLocation", "startLocation" -> {
                    // Replies SETUP_REQUIRED before any provider is registered when the app-op is
                    // not allowed.
                    if (!isMockLocationEnabled()) {
                        result.error("SETUP_REQUIRED", "ZeroBlock is not selected as the mock location app.", null)
                        return
                    }
                    // updateLocation and startLocation share this path; each call re-registers the
                    // providers and replaces the fix at once.
                    startMocking(buildLocation(call))
                    result.success(null)
                }
                "stopLocation" -> {
                    stopMocking()
                    result.success(null)
                }
                "openSetup" -> {
                    // Opens developer options, where the mock location app checked by
                    // isMockLocationEnabled is chosen.
                    val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (_: SecurityException) {
            // Any failure tears the feed down, so no half-started provider or runnable is left
            // running.
            stopMocking()
            result.error("SETUP_REQUIRED", "ZeroBlock is not selected as the mock location app.", null)
        } catch (error: Exception) {
            stopMocking()
            result.error("LOCATION_SHIELD_ERROR", error.message, null)
        }
    }

    private fun buildLocation(call: MethodCall): Location {
        // A missing latitude or longitude throws here, and the catch below reports it as
        // LOCATION_SHIELD_ERROR with this message.
        val latitude = call.argument<Double>("latitude") ?: throw IllegalArgumentException("Missing latitude")
        val longitude = call.argument<Double>("longitude") ?: throw IllegalArgumentException("Missing longitude")
        // Falls back to 1000 m when accuracy is absent; the Dart double is narrowed to Float.
        val accuracy = call.argument<Double>("accuracy")?.toFloat() ?: DEFAULT_ACCURACY

        // Serves only as a template; sendToProviders copies its fields into one Location per
        // provider.
        return Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
        }
    }

    private fun startMocking(location: Location) {
        addTestProvider(LocationManager.GPS_PROVIDER)
        addTestProvider(LocationManager.NETWORK_PROVIDER)
        lastLocation = location
        // Clearing pending posts first keeps a single repeating chain when start is called again
        // while a feed is running.
        handler.removeCallbacks(feedRunnable)
        // Sends the first fix synchronously, then the runnable schedules the next one.
        feedRunnable.run()
    }

    private fun stopMocking() {
        lastLocation = null
        handler.removeCallbacks(feedRunnable)
        // Each step is wrapped separately, so a provider that is missing or already removed does
        // not stop the cleanup of the other.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching { locationManager.setTestProviderEnabled(provider, false) }
            runCatching { locationManager.removeTestProvider(provider) }
        }
    }

    private fun addTestProvider(provider: String) {
        // The provider may already exist; failure to add it is ignored
        runCatching {
            @Suppress("DEPRECATION")
            locationManager.addTestProvider(
                provider,
                false,
                false,
                false,
                false,
                true,
                true,
                true,
                Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE,
            )
        }
        // Not wrapped, so a failure here propagates to handleCall, which stops mocking and reports
        // an error.
        locationManager.setTestProviderEnabled(provider, true)
    }

    private fun sendToProviders(location: Location) {
        val now = System.currentTimeMillis()
        // Both timestamps are set on every send because a location lacking either is rejected as
        // incomplete.
        val elapsed = SystemClock.elapsedRealtimeNanos()
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            Location(provider).apply {
                latitude = location.latitude
                longitude = location.longitude
                accuracy = location.accuracy
                time = now
                elapsedRealtimeNanos = elapsed
            }.also { locationManager.setTestProviderLocation(provider, it) }
        }
    }

    private fun isMockLocationEnabled(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_MOCK_LOCATION,
            Process.myUid(),
            context.packageName,
        )
        // Only MODE_ALLOWED counts; every other mode reads as not set up.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    companion object {
        const val CHANNEL_NAME = "id.teldeto.zeroblock/location_shield"
        private const val REFRESH_MS = 5_000L
        private const val DEFAULT_ACCURACY = 1_000.0f
    }
}
