/*
 * Stand-in for a VM of the Android Virtualization Framework (Robolectric shadow of
 * android.system.virtualmachine.VirtualMachine). There is no hypervisor here: run() boots the VM
 * by starting its payload, the in-VM secure-app manager (SecAppManager), in this process. The
 * payload serves the VM's vsock ports (connectVsock, connectToVsockServer) and keeps its files in
 * the VM's directory; the VM reports onPayloadStarted and onPayloadReady through the callback the
 * app sets (also when it is set after run(), as the app does). close() stops the VM (onStopped
 * with STOP_REASON_KILLED). What else happens to a VM comes from outside the app: a
 * run reaches the running VM with running() and calls stop(reason) or reportError(code, message).
 * With output capture on, getLogOutput and getConsoleOutput read what the VM writes.
 */
package host;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineCallback;
import android.system.virtualmachine.VirtualMachineConfig;
import android.system.virtualmachine.VirtualMachineException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VirtualMachine.class)
public class ShadowVirtualMachine {
    private static volatile ShadowVirtualMachine running;

    @RealObject
    private VirtualMachine vm;
    private String name;
    private File root;
    private VirtualMachineConfig config;
    private int status = VirtualMachine.STATUS_STOPPED;
    private Executor executor;
    private VirtualMachineCallback callback;
    private SecAppManager payload;
    private Pipe log;
    private Pipe console;

    static VirtualMachine create(String name, File root, VirtualMachineConfig config) {
        VirtualMachine vm = Shadow.newInstanceOf(VirtualMachine.class);
        ShadowVirtualMachine shadow = Shadow.extract(vm);
        shadow.name = name;
        shadow.root = root;
        shadow.config = config;
        return vm;
    }

    static VirtualMachineException exception(String message) {
        return ReflectionHelpers.callConstructor(VirtualMachineException.class,
                ClassParameter.from(String.class, message));
    }

    /** The VM that is running now, or null. */
    public static ShadowVirtualMachine running() {
        return running;
    }

    /** The in-VM secure-app manager of this VM while it runs. */
    public SecAppManager payload() {
        return payload;
    }

    @Implementation
    protected VirtualMachineConfig getConfig() {
        return config;
    }

    @Implementation
    protected synchronized int getStatus() {
        return status;
    }

    @Implementation
    protected File getRootDir() {
        return root;
    }

    @Implementation
    protected synchronized VirtualMachineConfig setConfig(VirtualMachineConfig newConfig)
            throws VirtualMachineException {
        if (status != VirtualMachine.STATUS_STOPPED) {
            throw exception("VM is not in stopped state");
        }
        if (!config.isCompatibleWith(newConfig)) {
            throw exception("Incompatible config");
        }
        VirtualMachineConfig old = config;
        config = newConfig;
        return old;
    }

    @Implementation
    protected synchronized void setCallback(Executor executor, VirtualMachineCallback callback) {
        this.executor = executor;
        this.callback = callback;
        notifyAll();
    }

    @Implementation
    protected synchronized void clearCallback() {
        callback = null;
    }

    @Implementation
    protected void run() throws VirtualMachineException {
        synchronized (this) {
            if (status != VirtualMachine.STATUS_STOPPED) {
                throw exception("VM is not in stopped state");
            }
            try {
                log = config.isVmOutputCaptured() ? Pipe.open() : null;
                console = config.isVmOutputCaptured() ? Pipe.open() : null;
            } catch (IOException e) {
                throw exception(e.toString());
            }
            payload = new SecAppManager(root, writer(log));
            status = VirtualMachine.STATUS_RUNNING;
            running = this;
        }
        new Thread(() -> {
            writer(console).println("starting payload " + config.getPayloadBinaryName());
            deliver(c -> c.onPayloadStarted(vm), true);
            deliver(c -> c.onPayloadReady(vm), true);
        }, "vm-" + name).start();
    }

    @Implementation
    protected void close() {
        stop(VirtualMachineCallback.STOP_REASON_KILLED);
    }

    /** Stops the running VM for the given reason (VirtualMachineCallback.STOP_REASON_*). */
    public void stop(int reason) {
        SecAppManager stopped;
        synchronized (this) {
            if (status != VirtualMachine.STATUS_RUNNING) {
                return;
            }
            status = VirtualMachine.STATUS_STOPPED;
            running = null;
            stopped = payload;
            payload = null;
        }
        stopped.shutdown();
        writer(console).println("VM stopped: " + reason);
        for (Pipe pipe : new Pipe[] {log, console}) {
            try {
                if (pipe != null) {
                    pipe.sink().close();
                }
            } catch (IOException ignored) {
            }
        }
        deliver(c -> c.onStopped(vm, reason), false);
    }

    /** Reports an error of the VM's payload (VirtualMachineCallback.ERROR_*). */
    public void reportError(int errorCode, String message) {
        deliver(c -> c.onError(vm, errorCode, message), false);
    }

    synchronized void markDeleted() throws VirtualMachineException {
        if (status == VirtualMachine.STATUS_RUNNING) {
            throw exception("VM is running");
        }
        status = VirtualMachine.STATUS_DELETED;
    }

    @Implementation
    protected ParcelFileDescriptor connectVsock(long port) throws VirtualMachineException {
        SecAppManager vmPayload = runningPayload();
        if (!vmPayload.listens(port)) {
            throw exception("Connection refused on vsock port " + port);
        }
        ParcelFileDescriptor[] host = new ParcelFileDescriptor[1];
        try {
            SocketChannel vmEnd = ShadowVsockDescriptor.connect(host);
            vmPayload.accept(vmEnd);
        } catch (IOException e) {
            throw exception(e.toString());
        }
        return host[0];
    }

    @Implementation
    protected IBinder connectToVsockServer(long port) throws VirtualMachineException {
        IBinder server = runningPayload().server(port);
        if (server == null) {
            throw exception("Failed to connect to vsock server");
        }
        return server;
    }

    @Implementation
    protected InputStream getLogOutput() throws VirtualMachineException {
        return output(log);
    }

    @Implementation
    protected InputStream getConsoleOutput() throws VirtualMachineException {
        return output(console);
    }

    @Implementation
    @Override
    public String toString() {
        return "VirtualMachine(" + name + ", status " + status + ")";
    }

    private synchronized SecAppManager runningPayload() throws VirtualMachineException {
        if (status != VirtualMachine.STATUS_RUNNING) {
            throw exception("VM is not running");
        }
        return payload;
    }

    private InputStream output(Pipe pipe) throws VirtualMachineException {
        if (!config.isVmOutputCaptured() || pipe == null) {
            throw exception("Capturing vm outputs is turned off");
        }
        return Channels.newInputStream(pipe.source());
    }

    private static PrintStream writer(Pipe pipe) {
        return new PrintStream(pipe != null ? Channels.newOutputStream(pipe.sink())
                : java.io.OutputStream.nullOutputStream(), true);
    }

    /** Hands an event to the app's callback; boot events wait for the app to set it. */
    private synchronized void deliver(Consumer<VirtualMachineCallback> event, boolean await) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (await && callback == null && System.currentTimeMillis() < end) {
                wait(100);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (await && status != VirtualMachine.STATUS_RUNNING) {
            return;
        }
        VirtualMachineCallback target = callback;
        if (target != null) {
            executor.execute(() -> event.accept(target));
        }
    }
}
