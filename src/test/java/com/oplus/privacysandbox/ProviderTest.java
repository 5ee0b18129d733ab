package com.oplus.privacysandbox;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    @Test
    public void getSdkHandsOutTheSandboxBinder() {
        ShadowBinder.setCallingUid(Process.ROOT_UID);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle result = resolver.call("com.oplus.privacysandbox", "getSdk", null, null);
        IBinder sdk = result.getBinder("sdk");
        assertTrue(ISandbox.Stub.asInterface(sdk) instanceof Sandbox);
    }
}
