/*
 * Connects Flutter to an Android VPN service. Dart calls on the method channel become intents for
 * XrayVpnService, and the service's state updates go back to Dart over the event channel. Starting
 * a tunnel first asks VpnService.prepare for user consent. When a consent dialog is needed, the
 * start intent and the Dart result wait in two fields until onActivityResult delivers the user's
 * choice. The activity fields follow the activity lifecycle callbacks, while the state listener is
 * a static field on XrayVpnService that onListen sets and onCancel and engine detach clear.
 */
package id.zeroblock.zb_xray

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import libv2ray.Libv2ray

class ZbXrayPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Matches the consent dialog's answer in onActivityResult; results with any other request code
     * are passed on by returning false.
     */
    companion object { private const val VPN_REQUEST_CODE = 23301 }

    private lateinit var methodChannel: MethodChannel
    private lateinit var stateChannel: EventChannel
    private lateinit var appContext: Context
    /**
     * Main-looper handler, so event sink calls run on the main thread whatever thread the service
     * reports state from.
     */
    private val main = Handler(Looper.getMainLooper())

    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Set together with pendingStartResult when a consent dialog is launched and cleared together
     * in onActivityResult, so at most one start waits at a time.
     */
    private var pendingStartIntent: Intent? = null
    private var pendingStartResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "id.zeroblock.zb_xray")
        methodChannel.setMethodCallHandler(this)
        stateChannel = EventChannel(binding.binaryMessenger, "id.zeroblock.zb_xray/state")
        stateChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        stateChannel.setStreamHandler(null)
        // Удаляем listener, чтобы он не держал старый EventSink.
        XrayVpnService.stateListener = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change reuses the full detach and reattach, which moves the result listener
     * from the old binding to the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { onAttachedToActivity(binding) }
    override fun onDetachedFromActivity() {
        // The listener leaves the old binding, so it no longer holds the old activity.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        // Состояние сервиса пересылается в Dart на главном потоке.
        XrayVpnService.stateListener = { state -> main.post { sink?.success(state) } }
    }

    override fun onCancel(arguments: Any?) {
        XrayVpnService.stateListener = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Проверка доступности libv2ray. Любой Throwable (включая ошибки
            // загрузки нативной либы) означает, что Xray недоступен.
            "isAvailable" -> {
                val available = try {
                    // Вызов minimal API libv2ray: если либа грузится, вернём true.
                    Libv2ray.checkVersionX()
                    true
                } catch (_: Throwable) {
                    false
                }
                result.success(available)
            }

            "startTunnel" -> {
                val intent = Intent(appContext, XrayVpnService::class.java).apply {
                    action = "id.zeroblock.zb_xray.START"
                    putExtra("host", call.argument<String>("serverAddress"))
                    // A missing port falls back to 443; fingerprint and flow also get fixed
                    // defaults when absent.
                    putExtra("port", call.argument<Int>("serverPort") ?: 443)
                    putExtra("uuid", call.argument<String>("userUuid"))
                    putExtra("pub", call.argument<String>("realityPublicKey"))
                    putExtra("sid", call.argument<String>("realityShortId"))
                    putExtra("sni", call.argument<String>("realityServerName"))
                    putExtra("fp", call.argument<String>("fingerprint") ?: "chrome")
                    putExtra("flow", call.argument<String>("flow") ?: "xtls-rprx-vision")
                    putExtra("serverName", call.argument<String>("serverName"))
                }
                // The activity is preferred because only an activity can show the consent dialog;
                // the application context can only check whether consent was already given.
                val ctx = activity ?: appContext
                // A null return means consent is already granted, so the service is started right
                // away without a dialog.
                val prep = VpnService.prepare(ctx)
                if (prep != null) {
                    val act = activity
                    if (act == null) {
                        // Consent is required but there is no activity to show the dialog, so the
                        // start fails instead of waiting.
                        result.error("NO_ACTIVITY", "Activity not attached", null); return
                    }
                    // The Dart result stays unanswered until onActivityResult reports the user's
                    // choice. A start still waiting for an earlier dialog is superseded and answered
                    // false.
                    pendingStartResult?.success(false)
                    pendingStartIntent = intent
                    pendingStartResult = result
                    @Suppress("DEPRECATION")
                    act.startActivityForResult(prep, VPN_REQUEST_CODE)
                    return
                }
                startForegroundServiceSafely(intent, result)
            }

            "stopTunnel" -> {
                // The stop is sent as an action on the same service, and Dart is answered at once
                // without waiting for the tunnel to go down.
                appContext.startService(Intent(appContext, XrayVpnService::class.java)
                    .apply { action = "id.zeroblock.zb_xray.STOP" })
                result.success(null)
            }

            "isRunning" -> result.success(XrayVpnService.isRunning)

            "setKillSwitch" -> {
                // A missing or null argument turns the kill switch off; the value is kept in a
                // static field on the service.
                XrayVpnService.killSwitchEnabled = call.argument<Boolean>("enabled") ?: false
                result.success(null)
            }

            "getStats" -> result.success(null)
            else -> result.notImplemented()
        }
    }

    /**
     * Запускает сервис; любое исключение startForegroundService
     * возвращается в Dart через result.error("START_FAILED").
     */
    private fun startForegroundServiceSafely(intent: Intent, result: MethodChannel.Result) {
        try {
            appContext.startForegroundService(intent)
            // True only means the system accepted the start request, not that the tunnel is
            // connected.
            result.success(true)
        } catch (e: Exception) {
            result.error("START_FAILED", e.message, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != VPN_REQUEST_CODE) return false
        // Both fields are read and cleared before acting, so each pending result is answered at
        // most once and the next dialog starts from an empty state.
        val startResult = pendingStartResult; val startIntent = pendingStartIntent
        pendingStartResult = null; pendingStartIntent = null
        // For example, the user accepts, so resultCode is RESULT_OK with an intent stored, the
        // service starts and Dart gets true; if the user cancels, Dart gets false.
        if (resultCode == Activity.RESULT_OK && startIntent != null) {
            // With no Dart result waiting, the service is still started, but a failure is dropped
            // because there is no caller to report it to.
            if (startResult != null) startForegroundServiceSafely(startIntent, startResult)
            else try { appContext.startForegroundService(startIntent) } catch (_: Exception) {}
        } else {
            startResult?.success(false)
        }
        // Returning true marks this request code as handled by this plugin.
        return true
    }
}
