// Stands in for the location service's test providers, which Robolectric lacks: a test provider
// becomes a provider whose last known location is what the app sets.
package host;

import android.location.Location;
import android.location.LocationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        setLastKnownLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(provider);
    }
}
