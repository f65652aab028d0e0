// Stands in for the system UI's side of TileService.startActivityAndCollapse(PendingIntent),
// which Robolectric lacks: the pending intent is sent, which starts its activity.
package host;

import android.app.PendingIntent;
import android.os.Build;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class HostTileService extends ShadowTileService {
    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
