// Robolectric's ContextImpl with the service calls handed on to the host, which creates, starts,
// binds and stops the app's services as Android would.
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    // Robolectric's startForegroundService goes through startService.
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        AppHost.Companion.startService(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        AppHost.Companion.stopService(service);
        return super.stopService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        AppHost.Companion.bindService(service, connection);
        return super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        AppHost.Companion.unbindService(connection);
    }
}
