/*
 * Connects Dart code to an Android VPN tunnel. Method calls arriving on one channel are sent to a
 * keypair store, to the bound ZbWgVpnService, or to the package manager, and service broadcasts
 * flow back to Dart through two event channels. Engine attach must come first, because it creates
 * the store and channels and registers the broadcast receiver; activity attach then binds the
 * service and supplies the activity the permission dialog needs. Starting a tunnel builds a config
 * string from the call arguments and the stored private key, then either starts the service at
 * once or parks the call's Result and start intent until onActivityResult answers it.
 */
package id.zeroblock.zb_wg

import util.KeypairStore
import util.MethodArgs
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream

/**
 * WireGuard plugin entry point.
 *
 * This Flutter plugin manages the Android VPN tunnel via [ZbWgVpnService].
 *
 * ## Method Channel: [METHOD_CHANNEL]
 *
 * - **generateAndStoreKeypair** → generate and store a keypair
 *   Returns: `{ "alias": String, "publicKeyBase64": String }`
 *
 * - **loadKeypair** → load public key for a stored alias
 *   Returns: `{ "alias": String, "publicKeyBase64": String }` or null
 *
 * - **deleteKeypair** → delete the keypair stored under an alias
 *
 * - **startTunnel** → request VPN permission and start [ZbWgVpnService]
 *   Args: `{ "keypairAlias": String, "address": String, "serverPublicKey": String,
 *            "endpoint": String, "allowedIps": String, "persistentKeepalive": int,
 *            "dnsServers": List<String>, "serverName": String,
 *            "disallowedApplications": List<String>, "awgJc".."awgH4": AmneziaWG params }`
 *   Returns: `true` when permission granted and service started, `false` otherwise.
 *
 * - **stopTunnel** → stop the VPN
 *
 * - **getState** → current state: `"connected"` or `"disconnected"`
 *
 * - **getStats** → traffic statistics of the running service, or null
 *
 * - **isNativeLibraryAvailable** → Boolean
 *
 * - **setKillSwitch** → enable/disable kill switch
 *   Args: `{ "enabled": bool }`
 *
 * - **getInstalledApps** → user-installed apps as
 *   `{ "packageName": String, "appName": String, "icon": PNG bytes }`, sorted by name
 *
 * ## Event Channels
 *
 * [EVENT_CHANNEL] emits state-change strings when the VPN service broadcasts a state update.
 * [NETWORK_CHANGE_CHANNEL] emits `true` when a network change is broadcast.
 */
class ZbWgPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Channel names have to equal the names the Dart side opens. VPN_REQUEST_CODE tags the
     * permission dialog so onActivityResult can pass on results meant for other listeners.
     */
    private companion object {
        const val TAG = "ZbWg/Plugin"
        const val METHOD_CHANNEL = "id.zeroblock/zb_wg"
        const val EVENT_CHANNEL = "id.zeroblock/zb_wg/state"
        const val NETWORK_CHANGE_CHANNEL = "id.zeroblock/zb_wg/network_change"
        const val VPN_REQUEST_CODE = 45324
    }

    /**
     * All four are assigned in onAttachedToEngine; reading any of them earlier throws, because
     * they are lateinit.
     */
    private lateinit var appContext: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var networkChangeChannel: EventChannel

    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity; handleStartTunnel
     * answers NO_ACTIVITY while it is null.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    // Pending start request while VPN intent is being shown.
    private var pendingStartResult: Result? = null
    /**
     * Filled together by handleStartTunnel and cleared by onActivityResult, so at most one start
     * call waits for the dialog at a time.
     */
    private var pendingStartIntent: Intent? = null

    /**
     * Null before engine attach and after detach, and onMethodCall uses that as its readiness
     * check.
     */
    private var keyManager: KeypairStore? = null

    // VPN service connection.
    private var vpnService: ZbWgVpnService? = null
    /**
     * Holds the bound service so stopTunnel, getState and getStats can call it directly; if the
     * binder is not a ZbWgVpnService.LocalBinder, the as? cast leaves the reference null.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            vpnService = (service as? ZbWgVpnService.LocalBinder)?.getService()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            vpnService = null
        }
    }

    // State broadcast receiver to forward events to Dart.
    private var stateEventSink: EventChannel.EventSink? = null
    private var networkChangeEventSink: EventChannel.EventSink? = null
    /**
     * One receiver serves both actions: a network-change intent emits true, while any other intent
     * forwards its "state" extra, and intents without that extra are dropped. While no Dart
     * listener is subscribed the matching sink is null, so the event is lost rather than queued.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "id.zeroblock.zb_wg.NETWORK_CHANGED") {
                networkChangeEventSink?.success(true)
            } else if (intent != null) {
                val state = intent.getStringExtra("state")
                if (state != null) {
                    stateEventSink?.success(state)
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // FlutterPlugin lifecycle
    // -----------------------------------------------------------------------

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the application context is kept, so the store, receiver and service binding do not
        // depend on any one activity instance.
        appContext = binding.applicationContext
        keyManager = KeypairStore(appContext)

        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        // Each stream handler only swaps its sink field; on cancel the sink becomes null and the
        // receiver stops emitting without being unregistered.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                stateEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                stateEventSink = null
            }
        })

        networkChangeChannel = EventChannel(binding.binaryMessenger, NETWORK_CHANGE_CHANNEL)
        networkChangeChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                networkChangeEventSink = events
            }
            override fun onCancel(arguments: Any?) {
                networkChangeEventSink = null
            }
        })

        // Register the state receiver on the application context.
        val filter = IntentFilter().apply { 
            addAction("id.zeroblock.zb_wg.STATE_CHANGED")
            addAction("id.zeroblock.zb_wg.NETWORK_CHANGED")
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        appContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        networkChangeChannel.setStreamHandler(null)
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so detach always runs to the end.
        try { appContext.unregisterReceiver(stateReceiver) } catch (_: Throwable) {}
        // With the store cleared, any later method call answers NOT_READY.
        keyManager = null
    }

    // -----------------------------------------------------------------------
    // ActivityAware — needed for VPN permission dialog
    // -----------------------------------------------------------------------

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // The listener lets the permission dialog result reach onActivityResult, and the service
        // is bound again on every attach, including reattach after a config change.
        binding.addActivityResultListener(this)
        bindVpnService()
    }

    // Bind to the VPN service, creating it if needed.
    private fun bindVpnService() {
        try {
            val bindIntent = Intent(appContext, ZbWgVpnService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running. vpnService is set later
            // in onServiceConnected, so a call right after attach can still see null; if binding
            // throws, vpnService stays null and stopTunnel falls back to stopService.
            appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (_: Throwable) {}
    }

    /**
     * A config change runs the full detach and reattach paths, but pendingStartResult is not
     * cleared, so a dialog result that arrives after reattach can still answer the waiting call.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activity = null
        activityBinding = null
        // unbindService throws when nothing is bound (for example after a failed bind); that is
        // swallowed here.
        try { appContext.unbindService(serviceConnection) } catch (_: Throwable) {}
        // An explicit unbind does not call onServiceDisconnected, so the reference is dropped here.
        vpnService = null
    }

    // -----------------------------------------------------------------------
    // ActivityResultListener — VPN permission dialog result
    // -----------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so other listeners on the activity can handle them.
        if (requestCode != VPN_REQUEST_CODE) return false

        // VPN_REQUEST_CODE with no pending start call is still reported as handled (true), but there
        // is nothing to answer.
        val result = pendingStartResult ?: return true
        // Cleared before answering, so the same Result is never answered twice.
        pendingStartResult = null

        if (resultCode == Activity.RESULT_OK) {
            // Permission granted but no stored intent answers false and starts nothing.
            val startIntent = pendingStartIntent ?: run {
                result.success(false)
                return true
            }
            pendingStartIntent = null
            // true means the start request was sent, not that the tunnel is up; state changes
            // arrive later on the event channel.
            appContext.startService(startIntent)
            result.success(true)
        } else {
            Log.w(TAG, "VPN permission denied by user")
            pendingStartIntent = null
            result.success(false)
        }
        return true
    }

    // -----------------------------------------------------------------------
    // MethodChannel handler
    // -----------------------------------------------------------------------

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every method needs engine attach; before it or after detach the call fails with
        // NOT_READY.
        val km = keyManager ?: run {
            result.error("NOT_READY", "Plugin not initialised", null)
            return
        }

        // Exceptions thrown in any branch are answered as ZB_WG_ERROR with the exception message;
        // handleStartTunnel reports its own argument errors and returns early instead.
        try {
            when (call.method) {
                "isNativeLibraryAvailable" -> {
                    result.success(WgJni.ensureLoaded())
                }

                "generateAndStoreKeypair" -> {
                    // A missing alias falls back to "default" here, in loadKeypair, in
                    // deleteKeypair and for startTunnel's keypairAlias, so calls that omit it all
                    // share one keypair.
                    val alias = call.argument<String>("alias") ?: "default"
                    val pubKey = km.generateKeypair(alias)
                    result.success(mapOf("alias" to alias, "publicKeyBase64" to pubKey))
                }

                "loadKeypair" -> {
                    val alias = call.argument<String>("alias") ?: "default"
                    val pubKey = km.getPublicKey(alias)
                    if (pubKey != null) {
                        result.success(mapOf("alias" to alias, "publicKeyBase64" to pubKey))
                    } else {
                        // Null tells Dart that nothing is stored under this alias.
                        result.success(null)
                    }
                }

                "startTunnel" -> {
                    handleStartTunnel(call, result, km)
                }

                "stopTunnel" -> {
                    // When bound, the service's own stop() is used; otherwise the system is asked
                    // to stop the service. Either way the call answers null at once.
                    val svc = vpnService
                    if (svc != null) {
                        svc.stop()
                    } else {
                        appContext.stopService(Intent(appContext, ZbWgVpnService::class.java))
                    }
                    result.success(null)
                }

                "getState" -> {
                    // Anything other than a bound service reporting running reads as
                    // "disconnected", including a running service that is not yet bound.
                    val state = if (vpnService?.isRunning() == true) "connected" else "disconnected"
                    result.success(state)
                }

                "getStats" -> {
                    // Null when no service is bound; otherwise whatever getStats returns goes
                    // straight to the codec.
                    val stats = vpnService?.getStats()
                    result.success(stats)
                }

                "setKillSwitch" -> {
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    // Writes a companion field on the service class, so it applies even with no
                    // bound instance.
                    ZbWgVpnService.killSwitchEnabled = enabled
                    Log.i(TAG, "Kill switch ${if (enabled) "enabled" else "disabled"}")
                    result.success(null)
                }

                "deleteKeypair" -> {
                    val alias = call.argument<String>("alias") ?: "default"
                    km.deleteKeypair(alias)
                    result.success(null)
                }

                "getInstalledApps" -> {
                    // The answer comes later from a background thread; this branch returns at
                    // once.
                    handleGetInstalledApps(result)
                }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Method call ${call.method} failed", e)
            result.error("ZB_WG_ERROR", e.message, null)
        }
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun handleStartTunnel(call: MethodCall, result: Result, km: KeypairStore) {
        // Only address, serverPublicKey and endpoint are required, and each missing one answers
        // INVALID_ARG and returns. The rest take defaults: allowedIps covers all IPv4, keepalive
        // is 25, DNS is a single server, the name is "VPN" and no apps are excluded.
        val alias = call.argument<String>("keypairAlias") ?: "default"
        val address = call.argument<String>("address") ?: run {
            result.error("INVALID_ARG", "address required", null)
            return
        }
        val serverPublicKey = call.argument<String>("serverPublicKey") ?: run {
            result.error("INVALID_ARG", "serverPublicKey required", null)
            return
        }
        val endpoint = call.argument<String>("endpoint") ?: run {
            result.error("INVALID_ARG", "endpoint required", null)
            return
        }
        val allowedIps = call.argument<String>("allowedIps") ?: "0.0.0.0/0"
        val keepalive = call.argument<Int>("persistentKeepalive") ?: 25
        val dnsServers = call.argument<List<String>>("dnsServers") ?: listOf("1.1.1.1")
        val serverName = call.argument<String>("serverName") ?: "VPN"
        val disallowedApps = call.argument<List<String>>("disallowedApplications") ?: emptyList()

        // AmneziaWG obfuscation params (null = plain WireGuard, non-null = AmneziaWG)
        val awgJc           = call.argument<Int>("awgJc") ?: 0
        // awgJc picks the mode: missing, 0 or negative gives null (plain config). For example,
        // awgJc=3 with nothing else set gives jmin 40, jmax 70, s1 = s2 = 0 and h1..h4 = 1..4. The
        // H values are read through MethodArgs.getLong, while the other values are read as Int.
        val awg: WgConfigBuilder.AwgParams? = if (awgJc <= 0) null else WgConfigBuilder.AwgParams(
            jc   = awgJc,
            jmin = call.argument<Int>("awgJmin") ?: 40,
            jmax = call.argument<Int>("awgJmax") ?: 70,
            s1   = call.argument<Int>("awgS1") ?: 0,
            s2   = call.argument<Int>("awgS2") ?: 0,
            h1   = MethodArgs.getLong(call, "awgH1", 1L),
            h2   = MethodArgs.getLong(call, "awgH2", 2L),
            h3   = MethodArgs.getLong(call, "awgH3", 3L),
            h4   = MethodArgs.getLong(call, "awgH4", 4L),
        )

        // Fails with NO_KEYPAIR before any tunnel work when the alias has no stored private key.
        val privKey = km.getPrivateKey(alias) ?: run {
            result.error("NO_KEYPAIR", "No keypair found for alias '$alias'", null)
            return
        }
        // The stored private key is base64 but the config takes hex, converted by base64KeyToHex;
        // the address, DNS and app list are not in this config and travel as intent extras
        // instead.
        val wgConf = WgConfigBuilder.buildWgConfig(
            privateKeyHex          = WgConfigBuilder.base64KeyToHex(privKey),
            serverPublicKeyB64     = serverPublicKey,
            endpoint               = endpoint,
            allowedIps             = allowedIps,
            keepalive              = keepalive,
            awg                    = awg,
        )
        // Runs on a bound service before the activity and permission checks, so it also happens
        // when this start later answers NO_ACTIVITY or is denied.
        vpnService?.disengageKillSwitch()

        val activity = this.activity ?: run {
            result.error("NO_ACTIVITY", "Activity not attached", null)
            return
        }

        // Check VPN permission.
        val permIntent = VpnService.prepare(activity)
        // These extra keys are the contract with ZbWgVpnService; the lists go in as String arrays.
        val startIntent = Intent(appContext, ZbWgVpnService::class.java).apply {
            putExtra("uapi_config", wgConf)
            putExtra("tunnel_address", address)
            putExtra("dns_servers", dnsServers.toTypedArray())
            putExtra("server_name", serverName)
            putExtra("disallowed_apps", disallowedApps.toTypedArray())
        }

        if (permIntent != null) {
            // Permission dialog needs to be shown — wait for onActivityResult. A start still
            // waiting for an earlier dialog is superseded and answered false.
            pendingStartResult?.success(false)
            // This call's Result stays unanswered until onActivityResult runs for
            // VPN_REQUEST_CODE.
            pendingStartResult = result
            pendingStartIntent = startIntent
            activity.startActivityForResult(permIntent, VPN_REQUEST_CODE)
        } else {
            // Already has permission — start immediately.
            appContext.startService(startIntent)
            result.success(true)
        }
    }

    private fun handleGetInstalledApps(result: Result) {
        // Package scanning and icon encoding run on a plain thread. Results are posted back to the
        // main looper because Flutter Result methods are meant to be called on the platform main
        // thread.
        Thread {
            try {
                val pm = appContext.packageManager
                val installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                // Steps: drop apps flagged FLAG_SYSTEM (updated system apps keep that flag and are
                // dropped too), drop this app, build one map per app, then sort by name.
                val apps = installedPackages
                    .filter { appInfo ->
                        // Filter out system apps, keep only user-installed apps.
                        (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                    }
                    .filter { it.packageName != appContext.packageName } // exclude self
                    .mapNotNull { appInfo ->
                        try {
                            val appName = pm.getApplicationLabel(appInfo).toString()
                            // Get app icon and convert to PNG bytes at 48x48 px.
                            val drawable = pm.getApplicationIcon(appInfo.packageName)
                            // A bitmap drawable's own bitmap is reused; any other drawable, such
                            // as an adaptive icon, is drawn onto a new 48x48 ARGB bitmap.
                            val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
                                drawable.bitmap
                            } else {
                                val bm = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bm)
                                drawable.setBounds(0, 0, 48, 48)
                                drawable.draw(canvas)
                                bm
                            }
                            // Scale to 48x48 px.
                            val scaled = Bitmap.createScaledBitmap(bitmap, 48, 48, true)
                            val stream = ByteArrayOutputStream()
                            // PNG is lossless, so the quality value 80 does not change the output.
                            scaled.compress(Bitmap.CompressFormat.PNG, 80, stream)
                            val iconBytes = stream.toByteArray()
                            mapOf<String, Any>(
                                "packageName" to appInfo.packageName,
                                "appName" to appName,
                                "icon" to iconBytes,
                            )
                        } catch (e: Exception) {
                            // An app whose label or icon cannot be read is logged and left out, so
                            // one bad package does not fail the whole list.
                            Log.w(TAG, "getInstalledApps: skipping ${appInfo.packageName}: ${e.message}")
                            null
                        }
                    }
                    .sortedWith(AppNameComparator())
                Handler(Looper.getMainLooper()).post {
                    result.success(apps)
                }
            } catch (e: Exception) {
                // Errors outside the per-app try, such as the package query itself, answer
                // GET_APPS_FAILED on the main thread.
                Handler(Looper.getMainLooper()).post {
                    result.error("GET_APPS_FAILED", e.message, null)
                }
            }
        }.start()
    }

    /**
     * Compares lowercased names, so "alpha" sorts before "Beta". A missing or non-String appName
     * counts as "" and sorts first. String.compareTo orders by UTF-16 code units, not by
     * locale-aware collation.
     */
    private class AppNameComparator : Comparator<Map<*, *>> {
        override fun compare(a: Map<*, *>, b: Map<*, *>): Int {
            val nameA = (a["appName"] as? String)?.lowercase() ?: ""
            val nameB = (b["appName"] as? String)?.lowercase() ?: ""
            return nameA.compareTo(nameB)
        }
    }
}
