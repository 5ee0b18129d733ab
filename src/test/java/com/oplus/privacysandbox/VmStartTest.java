/*
 * Checks starting the VM, by a client's setEventListener or by root through the provider, and each
 * check that can refuse a start. The refusals covered are low battery, the debuggable property and
 * an exhausted start count within its period, each reported as the start event with a quoted
 * reason. A refused or allowed start is read back from the listener and from the vm_start_prefs
 * counters.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.system.virtualmachine.VirtualMachine;

import app.sandbox.BigDataTest;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Starting the VM, and the checks that can refuse a start. */
@RunWith(RobolectricTestRunner.class)
public class VmStartTest {
    private final Device.Listener listener = new Device.Listener();

    @Before
    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void setEventListenerStartsTheVm() throws Exception {
        Device.start(80).setEventListener(listener);
        assertEquals("4097", listener.next());
        assertEquals(VirtualMachine.STATUS_RUNNING, Device.vm().getStatus());
        assertEquals("liboplusPssPrivilege.so", Device.vm().getConfig().getPayloadBinaryName());
        // A fresh start counts itself in cold_start_count.
        assertEquals(1, prefs().getLong("cold_start_count", 0));
    }

    @Test
    public void providerStartsTheVmForRoot() throws Exception {
        // Root starts the VM through the provider without any listener set.
        Device.start(80);
        Device.call("", "startVM");
        Device.awaitJoined();
        assertEquals(VirtualMachine.STATUS_RUNNING, Device.vm().getStatus());
    }

    @Test
    public void startIsRefusedOnLowBatteryOrAnInsecureDevice() throws Exception {
        Sandbox sandbox = Device.start(19);
        sandbox.setEventListener(listener);
        // A battery of 19 is refused; the reason string is as the sandbox sends it.
        assertEquals("4097 \"LOW_BATTEERY\"", listener.next());
        // 20 passes the battery check, so the next refusal comes from ro.debuggable.
        Device.start(20);
        ShadowSystemProperties.override("ro.debuggable", "1");
        sandbox.setEventListener(listener);
        assertEquals("4097 \"NOT_SECURE\"", listener.next());
        // Neither refusal created a VM.
        assertNull(Device.vm());
        // The insecure refusal is recorded as a VM status event for the next upload.
        assertTrue(BigDataTest.stored().stream().anyMatch(e -> "DailyStartData".equals(e.mLogTag)
                && e.mCustomData.get("message").contains("checkSecurityProperties: false")));
    }

    @Test
    public void startLimitHoldsWithinItsPeriod() throws Exception {
        long today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Limit 1 per 2-day period, with one start made yesterday: one day has gone by, so the
        // start is refused.
        prefs().edit().putLong("start_count_limit", 1).putLong("start_count_limit_period", 2)
                .putLong("cold_start_count", 1).putLong("cold_start_time", today - 1).commit();
        Sandbox sandbox = Device.start(80);
        sandbox.setEventListener(listener);
        assertEquals("4097 \"VM_START_TIMES_EXHAUSTED\"", listener.next());
        // The VM object exists but stays stopped after the refusal.
        assertEquals(VirtualMachine.STATUS_STOPPED, Device.vm().getStatus());

        // With the start two days back the period is over, so the start goes ahead and the count
        // starts again at 1.
        prefs().edit().putLong("cold_start_time", today - 2).commit();
        sandbox.setEventListener(listener);
        assertEquals("4097", listener.next());
        assertEquals(1, prefs().getLong("cold_start_count", 0));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vm_start_prefs", 0);
    }
}
