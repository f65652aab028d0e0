/*
 * Mirrors whether the tunnel is up on the tile each time it starts listening and, on tap, starts
 * the app's launch intent while collapsing the shade. Launch uses a PendingIntent from Android 14
 * and the plain intent before that. Errors in refresh or launch are logged, not rethrown.
 */
package id.teldeto.zeroblock

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import id.zeroblock.zb_wg.ZbWgVpnService

/**
 * Quick Settings tile.
 *
 * Shows the WireGuard running state and lets the user open the app quickly
 * from the notification shade; a tap launches the app's launch intent.
 */
class ZbVpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
        Log.d(TAG, "Tile listening")
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d(TAG, "Tile stopped listening")
    }

    override fun onClick() {
        super.onClick()
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
                // SINGLE_TOP reuses a running instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        if (launch == null) {
            Log.w(TAG, "No launch intent for $packageName — tile no-op")
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across taps,
                // and FLAG_IMMUTABLE declares its mutability as newer Android versions require.
                val pi = PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(launch)
            }
            Log.d(TAG, "Tile tapped — launching app")
        } catch (t: Throwable) {
            Log.e(TAG, "Tile launch failed", t)
        }
    }

    fun updateTile() {
        try {
            // qsTile is null when the tile isn't bound, so there is nothing to update.
            val tile = qsTile ?: return
            val running = ZbWgVpnService.isTunnelUp()
            tile.state = if (running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            // Subtitles exist only from Android 10, so older versions fold the state into the
            // label, e.g. a running tunnel shows "ZeroBlock (On)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.label = "ZeroBlock"
                tile.subtitle = if (running) "Connected" else "Tap to open"
            } else {
                tile.label = if (running) "ZeroBlock (On)" else "ZeroBlock"
            }
            // Changes to state and text are not shown until they are pushed here.
            tile.updateTile()
        } catch (t: Throwable) {
            Log.e(TAG, "updateTile failed", t)
        }
    }

    companion object {
        private const val TAG = "ZbWg/Tile"
    }
}
