/*
 * Hosts the Flutter UI with screen capture blocked and answers one method channel that reports
 * whether the device looks rooted and whether developer options are on. configureFlutterEngine
 * builds the location controller and registers the channel handler; cleanUpFlutterEngine disposes
 * that controller and clears the field, so each attached engine gets its own controller.
 */
package id.teldeto.zeroblock

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import app.location.MockLocationController
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterFragmentActivity() {

    private var bridge: MockLocationController? = null

    private val CHANNEL = "id.teldeto.zeroblock/security"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        bridge = MockLocationController(applicationContext, flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        bridge?.dispose()
        bridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, and is set on
        // the window before super.onCreate runs.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method name gets notImplemented, which the Dart side receives as a
        // missing-plugin error rather than a null result.
        when (call.method) {
            "isRooted" -> result.success(isDeviceRooted())
            "isDeveloperMode" -> result.success(isDeveloperModeEnabled())
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true on the first hit among three checks in order: test-keys build tags, a known su
     * binary path that exists, then a known root-manager package that is installed.
     */
    fun isDeviceRooted(): Boolean {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true
        val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        )
        for (path in paths) {
            if (File(path).exists()) return true
        }
        val pm = packageManager
        val packages = arrayOf(
            "com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su"
        )
        // getPackageInfo throws when the package is absent, so reaching return true means it is
        // installed; every exception, not only that one, is treated as absent.
        for (pkg in packages) {
            try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
                return true
            } catch (_: Throwable) { }
        }
        return false
    }

    fun isDeveloperModeEnabled(): Boolean {
        return try {
            // The default of 0 applies when the setting is missing, so an unset value reads as
            // off, and any exception also yields false.
            Settings.Global.getInt(
                contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) == 1
        } catch (_: Throwable) {
            false
        }
    }
}
