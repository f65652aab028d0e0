/*
 * Adds the two plugins to a Flutter engine's plugin registry. Each add sits in its own try block,
 * so an Exception from one is logged under TAG and the other is still added. registerWith does not
 * rethrow such an Exception.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new id.zeroblock.zb_wg.ZbWgPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin zb_wg, id.zeroblock.zb_wg.ZbWgPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new id.zeroblock.zb_xray.ZbXrayPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin zb_xray, id.zeroblock.zb_xray.ZbXrayPlugin", e);
        }
    }
}
