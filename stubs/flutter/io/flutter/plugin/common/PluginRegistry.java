// Stand-in for the Flutter embedding's PluginRegistry listeners (the Flutter engine is not served
// by any registry).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
