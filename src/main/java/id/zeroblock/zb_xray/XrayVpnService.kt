/*
 * Runs an Android VpnService that routes all IPv4 and IPv6 traffic into a TUN device and passes
 * its file descriptor to an Xray core set up as a VLESS client over Reality. A START intent calls
 * connect, which establishes the TUN, builds the JSON config from the intent extras and starts the
 * core loop. STOP, revocation, destruction and every failure end in teardown. A default-network
 * callback records the underlying network; if it changes while running, the service tears down or,
 * with killSwitchEnabled, swaps in a TUN with no proxy behind it. State strings reach
 * stateListener through emit.
 */
package id.zeroblock.zb_xray

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the TUN device and the Xray core lifecycle: connect, kill switch,
 * teardown, and reaction to a switch of the underlying network.
 */
class XrayVpnService : VpnService() {

    companion object {
        const val ACTION_START = "id.zeroblock.zb_xray.START"
        const val ACTION_STOP  = "id.zeroblock.zb_xray.STOP"

        const val EXTRA_HOST       = "host"
        const val EXTRA_PORT       = "port"
        const val EXTRA_UUID       = "uuid"
        const val EXTRA_SNI        = "sni"
        const val EXTRA_PUBKEY     = "pub"
        const val EXTRA_SHORTID    = "sid"
        const val EXTRA_SERVERNAME = "serverName"
        const val EXTRA_FP         = "fp"
        const val EXTRA_FLOW       = "flow"

        private const val NOTIF_ID   = 23301
        private const val CHANNEL_ID = "zeroblock_xray"

        /**
         * Set true only after the core loop has started; teardown and engageKillSwitch clear it.
         */
        @Volatile var isRunning = false
            private set
        /**
         * Read on a network switch and on revocation to choose between engageKillSwitch and
         * teardown.
         */
        @Volatile var killSwitchEnabled = false

        /**
         * emit calls this on the caller's thread with "connecting", "connected", "error",
         * "killSwitch" or "disconnected"; while it is null, states are dropped.
         */
        @Volatile var stateListener: ((String) -> Unit)? = null
        fun emit(state: String) { stateListener?.invoke(state) }
    }

    private var tun: ParcelFileDescriptor? = null
    private var controller: CoreController? = null

    private var connectivityManager: ConnectivityManager? = null
    /**
     * Null until the first non-VPN network is reported, so that first report never counts as a
     * switch.
     */
    private var activeUnderlyingNetwork: Network? = null
    /**
     * Network callbacks are delivered on the main thread.
     */
    private val networkCallbackHandler = Handler(Looper.getMainLooper())

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val caps = connectivityManager?.getNetworkCapabilities(network)
            val isVpnNetwork = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            // VPN networks are skipped so they never replace the recorded underlying network.
            if (isVpnNetwork) return

            val previous = activeUnderlyingNetwork
            activeUnderlyingNetwork = network

            // Example: Wi-Fi is recorded, then mobile data becomes the default while running, so
            // previous differs and the tunnel is cut; a repeat report of the same network changes
            // nothing.
            if (isRunning && previous != null && previous != network) {
                if (killSwitchEnabled) engageKillSwitch() else teardown()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // If registration throws, the service simply runs without switch detection.
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback, networkCallbackHandler)
        }
    }

    override fun onDestroy() {
        // Unregistering a callback that never registered throws, which runCatching absorbs.
        runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        connectivityManager = null
        activeUnderlyingNetwork = null
        teardown()
        super.onDestroy()
    }

    override fun onRevoke() {
        // If the blocking TUN cannot be established after revocation, engageKillSwitch falls back
        // to teardown.
        if (killSwitchEnabled) engageKillSwitch() else teardown()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            // The action matched, so intent is non-null here; a sticky restart delivers a null
            // intent and reaches the else branch.
            ACTION_START -> { connect(intent!!); START_STICKY }
            ACTION_STOP  -> { teardown(); START_NOT_STICKY }
            else         -> { stopSelf(); START_NOT_STICKY }
        }
    }

    private fun connect(intent: Intent) {
        emit("connecting")
        try {
            startForeground(NOTIF_ID, buildNotification())
            val builder = Builder()
                .setSession("Nimbus Super Stealth")
                .setMtu(1492)
                .addAddress("10.10.0.2", 32)
                .addAddress("fdfe:dcba:9876::1", 126)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
            // Excluding this package keeps the core's own sockets out of the TUN; a failure here
            // is ignored.
            try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

            val prevTun = tun
            // A null from establish is turned into an exception so the catch reports "error" and
            // tears down.
            val newTun = builder.establish() ?: throw IllegalStateException("VpnService.establish() returned null")
            tun = newTun
            // A session already running is replaced, so its loop is stopped before its TUN closes.
            runCatching { controller?.stopLoop() }
            // The identity check prevents closing the descriptor that was just made current.
            if (prevTun !== newTun) runCatching { prevTun?.close() }

            // The core environment gets the app's files directory.
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
            val config = buildConfig(intent)
            // The callbacks only return 0 and ignore status reports.
            val handler = object : CoreCallbackHandler {
                override fun startup() = 0L
                override fun shutdown() = 0L
                override fun onEmitStatus(l: Long, s: String?) = 0L
            }
            val core = Libv2ray.newCoreController(handler)
            controller = core
            // The core reads and writes packets through this descriptor, which is why every path
            // stops the loop before closing the TUN.
            core.startLoop(config, newTun.fd)

            isRunning = true
            emit("connected")
        } catch (t: Throwable) {
            // A failure produces "connecting", then "error", then "disconnected" from teardown.
            emit("error")
            teardown()
        }
    }

    private fun engageKillSwitch() {
        // Clearing isRunning first keeps a later network switch from triggering this again.
        isRunning = false
        runCatching { controller?.stopLoop() }
        controller = null

        val oldTun = tun
        try {
            // A TUN without the proxy behind it swallows all traffic.
            val newTun = Builder()
                .setSession("Nimbus Super Stealth")
                .setMtu(1492)
                .addAddress("10.10.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .also { runCatching { it.addDisallowedApplication(packageName) } }
                .establish()

            // Without a blocking TUN the service falls back to a full teardown, leaving no VPN.
            if (newTun == null) {
                runCatching { oldTun?.close() }
                tun = null
                teardown()
                return
            }

            tun = newTun
            // The old descriptor is closed only after its replacement exists.
            runCatching { oldTun?.close() }
            // Calling startForeground again with the same ID replaces the notification text.
            startForeground(NOTIF_ID, buildNotification("Internet blocked — kill switch"))
            emit("killSwitch")
        } catch (t: Throwable) {
            runCatching { oldTun?.close() }
            tun = null
            teardown()
        }
    }

    /**
     * Each exit path ends here: stop the loop, close the TUN, report "disconnected", drop the
     * notification and stop the service. Repeated calls find only nulls to clear, but each still
     * emits "disconnected".
     */
    private fun teardown() {
        isRunning = false
        runCatching { controller?.stopLoop() }
        controller = null
        runCatching { tun?.close() }
        tun = null
        emit("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(text: String = "Protected via Reality"): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists has no effect, so this may run on every call.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Super Stealth VPN",
                NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Nimbus Super Stealth")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /** Builds the Xray JSON config from intent extras. */
    private fun buildConfig(intent: Intent): String {
        // A missing flow extra gives "xtls-rprx-vision"; an empty one omits the flow field
        // altogether.
        val flow = intent.getStringExtra(EXTRA_FLOW) ?: "xtls-rprx-vision"
        val userJson = JSONObject()
            .put("id", intent.getStringExtra(EXTRA_UUID))
            .put("encryption", "none")
        if (flow.isNotEmpty()) userJson.put("flow", flow)

        val realityJson = JSONObject()
            .put("serverName", intent.getStringExtra(EXTRA_SNI))
            .put("fingerprint", intent.getStringExtra(EXTRA_FP) ?: "chrome")
            .put("publicKey", intent.getStringExtra(EXTRA_PUBKEY))
            .put("shortId", intent.getStringExtra(EXTRA_SHORTID))

        val outbound = JSONObject()
            .put("protocol", "vless")
            .put("tag", "proxy")
            .put("settings", JSONObject().put("vnext", JSONArray().put(
                JSONObject()
                    .put("address", intent.getStringExtra(EXTRA_HOST))
                    .put("port", intent.getIntExtra(EXTRA_PORT, 443))
                    .put("users", JSONArray().put(userJson))
            )))
            .put("streamSettings", JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", realityJson))

        // The inbound MTU matches the 1492 set on the VpnService builder.
        val tunInbound = JSONObject()
            .put("port", 0)
            .put("protocol", "tun")
            .put("settings", JSONObject()
                .put("name", "xray0")
                .put("MTU", 1492))

        // The proxy outbound comes first, which Xray treats as the default for traffic that no
        // routing rule matches.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(tunInbound))
            .put("outbounds", JSONArray()
                .put(outbound)
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .toString()
    }
}
