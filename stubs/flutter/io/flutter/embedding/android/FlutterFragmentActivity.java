// Stand-in for the Flutter embedding's FlutterFragmentActivity (the Flutter engine is not served
// by any registry): a plain Activity that makes an engine, lets the app configure it, registers
// the generated plugins as Flutter does and attaches the activity to them.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the app's generated plugins, found by name as Flutter finds them. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine.class)
                .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterFragmentActivity", "No GeneratedPluginRegistrant: plugins not registered", e);
        }
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}
