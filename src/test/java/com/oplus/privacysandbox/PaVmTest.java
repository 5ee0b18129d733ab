/*
 * Tests, under Robolectric, how PA archives installed through the PaJobsTest fixture reach the
 * simulated VM's secure-app manager, leave it on uninstall, and how connectPA binds, reuses and
 * releases bindings there. A test starts the VM by registering an event listener (startVm),
 * installs a PA and waits until both the VM and the stored entity report it installed (awaitInVm).
 * It then drives connect or disconnect and checks the client's callback queue, the VM's bound list
 * and the recorded big-data events. The shared handler from HandlerProvider is blocked with hold()
 * to order installs against transport state and against the connect timeout.
 */
package com.oplus.privacysandbox;

import static com.oplus.privacysandbox.PaJobsTest.A;
import static com.oplus.privacysandbox.PaJobsTest.B;
import static com.oplus.privacysandbox.PaJobsTest.UID_A;
import static com.oplus.privacysandbox.PaJobsTest.UID_B;
import static com.oplus.privacysandbox.PaJobsTest.rules;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;

import app.sandbox.BigDataTest;
import handler.HandlerProvider;
import host.SecAppManager;
import pa.storage.query.PaEntityDao;
import sandbox.SandboxStorage;
import transport.Transport;

import java.lang.reflect.Constructor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The VM half of the PA jobs: install and uninstall in the VM, connect, disconnect, the VM's checks. */
@RunWith(RobolectricTestRunner.class)
public class PaVmTest {
    /**
     * Interface name passed to every connectPA and written into the permission rules; the echo PA
     * is reached under it.
     */
    static final String IFACE = "p.IEcho";
    /**
     * Shared fixture supplying sdk(uid), install, installApp, setRules and the signer
     * fingerprints; setUp runs its own setUp before starting the Device.
     */
    final PaJobsTest jobs = new PaJobsTest();

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
        Device.start(80);
    }

    @After
    public void tearDown() throws Exception {
        Device.reset();
    }

    /** A client app's connect callback; a test makes its process die with death.binderDied(). */
    static final class Client extends IConnectCallback.Stub {
        /**
         * Every callback result lands here in arrival order: the binder on success, "code message"
         * on error, "death" on death.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * Kept by the overridden linkToDeath instead of being linked; a test calls binderDied() on
         * it to act as the client's process dying.
         */
        IBinder.DeathRecipient death;

        @Override
        public void onSuccess(CalleeInfo callee, IBinder binder) {
            events.add(binder);
        }

        @Override
        public void onError(CalleeInfo callee, int code, String message) {
            events.add(code + " " + message);
        }

        @Override
        public void onDeath(CalleeInfo callee) {
            events.add("death");
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            death = recipient;
        }

        Object next() throws InterruptedException {
            // Waits at most 10 seconds and returns null when nothing arrived, so a missing
            // callback fails an assertion instead of hanging the test.
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The callback as a call from the client's process brings it: a new proxy of its binder. */
    static IConnectCallback proxy(Client client) throws Exception {
        // The generated Stub.Proxy is not public, so it is built by reflection around the Client
        // binder; the service then receives a different object for the same binder, as it would
        // for a cross-process call.
        Constructor<?> proxy = Class.forName(IConnectCallback.class.getName() + "$Stub$Proxy")
                .getDeclaredConstructor(IBinder.class);
        proxy.setAccessible(true);
        return (IConnectCallback) proxy.newInstance(client);
    }

    /** The app registers its listener, which starts the VM; returns the VM's secure-app manager. */
    SecAppManager startVm(int uid) throws Exception {
        Device.Listener listener = new Device.Listener();
        jobs.sdk(uid).setEventListener(listener);
        // The first event the listener gets must be "4097" before the test waits for the VM.
        assertEquals("4097", listener.next());
        // Blocks until the device reports a joined VM and returns its payload, the manager the
        // tests inspect.
        return Device.awaitJoined().payload();
    }

    /** A PA that carries the echo classes. */
    static PaArchive echo(String paId, String rules) throws Exception {
        PaArchive pa = PaJobsTest.pa(paId, "pay", 1);
        // the echo PA's classes, from src/test/resources/echo
        pa.extra.putAll(PaArchive.compile(Paths.get(PaVmTest.class.getResource("/echo").toURI()).toString()));
        // Null rules are used for PAs that only their owner connects to in these tests.
        pa.permissionJson = rules;
        return pa;
    }

    static PaEntityDao store() {
        // Cast to the query DAO so tests can look entities up; note the argument order is app,
        // uid, PA id.
        return (PaEntityDao) SandboxStorage.getDatabase(RuntimeEnvironment.getApplication()).paStore;
    }

    static void awaitInVm(SecAppManager vm, String app, int uid, String paId) {
        // Both waits are needed: the VM listing the PA and the stored entity's mAvfInstalled flag
        // become true separately, and tests read either afterwards.
        Device.await(() -> vm.installed(app, paId, uid));
        Device.await(() -> store().findByPaIdAppUid(app, uid, paId).mAvfInstalled);
    }

    Client connect(int uid, String app, String paId) throws Exception {
        Client client = new Client();
        // True only means the request was accepted; success or failure arrives later as a client
        // event, so even the refused connects below pass this check.
        assertTrue(jobs.sdk(uid).connectPA(app, paId, IFACE, client));
        return client;
    }

    static String echo(Object binder, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeString(text);
        ((IBinder) binder).transact(1, data, reply, 0);
        return reply.readString();
    }

    /** The connect failures recorded as big-data events. */
    static List<String> connectFailures() {
        // Keeps stored events of type "connectPA", cuts each message down to what follows "error
        // code: ", and sorts so the order the failures happened in does not matter.
        return BigDataTest.stored().stream().map(e -> e.mCustomData).filter(m -> "connectPA".equals(m.get("type")))
                .map(m -> m.get("message").replaceAll(".*error code: ", "")).sorted().collect(Collectors.toList());
    }

    @Test
    public void installedPaIsSentToTheVmAndMarked() throws Exception {
        SecAppManager vm = startVm(UID_A);
        jobs.install(UID_A, PaJobsTest.pa("pa.one", "pay", 1));
        awaitInVm(vm, A, UID_A, "pa.one");
        // The copy inside the VM lives under apps/<app>/<paId>/<uid>.zip and must match the stored
        // zip byte for byte.
        File inVm = new File(Device.vm().getRootDir(), "apps/" + A + "/pa.one/" + UID_A + ".zip");
        assertArrayEquals(Files.readAllBytes(Paths.get(store().findByPaIdAppUid(A, UID_A, "pa.one").mZipFile)),
                Files.readAllBytes(inVm.toPath()));
        // an install that finds the transport down sends nothing, and the PA goes once it is up
        CountDownLatch busy = hold();
        jobs.install(UID_A, PaJobsTest.pa("pa.two", "pay", 1));
        Transport.getInstance().connectionState.set(0);
        busy.countDown();
        // A runnable posted after the release runs only once the queued install has run, so
        // awaiting it proves the install saw the transport down.
        CountDownLatch ran = new CountDownLatch(1);
        HandlerProvider.getHandler().post(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // Raising the state and notifying listeners is what sends the pending PA.
        Transport.getInstance().connectionState.set(1);
        Transport.getInstance().notifyListeners();
        awaitInVm(vm, A, UID_A, "pa.two");
        // asked before the VM's manager is connected, an install waits for the connection
        assertEquals(0, new AvfSandboxControl(RuntimeEnvironment.getApplication(), null).installFile(new AvfFile(), null));
    }

    @Test
    public void uninstalledPaLeavesTheVm() throws Exception {
        SecAppManager vm = startVm(UID_A);
        jobs.install(UID_A, PaJobsTest.pa("pa.one", "pay", 1));
        awaitInVm(vm, A, UID_A, "pa.one");
        assertTrue(jobs.sdk(UID_A).uninstallPA("pa.one"));
        Device.await(() -> !vm.installed(A, "pa.one", UID_A));
        PaEntityDao deprecated = (PaEntityDao) SandboxStorage.getDatabase(RuntimeEnvironment.getApplication()).paDeprecatedStore;
        // Waits for the deprecated table to empty before checking that the main store no longer
        // has the entity.
        Device.await(() -> deprecated.table.query(null, PADeprecatedEntity.class).isEmpty());
        assertNull(store().findByPaIdAppUid(A, UID_A, "pa.one"));
    }

    @Test
    public void connectPaBindsInTheVmAndCallsThePa() throws Exception {
        SecAppManager vm = startVm(UID_A);
        jobs.install(UID_A, echo("pa.echo", null));
        awaitInVm(vm, A, UID_A, "pa.echo");
        Client client = connect(UID_A, A, "pa.echo");
        Object binder = client.next();
        assertEquals("echo hi", echo(binder, "hi"));
        // Each live binding is listed as "app/paId".
        assertEquals(List.of(A + "/pa.echo"), vm.bound());
        // a second connect with the same callback gets the same binder, with no new bind
        assertTrue(jobs.sdk(UID_A).connectPA(A, "pa.echo", IFACE, proxy(client)));
        assertSame(binder, client.next());
        assertEquals(1, vm.bound().size());
    }

    @Test
    public void connectPaRefusesUnknownAndDeniedPas() throws Exception {
        // With no VM started and no such PA installed, connectPA refuses synchronously and no
        // callback is used.
        assertFalse(jobs.sdk(UID_A).connectPA(A, "pa.echo", IFACE, new Client()));
        SecAppManager vm = startVm(UID_A);
        // A is granted pb.echo on the VM's side only (flag 2), not on the host's (flag 1)
        jobs.install(UID_B, echo("pb.echo", rules("pb.echo", 1, IFACE, "microdroid", jobs.fingerA)));
        awaitInVm(vm, B, UID_B, "pb.echo");
        // pb.none was never installed.
        connect(UID_A, B, "pb.none");
        connect(UID_A, B, "pb.echo");
        // the owner's package under another uid does not see the PA
        jobs.installApp(B, 10112, "beta-signer");
        connect(10112, B, "pb.echo");
        assertEquals(List.of("65543", "65543", "65544"), connectFailures());
        assertTrue(vm.bound().isEmpty());
    }

    @Test
    public void vmAsksBackForTheCallersPermission() throws Exception {
        SecAppManager vm = startVm(UID_A);
        jobs.install(UID_B, echo("pb.echo", rules("pb.echo", 1, IFACE, "android", jobs.fingerA)));
        awaitInVm(vm, B, UID_B, "pb.echo");
        // the host lets A through (flag 1), the VM asks back for flag 2 and is refused
        connect(UID_A, B, "pb.echo");
        assertEquals(List.of("65544"), connectFailures());
        // Called directly on the VM's host interface with caller app, owner app, PA id and
        // interface.
        assertFalse(vm.host().checkAbilityPermission(A, B, "pb.echo", IFACE));
        assertTrue(jobs.setRules(UID_B, rules("pb.echo", 2, IFACE, "android|microdroid", jobs.fingerA)));
        // After the rules change A passes, while the owner itself and an unknown package still
        // fail, so only the listed caller is granted.
        assertTrue(vm.host().checkAbilityPermission(A, B, "pb.echo", IFACE));
        assertFalse(vm.host().checkAbilityPermission(B, B, "pb.echo", IFACE));
        assertFalse(vm.host().checkAbilityPermission("com.none", B, "pb.echo", IFACE));
        assertEquals("echo A", echo(connect(UID_A, B, "pb.echo").next(), "A"));
    }

    @Test
    public void connectWaitsForTheVmInstallAndGivesUpAfterTwoSeconds() throws Exception {
        SecAppManager vm = startVm(UID_A);
        // the install handler is busy, so the PA is stored but not yet in the VM when A connects
        CountDownLatch busy = hold();
        jobs.install(UID_A, echo("pa.echo", null));
        // Connects while the install is still queued; after release the same client gets a working
        // binder.
        Client waiting = connect(UID_A, A, "pa.echo");
        busy.countDown();
        assertEquals("echo hi", echo(waiting.next(), "hi"));
        // busy past the 2 s of the device's clock: the connect gives up
        busy = hold();
        jobs.install(UID_A, echo("pa.late", null));
        Client late = connect(UID_A, A, "pa.late");
        // Moving the device's clock by 2 s while the handler is still held is enough for the
        // connect to give up once it runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        busy.countDown();
        assertEquals("65539 Connect to the pa failed.", late.next());
        // The install itself still completes after the connect gave up, but only pa.echo is bound,
        // and the earlier client gets no further events.
        awaitInVm(vm, A, UID_A, "pa.late");
        assertEquals(List.of(A + "/pa.echo"), vm.bound());
        assertTrue(waiting.events.isEmpty());
    }

    /**
     * Blocks the shared handler until the latch is counted down, so anything posted after it
     * waits; the caller must count it down, as nothing in tearDown does.
     */
    static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        HandlerProvider.getHandler().post(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    @Test
    public void disconnectAndClientDeathUnbindInTheVm() throws Exception {
        SecAppManager vm = startVm(UID_A);
        jobs.install(UID_A, echo("pa.echo", null));
        awaitInVm(vm, A, UID_A, "pa.echo");
        Client client = connect(UID_A, A, "pa.echo");
        Object binder = client.next();
        // Disconnect with a new proxy of the same callback removes the binding, and the old binder
        // then throws DeadObjectException.
        jobs.sdk(UID_A).disconnectPA(proxy(client));
        assertTrue(vm.bound().isEmpty());
        assertThrows(DeadObjectException.class, () -> echo(binder, "hi"));
        // connected again: a new binding, which the client's death releases
        assertTrue(jobs.sdk(UID_A).connectPA(A, "pa.echo", IFACE, client));
        Object again = client.next();
        assertEquals("echo hi", echo(again, "hi"));
        // Acts as the client's process dying; the second binding is released just as a disconnect
        // would release it.
        client.death.binderDied();
        assertTrue(vm.bound().isEmpty());
        assertThrows(DeadObjectException.class, () -> echo(again, "hi"));
    }
}
