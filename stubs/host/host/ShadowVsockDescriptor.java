/*
 * Stand-in for a vsock connection's descriptor (Robolectric shadow of ParcelFileDescriptor).
 * Robolectric's own ParcelFileDescriptor is backed by a RandomAccessFile, so a descriptor of a
 * socket cannot be had from it. connect() opens a Unix-domain socket pair on this machine: the VM's
 * end stays a SocketChannel, the host's end becomes a ParcelFileDescriptor whose FileDescriptor is
 * the real socket, so the app's AutoCloseInputStream and AutoCloseOutputStream read and write it.
 * The FileDescriptor of the channel is taken by reflection (surefire opens sun.nio.ch for it).
 */
package host;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowVsockDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;
    private SocketChannel channel;
    private FileDescriptor fd;

    /** Opens a connection; the host's descriptor goes in host[0], the VM's end is returned. */
    public static SocketChannel connect(ParcelFileDescriptor[] host) throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(null);
        UnixDomainSocketAddress address = (UnixDomainSocketAddress) server.getLocalAddress();
        SocketChannel hostEnd = SocketChannel.open(address);
        SocketChannel vmEnd = server.accept();
        server.close();
        Files.deleteIfExists(address.getPath());
        FileDescriptor fd;
        try {
            Method getFD = hostEnd.getClass().getDeclaredMethod("getFD");
            getFD.setAccessible(true);
            fd = (FileDescriptor) getFD.invoke(hostEnd);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        host[0] = new ParcelFileDescriptor(fd);
        ShadowVsockDescriptor shadow = Shadow.extract(host[0]);
        shadow.channel = hostEnd;
        shadow.fd = fd;
        return vmEnd;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return fd != null ? fd : super.getFileDescriptor();
    }

    /** Shuts the socket down first, so a thread blocked reading it sees the end of the stream. */
    @Implementation
    @Override
    protected void close() throws IOException {
        if (channel == null) {
            super.close();
            return;
        }
        ((CloseGuard) ReflectionHelpers.getField(real, "mGuard")).close();
        try (SocketChannel open = channel) {
            if (open.isOpen()) {
                open.shutdownInput();
                open.shutdownOutput();
            }
        }
    }
}
