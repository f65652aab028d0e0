package id.zeroblock.zb_wg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

class ZbWgVpnService : VpnService() {

    companion object {
        private const val TAG = "ZbWg/VpnService"
        private const val NOTIF_CHANNEL_ID = "zb_wg_tunnel"
        private const val NOTIF_ID = 1001

        const val EXTRA_CONFIG_UAPI = "uapi_config"
        const val EXTRA_TUNNEL_ADDRESS = "tunnel_address"
        const val EXTRA_DNS_SERVERS = "dns_servers"
        const val EXTRA_SERVER_NAME = "server_name"
        const val EXTRA_DISALLOWED_APPS = "disallowed_apps"  // package names to exclude
        const val EXTRA_STATE = "state"

        const val ACTION_STATE_CHANGED = "id.zeroblock.zb_wg.STATE_CHANGED"
        const val ACTION_DISCONNECT = "id.zeroblock.zb_wg.DISCONNECT"
        const val ACTION_NETWORK_CHANGED = "id.zeroblock.zb_wg.NETWORK_CHANGED"

        /** Tun fd of the active tunnel or of the kill-switch guard tunnel. */
        @Volatile private var tunFd: ParcelFileDescriptor? = null

        /** Tunnel handle, -1 when not running. */
        @Volatile private var tunnelHandle: Int = -1

        /** @return true if the WireGuard tunnel is currently active. */
        fun isTunnelUp(): Boolean = tunnelHandle >= 0

        /**
         * When true, dropped tunnels will not allow traffic to leak.
         */
        @Volatile
        var killSwitchEnabled: Boolean = false
    }

    inner class LocalBinder : Binder() {
        fun getService(): ZbWgVpnService = this@ZbWgVpnService
    }

    private val binder = LocalBinder()

    // Cached tunnel params from the last start request, reused when the kill
    // switch establishes a guard tunnel.
    private var lastTunnelAddress: String = "10.0.0.2/32"
    /**
     * Same fallbacks as onStartCommand, used if the guard is built before any start request.
     */
    private var lastDnsServers: Array<String> = arrayOf("1.1.1.1")
    private var lastServerName: String = "VPN"
    private var lastDisallowedApps: Array<String> = emptyArray()

    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Uses the default awaitDisable = true, so the notification's Disconnect also removes
            // any guard tunnel.
            if (intent?.action == ACTION_DISCONNECT) stop()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        registerNetworkCallback()
        // Not exported, so only broadcasts from this app, such as the package-scoped notification
        // action, reach it.
        registerReceiver(
            disconnectReceiver,
            IntentFilter(ACTION_DISCONNECT),
            RECEIVER_NOT_EXPORTED
        )
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The config is not cached in the last* fields, so a redelivered null intent cannot
        // rebuild the tunnel.
        if (intent == null) { stop(); return START_NOT_STICKY }
        val uapiConfig = intent.getStringExtra(EXTRA_CONFIG_UAPI) ?: run { stop(); return START_NOT_STICKY }
        val tunnelAddress = intent.getStringExtra(EXTRA_TUNNEL_ADDRESS) ?: "10.0.0.2/32"
        val dnsServers = intent.getStringArrayExtra(EXTRA_DNS_SERVERS) ?: arrayOf("1.1.1.1")
        val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: "VPN"
        val disallowedApps = intent.getStringArrayExtra(EXTRA_DISALLOWED_APPS) ?: emptyArray()

        // Cache params so the kill switch can reuse them.
        lastTunnelAddress = tunnelAddress
        lastDnsServers = dnsServers
        lastServerName = serverName
        lastDisallowedApps = disallowedApps

        // Goes foreground before any tunnel work, since a service started in the foreground must
        // call startForeground promptly.
        startForeground(NOTIF_ID, buildNotification("Connecting…"))
        broadcastState("connecting")

        if (startTunnel(uapiConfig, tunnelAddress, dnsServers, disallowedApps)) {
            // Same NOTIF_ID, so this replaces the "Connecting…" notification and adds the
            // Disconnect action.
            startForeground(NOTIF_ID, buildNotification("Connected to $serverName", true))
            broadcastState("connected")
        } else if (killSwitchEnabled) {
            // Never leave the user open — hand off to the kill-switch guard tunnel.
            engageKillSwitch()
        } else {
            broadcastState("error")
            stopSelf()
        }
        return START_STICKY
    }

    /**
     * Stop the WireGuard tunnel and release resources.
     *
     * @param awaitDisable If true the kill-switch guard tunnel is also torn down
     *   (used by the user-initiated disconnect path). If false
     *   and [killSwitchEnabled] is true, a guard tunnel is engaged automatically
     *   so all traffic is still blocked after an unexpected drop.
     */
    fun stop(awaitDisable: Boolean = true) {
        broadcastState("disconnecting")
        if (tunnelHandle >= 0) {
            // The handle is cleared even if turning off throws, so the service never keeps
            // reporting a dead tunnel as up.
            runCatching { WgJni.wgTurnOff(tunnelHandle) }
            tunnelHandle = -1
        }
        // awaitDisable defaults to true. Only onTaskRemoved and the network callback pass false.
        if (awaitDisable || !killSwitchEnabled) {
            // Intentional disconnect or kill switch off — release the tun fd.
            runCatching { tunFd?.close() }
            tunFd = null
            broadcastState("disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            // Identity check, because engageKillSwitch leaves tunFd unchanged when establish()
            // returns null or throws. In that case the old descriptor is not closed here.
            val oldTunFd = tunFd
            engageKillSwitch()
            // Close the previous tun fd once the guard tunnel has replaced it.
            if (tunFd !== oldTunFd) {
                runCatching { oldTunFd?.close() }
            }
        }
    }

    /**
     * Re-establishes a minimal guard tunnel that blocks all traffic.
     * Called automatically when the WireGuard tunnel drops while
     * [killSwitchEnabled] is true.
     */
    private fun engageKillSwitch() {
        Log.i(TAG, "Engaging kill switch")
        try {
            // Same routes and excluded apps as the real tunnel, so all IPv4 and IPv6 traffic from
            // covered apps enters a tun that nothing here forwards.
            val newTunFd = Builder()
                .setSession("ZeroBlock-KillSwitch")
                .addAddress(lastTunnelAddress.substringBefore("/"),
                    lastTunnelAddress.substringAfter("/", "32").toIntOrNull() ?: 32)
                .also { b -> lastDnsServers.forEach { b.addDnsServer(it) } }
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setMtu(1420)
                .setBlocking(false)
                .also { b ->
                    lastDisallowedApps.forEach { pkg ->
                        try { b.addDisallowedApplication(pkg) } catch (e: Exception) {
                            Log.w(TAG, "killSwitch addDisallowedApplication failed for $pkg: ${e.message}")
                        }
                    }
                }
                .establish()
                ?: run {
                    // Per VpnService, a null result means the app is not prepared or consent is
                    // missing, so there is no tun to block with and the service ends.
                    Log.e(TAG, "Kill switch: establish() returned null — no VPN permission")
                    broadcastState("error")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return
                }

            // Replaced only after establish() succeeds, so callers can detect failure by
            // reference.
            tunFd = newTunFd
            // Keep the service alive in the foreground while blocking.
            startForeground(NOTIF_ID, buildNotification("Kill switch active — Internet blocked"))
            broadcastState("killSwitch")
            Log.i(TAG, "Kill switch engaged: all traffic blocked")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to engage kill switch", e)
            broadcastState("error")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Closes the kill-switch guard tunnel when no WireGuard tunnel is running.
     */
    fun disengageKillSwitch() {
        // With a live handle, tunFd belongs to the running tunnel, so nothing is closed.
        if (tunnelHandle < 0) { // only close guard tunnel, not an active tunnel
            runCatching { tunFd?.close() }
            tunFd = null
            Log.i(TAG, "Kill switch disengaged")
        }
    }

    /** Snapshot of current tunnel stats, or null when not connected. */
    fun getStats(): Map<String, Any>? {
        // Read once, so a concurrent stop() setting -1 cannot slip in between the check and the
        // JNI call.
        val handle = tunnelHandle
        if (handle < 0) return null
        val stats = WgJni.getTunnelStats(handle) ?: return null
        return mapOf(
            "bytesReceived"  to stats.rxBytes,
            "bytesSent"      to stats.txBytes,
            "lastHandshakeMs" to stats.lastHandshakeSec * 1000L
        )
    }

    fun isRunning(): Boolean = tunnelHandle >= 0

    override fun onRevoke() {
        Log.i(TAG, "VPN revoked by system")
        // The service stays foreground instead of calling stop(), which would tear everything
        // down.
        if (killSwitchEnabled) {
            // Kill switch is on: stay in the foreground instead of stopping
            // while the user decides to re-grant VPN access. The revoked tunnel itself is turned off.
            if (tunnelHandle >= 0) { runCatching { WgJni.wgTurnOff(tunnelHandle) }; tunnelHandle = -1 }
            broadcastState("killSwitch")
            startForeground(NOTIF_ID, buildNotification("Kill switch active — re-grant VPN"))
        } else {
            stop()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App swiped from recents — stop the tunnel so it doesn't linger.
        Log.i(TAG, "App task removed — stopping tunnel")
        stop(awaitDisable = false)
    }

    override fun onDestroy() {
        // Stop network-callback and receiver regardless of tunnel state.
        unregisterNetworkCallback()
        runCatching { unregisterReceiver(disconnectReceiver) }
        // Runs after unregistering, so the network callback cannot fire stop(false) and engage a
        // guard during teardown.
        stop()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Network Change Guard
    //
    // On underlying network change (Wi-Fi ↔ mobile):
    //   • kill-switch OFF → rebind wireguard-go sockets via wgGetSocketV4/V6 +
    //     network.bindSocket(fd) so the tunnel survives the handoff silently.
    //   • kill-switch ON  → stop(false) engages the guard tunnel and
    //     ACTION_NETWORK_CHANGED is broadcast.
    // ------------------------------------------------------------------

    private val networkCallbackHandler = Handler(Looper.getMainLooper())
    private var connectivityManager: ConnectivityManager? = null
    private var activeUnderlyingNetwork: Network? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Skip the VPN's own network — only react to real underlying networks.
            val caps = connectivityManager?.getNetworkCapabilities(network)
            // The established tunnel is itself a network. Reacting to it would look like a network
            // change.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return

            val handle = tunnelHandle
            val previous = activeUnderlyingNetwork
            // Recorded before the handle check, so a network seen while no tunnel runs still
            // counts as "previous". A later different network is then treated as a change.
            activeUnderlyingNetwork = network

            if (handle < 0) return  // no active tunnel — nothing to rebind

            // The same network reported again, or no earlier network, counts as first-available
            // and only rebinds.
            if (previous != null && previous != network) {
                // Network type has likely changed (Wi-Fi ↔ mobile).
                if (killSwitchEnabled) {
                    Log.i(TAG, "Default network changed — engaging Network Change Guard")
                    stop(awaitDisable = false)
                    // Notify the app so it can show a UI message.
                    sendBroadcast(Intent(ACTION_NETWORK_CHANGED).apply {
                        // Scoped to this package so only the app receives the network-change
                        // notice.
                        setPackage(packageName)
                    })
                } else {
                    Log.i(TAG, "Default network changed — rebinding WireGuard sockets")
                    rebindWgSockets(handle, network)
                }
            } else {
                // First available (startup) — make sure sockets are bound to it.
                Log.i(TAG, "Default network ready — rebinding WireGuard sockets")
                rebindWgSockets(handle, network)
            }
        }
    }

    /**
     * Takes the raw socket fds from wireguard-go (wgGetSocketV4/V6) and
     * binds each one to [network] via Network.bindSocket so the
     * UDP traffic takes the new underlying interface without dropping the tunnel.
     *
     * The Go fd is wrapped in a temporary ParcelFileDescriptor for bindSocket
     * (which requires a FileDescriptor, not raw int), then calls detachFd() to hand
     * ownership back to Go (prevents double-close).
     */
    private fun rebindWgSockets(handle: Int, network: Network) {
        // A negative value means that family has no socket, so only real descriptors are rebound.
        val sockets = listOf(WgJni.wgGetSocketV4(handle), WgJni.wgGetSocketV6(handle)).filter { it >= 0 }
        for (rawFd in sockets) {
            // adoptFd only wraps the raw int so bindSocket can take a FileDescriptor. The detachFd
            // below returns ownership before the wrapper is dropped.
            val pfd = ParcelFileDescriptor.adoptFd(rawFd)
            try {
                network.bindSocket(pfd.fileDescriptor)
                // Re-protect after binding so the socket's traffic stays outside the tun.
                protect(rawFd) // keep socket outside the VPN tun
            } catch (e: Exception) {
                Log.w(TAG, "rebindWgSockets: fd=$rawFd failed", e)
            } finally {
                // Runs in finally, so even when bindSocket or protect throws, the wrapper gives up
                // the descriptor and wireguard-go's socket is not closed.
                pfd.detachFd() // Go keeps ownership — no double-close
            }
        }
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java)
        connectivityManager = cm
        runCatching {
            // Delivered on the main looper. A registration failure is ignored and leaves rebinding
            // inactive.
            cm.registerDefaultNetworkCallback(networkCallback, networkCallbackHandler)
        }
    }

    private fun unregisterNetworkCallback() {
        val cm = connectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(networkCallback) }
        connectivityManager = null
        activeUnderlyingNetwork = null
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private fun startTunnel(
        uapiConfig: String,
        tunnelAddress: String,
        dnsServers: Array<String>,
        disallowedApps: Array<String> = emptyArray()
    ): Boolean {
        return try {
            // Loads the native library before any WgJni call below.
            WgJni.loadLibrary()

            val builder = Builder()
                .setSession("ZeroBlock")
                .addAddress(tunnelAddress.substringBefore("/"), tunnelAddress.substringAfter("/", "32").toIntOrNull() ?: 32)
                .also { b -> dnsServers.forEach { b.addDnsServer(it) } }
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setMtu(1420)
                .setBlocking(true)
                .also { b ->
                    // Exclude these packages from the tunnel.
                    disallowedApps.forEach { pkg ->
                        try { b.addDisallowedApplication(pkg) } catch (e: Exception) {
                            Log.w(TAG, "addDisallowedApplication failed for $pkg: ${e.message}")
                        }
                    }
                }

            val newTunFd = builder.establish() ?: run {
                Log.e(TAG, "VpnService.Builder.establish() returned null — permission not granted?")
                return false
            }
            // A tunnel or guard from an earlier start is replaced: its handle is turned off and its
            // descriptor closed once the new tun exists.
            if (tunnelHandle >= 0) { runCatching { WgJni.wgTurnOff(tunnelHandle) }; tunnelHandle = -1 }
            runCatching { tunFd?.close() }
            // tunFd keeps this wrapper even after detachFd hands the descriptor to wireguard-go.
            // stop() compares against this reference.
            tunFd = newTunFd

            // Hand ownership of the tun fd to wireguard-go.
            val fd = newTunFd.detachFd()
            val handle = WgJni.wgTurnOn("zb0", fd, uapiConfig)
            // On a negative handle tunnelHandle stays -1, so isTunnelUp() and isRunning() keep
            // reporting false.
            if (handle < 0) {
                Log.e(TAG, "wgTurnOn failed with handle=$handle")
                return false
            }
            tunnelHandle = handle

            // Protect the WireGuard UDP sockets so they bypass the tunnel.
            val sockV4 = WgJni.wgGetSocketV4(handle)
            val sockV6 = WgJni.wgGetSocketV6(handle)
            if (sockV4 >= 0) protect(sockV4)
            if (sockV6 >= 0) protect(sockV6)

            Log.i(TAG, "Tunnel started (handle=$handle, v4sock=$sockV4, v6sock=$sockV6)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start tunnel", e)
            false
        }
    }

    private fun buildNotification(text: String, showDisconnect: Boolean = false): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            launchIntent ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle("ZeroBlock VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setShowWhen(false)
        if (showDisconnect) {
            // Request code 1 keeps this PendingIntent distinct from the content intent (code 0),
            // so UPDATE_CURRENT does not overwrite one with the other.
            val disconnectPendingIntent = PendingIntent.getBroadcast(
                this, 1,
                Intent(ACTION_DISCONNECT).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                disconnectPendingIntent
            ).build())
        }
        return builder.build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "ZeroBlock VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "ZeroBlock WireGuard tunnel status"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun broadcastState(state: String) {
        Log.d(TAG, "State → $state")
        sendBroadcast(Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state))
    }
}
