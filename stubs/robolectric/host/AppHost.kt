// The host of the start and the tests: plays Android and the Dart side around the app under
// Robolectric. It launches MainActivity, hosts the app's services as Android would (created,
// started, bound and stopped by the app's own calls, one instance per class), and sends Dart's
// calls and listens to the events through the Flutter engine stand-in.
package host

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.quicksettings.Tile
import id.teldeto.zeroblock.MainActivity
import id.teldeto.zeroblock.ZbVpnTileService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class AppHost(private val out: (String) -> Unit) {

    private class Hosted(val controller: ServiceController<out Service>) {
        val service: Service get() = controller.get()
        var started = false
        var bindings = 0
        var startId = 0
    }

    val app = RuntimeEnvironment.getApplication()
    private lateinit var activityController: ActivityController<MainActivity>
    private lateinit var dart: DartExecutor
    lateinit var activity: MainActivity
        private set

    private val services = LinkedHashMap<Class<*>, Hosted>()
    private val connections = HashMap<ServiceConnection, Class<*>>()
    private var tileService: ZbVpnTileService? = null
    private var vpnOwner: VpnService? = null
    private var consentDialog: IntentForResult? = null
    private var pendingReplies = 0
    private var networkId = 100

    /** What the last established VPN interface was built with, one line a Builder call. */
    var lastTun: List<String> = emptyList()
        private set

    fun launch() {
        current = this
        // As on a device, the app is not the mock location app until the user selects it.
        mockLocationApp(false)
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("The manifest has no launcher activity")
        activityController = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        activity = activityController.get()
        dart = activity.flutterEngine.dartExecutor
        dart.setDartListener { channel, message -> out("event $channel: ${show((message as List<*>)[0])}") }
        EVENT_CHANNELS.forEach { dart.dispatchFromDart(it, MethodCall("listen", null)) {} }
        settle()
    }

    /** A call from Dart. Returns the reply (null when not implemented), or PENDING while none came. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = PENDING
        pendingReplies++
        dart.dispatchFromDart(channel, MethodCall(method, arguments)) {
            pendingReplies--
            reply = it
            out("$channel $method -> ${describe(it)}")
        }
        settle()
        return reply
    }

    fun consent(allow: Boolean) {
        val dialog = consentDialog ?: return out("no consent dialog is open")
        consentDialog = null
        // Once given, consent stays: VpnService.prepare answers null from then on.
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(dialog.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }

    fun install(packageName: String, label: String, system: Boolean) {
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = appInfo
        })
        // Every installed app has an icon on a device; here a plain square.
        shadowOf(app.packageManager).setApplicationIcon(packageName, ColorDrawable(Color.rgb(0x33, 0x66, 0x99)))
    }

    fun setting(name: String, value: String) {
        Settings.Global.putString(app.contentResolver, name, value)
    }

    fun mockLocationApp(allow: Boolean) {
        val mode = if (allow) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)
    }

    /** The last location of each provider, as other apps would read it. */
    fun location(): Map<String, String> {
        val manager = app.getSystemService(LocationManager::class.java)
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).associateWith { provider ->
            val fix = if (provider in manager.allProviders) manager.getLastKnownLocation(provider) else null
            fix?.run { "$latitude, $longitude, accuracy $accuracy, time $time, elapsed ${elapsedRealtimeNanos / 1_000_000} ms" }
                ?: "none"
        }.onEach { out("location ${it.key}: ${it.value}") }
    }

    fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    /** The device joins another underlying network. */
    fun joinNetwork(): Network {
        val network = ShadowNetwork.newInstance(++networkId)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()
            .forEach { it.onAvailable(network) }
        settle()
        return network
    }

    /** The user taps Disconnect on the VPN notification. */
    fun tapDisconnect() {
        val action = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions?.toList() ?: emptyList() }
            .firstOrNull { it.title == "Disconnect" } ?: return out("no notification shows Disconnect")
        action.actionIntent.send()
        settle()
    }

    /** The system revokes the VPN from the service that established it. */
    fun revoke() {
        val owner = vpnOwner?.takeIf { owner -> services.values.any { it.service === owner } }
            ?: return out("no VPN is established")
        owner.onRevoke()
        settle()
    }

    /** The app is swiped from recents: its running services are told that the task was removed. */
    fun swipe() {
        services.values.filter { it.started }.forEach { it.service.onTaskRemoved(activity.intent) }
        settle()
    }

    /** The Quick Settings tile as the system UI shows it; or tapped. */
    fun tile(click: Boolean): String {
        val service = tileService ?: Robolectric.buildService(ZbVpnTileService::class.java).create().get()
            .also { tileService = it }
        if (click) {
            service.onClick()
        } else {
            service.onStartListening()
        }
        settle()
        val tile = service.qsTile
        val state = when (tile.state) {
            Tile.STATE_ACTIVE -> "active"
            Tile.STATE_INACTIVE -> "inactive"
            else -> "unavailable"
        }
        return "tile: ${tile.label} / ${tile.subtitle} / $state".also { if (!click) out(it) }
    }

    fun close() {
        if (activity.isDestroyed) return
        activityController.pause().stop().destroy()
        settle()
        out("activity closed")
    }

    /** Runs what is due on the main thread until the replies that can come have come. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + SETTLE_NANOS
        while (true) {
            looper.idle()
            reportStartedActivities()
            if (pendingReplies <= (if (consentDialog != null) 1 else 0) || System.nanoTime() > deadline) break
            Thread.sleep(10)
        }
    }

    private fun reportStartedActivities() {
        val shadowActivity = shadowOf(activity)
        // Robolectric logs every start in two lists; the one with request codes is reported, the other emptied.
        while (shadowActivity.nextStartedActivity != null) continue
        generateSequence { shadowActivity.nextStartedActivityForResult }.toList().reversed().forEach {
            val intent = it.intent
            // Under Robolectric VpnService.prepare gives an empty intent for the system's consent dialog.
            val target = intent.action ?: intent.component?.className ?: "VPN consent dialog"
            if (it.requestCode > 0) {
                consentDialog = it
                out("activity started for result ${it.requestCode}: $target")
            } else {
                out("activity started: $target")
            }
        }
    }

    private fun serviceClass(intent: Intent): Class<*> = app.classLoader.loadClass(intent.component!!.className)

    private fun hosted(intent: Intent): Hosted = services.getOrPut(serviceClass(intent)) {
        @Suppress("UNCHECKED_CAST")
        Hosted(Robolectric.buildService(serviceClass(intent) as Class<Service>, intent).create())
    }

    private fun start(intent: Intent) {
        val hosted = hosted(intent)
        hosted.started = true
        hosted.service.onStartCommand(intent, 0, ++hosted.startId)
    }

    private fun bind(intent: Intent, connection: ServiceConnection) {
        val hosted = hosted(intent)
        hosted.bindings++
        connections[connection] = serviceClass(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, hosted.service.onBind(intent))
    }

    private fun unbind(connection: ServiceConnection) {
        val serviceClass = connections.remove(connection) ?: return
        val hosted = services[serviceClass] ?: return
        hosted.bindings--
        destroyIfIdle(serviceClass, hosted)
    }

    private fun stop(serviceClass: Class<*>) {
        val hosted = services[serviceClass] ?: return
        hosted.started = false
        destroyIfIdle(serviceClass, hosted)
    }

    /** A service that is neither started nor bound is destroyed, as Android does. */
    private fun destroyIfIdle(serviceClass: Class<*>, hosted: Hosted) {
        if (hosted.started || hosted.bindings > 0) return
        services.remove(serviceClass)
        hosted.controller.destroy()
    }

    private fun describe(reply: Any?): String = when {
        reply == null -> "not implemented"
        (reply as List<*>).size == 1 -> "success ${show(reply[0])}"
        else -> "error ${reply[0]}: ${reply[1]}"
    }

    companion object {
        /** What call returns while no reply has come. */
        val PENDING = Any()
        private const val SETTLE_NANOS = 5_000_000_000L
        private val EVENT_CHANNELS = listOf(
            "id.zeroblock/zb_wg/state", "id.zeroblock/zb_wg/network_change", "id.zeroblock.zb_xray/state",
        )
        private var current: AppHost? = null

        private fun later(action: AppHost.() -> Unit) {
            val host = current ?: return
            Handler(Looper.getMainLooper()).post { host.action() }
        }

        fun startService(intent: Intent) = later { start(intent) }

        fun stopService(intent: Intent) = later { stop(serviceClass(intent)) }

        fun stopSelf(service: Service) = later { stop(service.javaClass) }

        // At once: Robolectric looks up the binder to hand on when bindService is called.
        fun bindService(intent: Intent, connection: ServiceConnection) {
            current?.bind(intent, connection)
        }

        fun unbindService(connection: ServiceConnection) = later { unbind(connection) }

        fun established(owner: VpnService, calls: List<String>) {
            current?.apply { vpnOwner = owner; lastTun = calls.toList() }
        }

        fun foreground(notification: Notification) {
            current?.out?.invoke("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }

        fun show(value: Any?): String = when (value) {
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is ByteArray -> if (value.size > 4 && value[1] == 'P'.code.toByte() && value[2] == 'N'.code.toByte())
                "<PNG, ${value.size} bytes>" else "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key)}: ${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
