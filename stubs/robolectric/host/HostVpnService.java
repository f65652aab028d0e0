// Stands in for the device's side of VpnService that Robolectric lacks: protect(int) succeeds,
// and the host is told of each foreground notification and of stopSelf, so that it can stop
// the service as Android would.
package host;

import android.app.Notification;
import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {
    @RealObject private VpnService service;

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        super.startForeground(id, notification);
        AppHost.Companion.foreground(notification);
    }

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        AppHost.Companion.stopSelf(service);
    }
}
