package com.oplus.privacysandbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineManager;

import com.oplus.privacysandbox.rus.associate.AssociateUtils;

import app.logging.ErrorLogger;
import app.privacy.internal.PaInstallManager;
import app.sandbox.PackageSignatureUtils;
import app.vm.VmManager;
import host.ShadowVirtualMachine;
import host.StartSandbox;
import rus.RusConfigRegistry;
import sandbox.SandboxStorage;
import transport.Transport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Test helper: a device with a hypervisor (the stand-in VM), secure and charged; the apps that
 * call the sandbox; and a fresh process for each test (the app's singletons of an earlier test
 * are dropped, its VM stopped).
 */
final class Device {
    static final String APP = "com.example.client";
    static final int UID = 10050;

    /**
     * A new process of the app: stops the VM of an earlier test and drops the app's process-wide
     * singletons, the remote config it read and the callers it granted.
     */
    static void reset() throws Exception {
        if (ShadowVirtualMachine.running() != null) {
            awaitJoined().stop(1);
            await(() -> Transport.getInstance().connectionState.get() == 0);
        }
        Field sandbox = Sandbox.class.getDeclaredField("sSandbox");
        sandbox.setAccessible(true);
        sandbox.set(null, null);
        VmManager.instance = null;
        Transport.instance = null;
        PaInstallManager.instance = null;
        SandboxStorage.database = null;
        ErrorLogger.trackerInstance = null;
        RusConfigRegistry.initialized = false;
        RusConfigRegistry.configJson = null;
        RusConfigRegistry.listeners.clear();
        PackageSignatureUtils.initialized = false;
        PackageSignatureUtils.grantedList = new ArrayList();
        PackageSignatureUtils.grantVersion = 0;
        AssociateUtils.instance = null;
    }

    /** Sets the device up and returns the Sandbox binder that the provider hands to root. */
    static Sandbox start(int batteryPercent) throws Exception {
        StartSandbox.setUpDevice(RuntimeEnvironment.getApplication(), batteryPercent);
        install(APP, UID);
        Bundle result = call("getSdk", null);
        ShadowBinder.setCallingUid(UID);
        return (Sandbox) ISandbox.Stub.asInterface(result.getBinder("sdk"));
    }

    /** The provider's call from root. */
    static Bundle call(String method, String arg) {
        ShadowBinder.setCallingUid(Process.ROOT_UID);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call("com.oplus.privacysandbox", method, arg, null);
    }

    static void install(String packageName, int uid) throws Exception {
        install(packageName, uid, packageName.getBytes());
    }

    /** Installs an app signed with the certificate; returns its SHA-256 fingerprint (hex). */
    static String install(String packageName, int uid, byte[] cert) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(uid, packageName);
        return PaArchive.hex(PaArchive.sha256(cert));
    }

    /** The VM as the app's own VirtualMachineManager sees it, or null. */
    static VirtualMachine vm() throws Exception {
        return RuntimeEnvironment.getApplication().getSystemService(VirtualMachineManager.class)
                .get("OplusSandbox");
    }

    /** Waits until the VM's payload has the host's callback, i.e. the VM is ready and joined. */
    static ShadowVirtualMachine awaitJoined() {
        await(() -> ShadowVirtualMachine.running() != null
                && ShadowVirtualMachine.running().payload().host() != null);
        return ShadowVirtualMachine.running();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An app's event listener; a test makes its process die with death.binderDied(). */
    static final class Listener extends IEventListener.Stub {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        IBinder.DeathRecipient death;

        @Override
        public void onEvent(int event, String message) {
            events.add(message == null ? "" + event : event + " " + message);
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            death = recipient;
        }

        String next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }
}
