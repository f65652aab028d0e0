// Stands in for the descriptor handling of ParcelFileDescriptor that Robolectric lacks
// (detachFd needs Android's FileDescriptor, adoptFd a native call): both work on the real
// descriptor behind java.io.FileDescriptor.
package host;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor adopted;

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        ParcelFileDescriptor wrapper = new ParcelFileDescriptor(descriptor);
        ((HostParcelFileDescriptor) Shadow.extract(wrapper)).adopted = descriptor;
        return wrapper;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return adopted != null ? adopted : super.getFileDescriptor();
    }

    /** Hands the descriptor over: Java no longer closes it. */
    @Implementation
    protected int detachFd() {
        FileDescriptor descriptor = getFileDescriptor();
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        return fd;
    }
}
