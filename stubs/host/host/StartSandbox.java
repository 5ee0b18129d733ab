/*
 * Starts the app in its host for a try, with the stand-in ROM-update provider registered:
 * Robolectric creates the application and the PrivacySandboxProvider that the manifest declares
 * (running its onCreate), then this asks the provider for "getSdk" as the system would (root) and
 * uses the ISandbox binder that comes back. The device is set up as one with a hypervisor (the
 * stand-in VM), charged and secure, and root's "startVM" and "stopVM" start and stop the VM.
 * Then it starts the provider again, which uploads the events the run recorded to the atom
 * provider stand-in (AtomProvider).
 * Run it with: mvn -B -q test -Dtest=StartSandbox
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.oplus.privacysandbox.ISandbox;
import com.oplus.privacysandbox.PAInfoFilter;
import com.oplus.privacysandbox.PrivacySandboxProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class StartSandbox {
    /** A device with a hypervisor (the stand-in VM), secure, and charged to the given percent. */
    public static void setUpDevice(Application app, int batteryPercent) {
        shadowOf(app.getPackageManager())
                .setSystemFeature("android.software.virtualization_framework", true);
        ShadowSystemProperties.override("ro.boot.hypervisor.vm.supported", "true");
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "locked");
        ShadowSystemProperties.override("ro.adb.secure", "1");
        ShadowSystemProperties.override("ro.debuggable", "0");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", batteryPercent).putExtra("scale", 100));
    }

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        setUpDevice(app, 80);
        ContentResolver resolver = app.getContentResolver();
        ShadowBinder.setCallingUid(Process.ROOT_UID);
        Bundle result = resolver.call("com.oplus.privacysandbox", "getSdk", null, null);
        System.out.println("call(\"getSdk\") returned " + result);
        ISandbox sandbox = ISandbox.Stub.asInterface(result.getBinder("sdk"));
        System.out.println("sdk binder: " + sandbox);
        System.out.println("queryPaInfo(all): " + sandbox.queryPaInfo(new PAInfoFilter()));

        resolver.call("com.oplus.privacysandbox", "", "startVM", null);
        for (int i = 0; i < 100 && (ShadowVirtualMachine.running() == null
                || ShadowVirtualMachine.running().payload().host() == null); i++) {
            Thread.sleep(50);
        }
        ShadowVirtualMachine vm = ShadowVirtualMachine.running();
        System.out.println("call(\"startVM\"): running " + vm + ", in-VM manager connected to "
                + (vm == null ? null : vm.payload().host()));
        resolver.call("com.oplus.privacysandbox", "", "stopVM", null);
        System.out.println("call(\"stopVM\"): running " + ShadowVirtualMachine.running());

        AtomProvider atom = Robolectric.setupContentProvider(AtomProvider.class, "com.oplus.atom.db_sys");
        Robolectric.buildContentProvider(PrivacySandboxProvider.class).create();
        for (int i = 0; i < 100 && atom.rows.isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("uploaded at the next start: " + atom.rows);
    }
}
