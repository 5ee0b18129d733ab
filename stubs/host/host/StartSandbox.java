/*
 * Starts the app in its host for a try: Robolectric creates the application and the
 * PrivacySandboxProvider that the manifest declares (running its onCreate), then this asks the
 * provider for "getSdk" as the system would (root) and uses the ISandbox binder that comes back.
 * Then it starts the provider again, which uploads the events the run recorded to the atom
 * provider stand-in (AtomProvider).
 * Run it with: mvn -B -q test -Dtest=StartSandbox
 */
package host;

import android.content.ContentResolver;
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

@RunWith(RobolectricTestRunner.class)
public class StartSandbox {
    @Test
    public void start() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ShadowBinder.setCallingUid(Process.ROOT_UID);
        Bundle result = resolver.call("com.oplus.privacysandbox", "getSdk", null, null);
        System.out.println("call(\"getSdk\") returned " + result);
        ISandbox sandbox = ISandbox.Stub.asInterface(result.getBinder("sdk"));
        System.out.println("sdk binder: " + sandbox);
        System.out.println("queryPaInfo(all): " + sandbox.queryPaInfo(new PAInfoFilter()));
        AtomProvider atom = Robolectric.setupContentProvider(AtomProvider.class, "com.oplus.atom.db_sys");
        Robolectric.buildContentProvider(PrivacySandboxProvider.class).create();
        for (int i = 0; i < 100 && atom.rows.isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("uploaded at the next start: " + atom.rows);
    }
}
