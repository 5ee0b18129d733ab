/*
 * Checks the VM coming up and being joined to the sandbox's control, and the VM stopping. Each
 * test starts the device, sets an event listener to start the VM, and reads events as strings from
 * the listener's queue. A bind asked before the join is queued and replayed once the VM joins. A
 * stop from root tells listeners and drops the transport, while a stop for a changed payload also
 * deletes the VM and its data directory.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineCallback;

import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.vsock.ApplicationType;

import app.sandbox.BigDataTest;
import host.ShadowVirtualMachine;
import sandbox.SandboxStorage;
import transport.Transport;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2 and 3: the VM coming up and joining the app, and the VM stopping. */
@RunWith(RobolectricTestRunner.class)
public class VmReadyStopTest {
    /**
     * JUnit makes a new instance for each test, so queued events never carry over.
     */
    private final Device.Listener listener = new Device.Listener();

    /**
     * Runs both before and after each test, so no VM or transport state leaks between tests.
     */
    @Before
    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void readyVmIsJoinedAndLaterListenersAreToldAtOnce() throws Exception {
        // A battery level of 80 is well above the 19 that VmStartTest sees refused.
        Sandbox sandbox = Device.start(80);
        sandbox.setEventListener(listener);
        assertEquals("4097", listener.next());
        // The joined VM's payload host is this sandbox's control, which shows the join reached the
        // right object.
        assertEquals(sandbox.mPackageManager.avfControl, Device.awaitJoined().payload().host());
        Transport transport = Transport.getInstance();
        // After the join the transport is in state 1 with the APPFILE stream open.
        assertEquals(1, transport.connectionState.get());
        assertNotNull(transport.streams.get(ApplicationType.APPFILE));

        Device.install("com.example.other", 10051);
        ShadowBinder.setCallingUid(10051);
        Device.Listener later = new Device.Listener();
        sandbox.setEventListener(later);
        // poll does not wait, so the event must already be queued when setEventListener returns: a
        // VM that is already up is reported at once.
        assertEquals("4097", later.events.poll());
    }

    @Test
    public void bindAskedBeforeTheVmIsJoinedIsReplayedOnJoin() throws Exception {
        Sandbox sandbox = Device.start(80);
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        SandboxBinderCallback bind = new SandboxBinderCallback();
        bind.sandbox = sandbox;
        bind.paPermissionStore = new CallerInfo();
        bind.paDeprecatedStore = new CalleeInfo();
        // Only onError records anything, since the test waits for the replayed bind's error.
        bind.paStore = new IConnectCallback.Stub() {
            @Override
            public void onSuccess(CalleeInfo callee, IBinder binder) {
            }

            @Override
            public void onError(CalleeInfo callee, int code, String message) {
                errors.add(message);
            }

            @Override
            public void onDeath(CalleeInfo callee) {
            }
        };
        ((CalleeInfo) bind.paDeprecatedStore).name = Device.APP;
        ((CalleeInfo) bind.paDeprecatedStore).PA = "echo";
        ((CalleeInfo) bind.paDeprecatedStore).description = "p.IEcho";
        AvfSandboxControl control = sandbox.mPackageManager.avfControl;
        // Before the join the bind returns 0 and reports no error: it is kept for later rather
        // than failed.
        assertEquals(0, control.bindSecAppRemoteIBinder((CallerInfo) bind.paPermissionStore,
                (CalleeInfo) bind.paDeprecatedStore, "/none.zip", bind));
        assertTrue(errors.isEmpty());
        // Setting the listener starts the VM, and its join replays the queued bind.
        sandbox.setEventListener(listener);
        // The in-VM manager answers the replayed bind: the PA is not installed there (65543).
        assertEquals("bindSecAppRemoteIBinder() ret: 65543", errors.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void stopVmFromRootTellsListenersAndResets() throws Exception {
        Sandbox sandbox = Device.start(80);
        sandbox.setEventListener(listener);
        assertEquals("4097", listener.next());
        Device.awaitJoined();
        // The empty package name with stopVM is the root call of the provider.
        Device.call("", "stopVM");
        assertEquals("4098", listener.next());
        // the stop is recorded as a VM status event and counted
        assertTrue(BigDataTest.stored().stream().anyMatch(e -> "DailyStartData/VMStatus".equals(
                e.mLogTag + "/" + e.mEventId) && "onStopped() code : 1".equals(e.mCustomData.get("message"))));
        assertTrue(ShadowLog.getLogsForTag("Counter").stream()
                .anyMatch(l -> l.msg.startsWith("1003a001 = ")));
        // Waits until the transport has disconnected and cleared its streams, which happens off
        // the test thread.
        Device.await(() -> Transport.getInstance().connectionState.get() == 0
                && Transport.getInstance().streams.isEmpty());
        // Once the VM has stopped, the uninstall returns 65539.
        assertEquals(65539, sandbox.mPackageManager.avfControl.uninstallSecApp(Device.APP, "echo", 1));
        // Here the VM object is kept in the stopped state, unlike after a payload change.
        assertEquals(VirtualMachine.STATUS_STOPPED, Device.vm().getStatus());
    }

    @Test
    public void stopForAChangedPayloadDeletesTheVmAndItsData() throws Exception {
        Sandbox sandbox = Device.start(80);
        sandbox.setEventListener(listener);
        assertEquals("4097", listener.next());
        // The sandbox database's parsed data holds the path of the VM's data, which exists while
        // the VM runs.
        File data = new File((String) ((PaZipParser) SandboxStorage.getDatabase(
                RuntimeEnvironment.getApplication()).sandbox).parsedData);
        assertTrue(data.exists());
        ShadowVirtualMachine vm = Device.awaitJoined();
        // The payload-changed error and stop reason together lead to the VM and its data being
        // deleted.
        vm.reportError(VirtualMachineCallback.ERROR_PAYLOAD_CHANGED, "payload changed");
        vm.stop(VirtualMachineCallback.STOP_REASON_MICRODROID_PAYLOAD_HAS_CHANGED);
        assertEquals("4098", listener.next());
        Device.await(() -> !data.exists());
        Device.await(() -> Transport.getInstance().connectionState.get() == 0);
        assertNull(Device.vm());
    }
}
