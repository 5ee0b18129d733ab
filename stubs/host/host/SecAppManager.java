/*
 * Stand-in for the secure-app manager, the payload that runs inside the VM (started by the
 * stand-in VM, ShadowVirtualMachine). It serves the ISecAppManager binder on vsock port 1199 and
 * reads the file streams on ports 6767 + ApplicationType ordinal. A stream carries frames of a
 * 16-byte header (channel id, length with header, sequence; big-endian) and a body. Channel 0 is
 * control: the little-endian ints [1, cid << 16 | type] open channel cid. A data channel carries
 * one file: tag 0x55555555 + 8-byte length + the AvfFile parcel, then tag 0xA5A5A5A5 + 8-byte
 * length + the zip. A received zip is kept under received/<app>/<PA>/<uid>.zip in the VM's
 * directory; installFile moves it to apps/<app>/<PA>/<uid>.zip and reports through its callback;
 * uninstallSecApp deletes it. setVerifyConfig is taken and ignored (the stand-in verifies nothing).
 *
 * A PA's in-VM part is native (libs/arm64-v8a/libentry.so) and cannot run here. By this stand-in's
 * convention a PA zip carries a Java stand-in for it as class entries (com/x/Foo.class at the
 * zip's root): for the interface name iface that a client connects with, the class
 * "<iface>Service", public, extending android.os.Binder, with a public no-argument constructor.
 * bindSecAppRemoteIBinder answers a PA not installed with 65543; a caller other than the PA's
 * owner (same package and uid) is let through only if the host's checkAbilityPermission(caller
 * package, app id, PA id, iface) says so, else 65544; otherwise the PA's service is loaded from
 * its zip and handed to the callback as a RemoteBinder (65541 if it cannot be started).
 * unbindSecAppRemoteIBinder releases the binding. What the manager does is written to the VM's log.
 */
package host;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.privacysandbox.AvfFile;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.IGetRemoteBinderCallback;
import com.oplus.privacysandbox.IResultCallbackRpc;
import com.oplus.privacysandbox.ISecAppManager;
import com.oplus.privacysandbox.ISecAppManagerCallback;
import com.oplus.privacysandbox.RemoteBinder;
import com.oplus.privacysandbox.vsock.ApplicationType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecAppManager extends ISecAppManager.Stub {
    public static final long BINDER_PORT = 1199;
    public static final long STREAM_PORT = 6767;
    public static final int ERROR_FILE = 65537;
    public static final int ERROR_START = 65541;
    public static final int ERROR_NOT_INSTALLED = 65543;
    public static final int ERROR_DENIED = 65544;
    private static final int TAG_AVF_FILE = 0x55555555;
    private static final int TAG_ZIP = 0xA5A5A5A5;

    private final File disk;
    private final PrintStream log;
    private final List<SocketChannel> streams = new CopyOnWriteArrayList<>();
    private final Map<String, File> received = new HashMap<>();
    private final Map<IBinder, String> bound = new ConcurrentHashMap<>();
    private volatile ISecAppManagerCallback host;

    SecAppManager(File disk, PrintStream log) {
        this.disk = disk;
        this.log = log;
    }

    /** The host's callback registered with registerCallback, or null. */
    public ISecAppManagerCallback host() {
        return host;
    }

    /** Whether the PA of app/uid is installed in the VM. */
    public boolean installed(String appId, String paId, int uid) {
        return installedZip(appId, paId, uid).exists();
    }

    private File installedZip(String appId, String paId, int uid) {
        return new File(disk, "apps/" + appId + "/" + paId + "/" + uid + ".zip");
    }

    /** The "app/PA" of each PA binder handed out and not yet released. */
    public List<String> bound() {
        return List.copyOf(bound.values());
    }

    boolean listens(long port) {
        return port >= STREAM_PORT && port < STREAM_PORT + ApplicationType.values().length;
    }

    IBinder server(long port) {
        return port == BINDER_PORT ? this : null;
    }

    void accept(SocketChannel stream) {
        streams.add(stream);
        new Thread(() -> receive(stream), "vm-vsock").start();
    }

    void shutdown() {
        for (SocketChannel stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        bound.clear();
    }

    private void receive(SocketChannel stream) {
        Map<Integer, ByteArrayOutputStream> channels = new HashMap<>();
        try (DataInputStream in = new DataInputStream(Channels.newInputStream(stream))) {
            while (true) {
                int cid = in.readInt();
                byte[] body = new byte[in.readInt() - 16];
                in.readLong();
                in.readFully(body);
                if (cid == 0) {
                    ByteBuffer control = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    if (control.getInt() == 1) {
                        channels.put(control.getInt() >>> 16, new ByteArrayOutputStream());
                    }
                } else if (channels.containsKey(cid)) {
                    channels.get(cid).write(body);
                    if (fileReceived(channels.get(cid).toByteArray())) {
                        channels.remove(cid);
                    }
                } else {
                    log.println("data on channel " + cid + ", which is not open");
                }
            }
        } catch (IOException end) {
            log.println("vsock stream closed: " + end);
        }
    }

    private boolean fileReceived(byte[] data) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        AvfFile file = null;
        while (in.remaining() >= 12) {
            int tag = in.getInt();
            long length = in.getLong();
            if (in.remaining() < length) {
                return false;
            }
            byte[] value = new byte[(int) length];
            in.get(value);
            if (tag == TAG_AVF_FILE) {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(value, 0, value.length);
                parcel.setDataPosition(0);
                file = AvfFile.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } else if (tag == TAG_ZIP && file != null) {
                String key = key((AvfFile.SecAppZipFile) file.content.value);
                File zip = new File(disk, "received/" + key + ".zip");
                zip.getParentFile().mkdirs();
                Files.write(zip.toPath(), value);
                log.println("received " + key + ": " + value.length + " bytes");
                synchronized (this) {
                    received.put(key, zip);
                    notifyAll();
                }
                return true;
            }
        }
        return false;
    }

    private static String key(AvfFile.SecAppZipFile pa) {
        return pa.appPackage + "/" + pa.secAppPackage + "/" + pa.uid;
    }

    @Override
    public void registerCallback(ISecAppManagerCallback callback) {
        host = callback;
    }

    @Override
    public void setVerifyConfig(boolean verify) {
    }

    /** Installs the zip received for the file, waiting up to 5 s for its stream to end. */
    @Override
    public int installFile(AvfFile file, IResultCallbackRpc callback) {
        AvfFile.SecAppZipFile pa = (AvfFile.SecAppZipFile) file.content.value;
        String key = key(pa);
        new Thread(() -> {
            File zip;
            synchronized (this) {
                long end = System.currentTimeMillis() + 5000;
                while ((zip = received.remove(key)) == null && System.currentTimeMillis() < end) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                if (zip == null || zip.length() != file.size) {
                    callback.onError(ERROR_FILE, key + ": " + (zip == null ? "nothing"
                            : zip.length() + " bytes") + " received of " + file.size);
                    return;
                }
                File app = installedZip(pa.appPackage, pa.secAppPackage, pa.uid);
                app.getParentFile().mkdirs();
                Files.move(zip.toPath(), app.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.println("installed " + key);
                callback.onSuccess();
            } catch (IOException | RemoteException e) {
                log.println("install " + key + " failed: " + e);
            }
        }, "vm-install").start();
        return 0;
    }

    @Override
    public int uninstallSecApp(String appId, String paId, int uid) {
        if (!installedZip(appId, paId, uid).delete()) {
            return ERROR_NOT_INSTALLED;
        }
        bound.values().removeIf((appId + "/" + paId)::equals);
        log.println("uninstalled " + appId + "/" + paId + "/" + uid);
        return 0;
    }

    @Override
    public int bindSecAppRemoteIBinder(CallerInfo caller, String appId, String paId,
            String iface, IGetRemoteBinderCallback callback) throws RemoteException {
        File[] zips = new File(disk, "apps/" + appId + "/" + paId).listFiles();
        if (zips == null || zips.length == 0) {
            return ERROR_NOT_INSTALLED;
        }
        boolean owner = appId.equals(caller.name) && zips[0].getName().equals(caller.uid + ".zip");
        ISecAppManagerCallback checker = host;
        if (!owner && (checker == null
                || !checker.checkAbilityPermission(caller.name, appId, paId, iface))) {
            log.println(caller.name + " denied " + appId + "/" + paId + "/" + iface);
            return ERROR_DENIED;
        }
        RemoteBinder remote = new RemoteBinder();
        try {
            URLClassLoader pa = new URLClassLoader(new URL[] {zips[0].toURI().toURL()},
                    SecAppManager.class.getClassLoader());
            remote.binderRef = (IBinder) pa.loadClass(iface + "Service").getConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException | IOException | ClassCastException e) {
            log.println("cannot start " + appId + "/" + paId + ": " + e);
            return ERROR_START;
        }
        bound.put(remote.binderRef, appId + "/" + paId);
        if (callback.onSuccess(remote) != 0) {
            bound.remove(remote.binderRef);
        }
        return 0;
    }

    @Override
    public void unbindSecAppRemoteIBinder(RemoteBinder remoteBinder) {
        if (bound.remove(remoteBinder.binderRef) != null) {
            log.println("released " + remoteBinder.binderRef);
        }
    }
}
