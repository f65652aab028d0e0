// Stand-in for the Flutter embedding's ActivityPluginBinding (the Flutter engine is not served by
// any registry).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** True once a listener has handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            // Stops at the first listener that handles the result; Flutter's binding calls every
            // listener and reports whether any did.
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }
}
