// Stands in for the device's VPN part of VpnService.Builder, which Robolectric lacks (addAddress
// fails there and establish needs the system's VPN service): records the calls and establishes a
// ParcelFileDescriptor over a real descriptor, reporting it to the host.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder realBuilder;
    private final List<String> calls = new ArrayList<>();

    private VpnService.Builder record(String call) {
        calls.add(call);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return record("blocking " + blocking);
    }

    /**
     * Unlike Android, which throws IllegalArgumentException for an invalid address or prefix
     * length, this stub records any value.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallowed " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        // Android returns a tun interface's descriptor, or null when the app is not prepared; this
        // stub always opens /dev/null instead.
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        VpnService owner = ReflectionHelpers.getField(realBuilder, "this$0");
        AppHost.Companion.established(owner, calls);
        return tun;
    }
}
