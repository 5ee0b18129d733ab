/*
 * Checks how the sandbox takes in the remote config: the first root call of the provider's getSdk
 * registers two updater listeners, reads the config row from the ROM-update provider, and applies
 * the live-time, battery and VM start limits. It also writes the raw JSON to a cache file and
 * records the sync time. Later update broadcasts apply a new row only when their list names this
 * config's filter, and the grant list changes only with a newer version. A process restarted
 * within the same sync block, or whose sync gets nothing, falls back to the cached config.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.oplus.privacysandbox.rus.associate.AssociateUtils;

import app.vm.VmManager;
import check.PaCheckFlags;
import host.RomUpdateProvider;
import rus.RusConfigRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RusConfigTest {
    /**
     * ACTION is the action the update broadcast carries; tests count the receivers registered for
     * it to see whether the sandbox subscribed.
     */
    static final String PKG = "com.example.app", ACTION = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    static final int UID = 10123;
    Application app;
    RomUpdateProvider provider;

    // A config as the ROM-update service serves it; the grant list is applied only for a version above the last.
    static String cfg(int startLimit, int liveTime, float battery, long version, String action) throws Exception {
        // The fingerprint is the SHA-256 hex of the same bytes setUp passes to Device.install for
        // PKG, so the grant entry matches the installed app.
        String finger = PaArchive.hex(PaArchive.sha256(new byte[]{1, 2}));
        // The "config" flag is true only for a positive version, e.g. version 0 gives
        // "config":false with a grant list of version 0.
        return "{\"config\":" + (version > 0) + ",\"vmStartCountLimit\":" + startLimit + ",\"vmStartCountLimitPeriod\":3,"
                + "\"vmLiveTimeLimit\":" + liveTime + ",\"batteryAveLimit\":" + battery + ",\"grantList\":{\"version\":"
                + version + ",\"list\":[{\"apkName\":\"" + PKG + "\",\"apkFinger\":\"" + finger + "\",\"action\":\"" + action
                + "\",\"associateAbility\":[{\"componentType\":\"ContentProvider\",\"authorities\":\"com.oplus.securepay"
                + ".SampleProvider\",\"method\":\"m\",\"arg\":\"a\",\"associateCountLimit\":3}]}]}}";
    }

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // The flag starts false so a test can see an applied config turn it on.
        PaCheckFlags.enabled.set(false);
        app = RuntimeEnvironment.getApplication();
        // Registered under its authority, this provider is where the sandbox's sync reads the rows
        // that put() inserts.
        provider = Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        Device.install(PKG, UID, new byte[]{1, 2});
    }

    /** The ROM-update service has fetched the config. */
    static void put(RomUpdateProvider provider, String json) {
        ContentValues row = new ContentValues();
        // The filter name is the one a broadcast's list has to contain for the row to be applied.
        row.put("filtername", "app_privacysandbox_config");
        row.put("version", 1);
        row.put("xml", json);
        provider.insert(RusConfigRegistry.PROVIDER_URI, row);
    }

    Bundle getSdk(int uid) {
        // The provider's call sees this uid; root starts the sandbox, while the app's uid asks for
        // its grant.
        ShadowBinder.setCallingUid(uid);
        return app.getContentResolver().call("com.oplus.privacysandbox", "getSdk", null, null);
    }

    boolean granted() {
        try {
            // Granted means the bundle carries a non-null "sdk" binder; a SecurityException for a
            // refused caller counts as not granted.
            return getSdk(UID).getBinder("sdk") != null;
        } catch (SecurityException e) {
            return false;
        }
    }

    // Sends the update broadcast as the system does and waits for the threads it started.
    void broadcast(String config) throws Exception {
        Intent intent = new Intent(ACTION);
        // Another filter name comes first, so the receiver has to look through the whole list and
        // not just its head.
        intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(List.of("other_config", config)));
        // Threads alive before the broadcast; after the main looper runs the receiver, each new
        // thread is joined for up to 5 seconds so the asserts see its work.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5000);
    }

    RusConfigUpdater updater(int mode) {
        // Mode 0 is the updater whose object is the LiveManager; null comes back before any
        // registration.
        for (Object o : RusConfigRegistry.listeners) if (((RusConfigUpdater) o).mode == mode) return (RusConfigUpdater) o;
        return null;
    }

    long liveTime() {
        return ((LiveManager) updater(0).myObj).liveTimeLimit;
    }

    SharedPreferences vmPrefs() {
        return app.getSharedPreferences("vm_start_prefs", 0);
    }

    @Test
    public void sandboxStartRegistersSyncsCachesAndTellsEachListener() throws Exception {
        String config = cfg(7, 60, 35f, 0, "");
        put(provider, config);
        // The root call starts the sandbox, and with it the registration and the first sync.
        getSdk(Process.ROOT_UID);
        assertEquals(2, RusConfigRegistry.listeners.size());
        assertEquals(60, liveTime());
        assertEquals(35f, VmManager.instance.minBatteryPercent, 0);
        assertEquals(7, vmPrefs().getLong("start_count_limit", 0));
        assertEquals(config, new String(Files.readAllBytes(new File(app.getCacheDir(), "rus_config").toPath())));
        assertTrue(app.getSharedPreferences("rus_config_prefs", 0).getLong("last_sync_time_point", 0) > 0);
        // Registered at run time only once; the manifest's receiver has no filter for the action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size());
        // Registering the same updater again leaves the count at two.
        RusConfigRegistry.register(app, updater(0));
        assertEquals(2, RusConfigRegistry.listeners.size());
    }

    @Test
    public void updateBroadcastAppliesTheNewConfigByMode() throws Exception {
        put(provider, cfg(7, 60, 35f, 0, ""));
        getSdk(Process.ROOT_UID);
        assertFalse(granted());
        String config = cfg(9, 90, 30f, 1, "");
        put(provider, config);
        // The count is set above the old limit of 7 before the new limit of 9 arrives.
        vmPrefs().edit().putLong("cold_start_count", 8).commit();
        // A broadcast for another filter leaves the first sync's values in place even though the
        // provider now holds a newer row.
        broadcast("another_config");
        assertEquals(60, liveTime());
        assertEquals(7, vmPrefs().getLong("start_count_limit", 0));
        assertFalse(granted());

        // This list names the config's filter and the grant version 1 is above the last one (0),
        // so the app is granted.
        broadcast("app_privacysandbox_config");
        assertTrue(granted());
        assertTrue(PaCheckFlags.enabled.get());
        assertEquals(90, liveTime());
        assertEquals(30f, VmManager.instance.minBatteryPercent, 0);
        assertEquals(9, vmPrefs().getLong("start_count_limit", 0));
        assertEquals(3, vmPrefs().getLong("start_count_limit_period", 0));
        // A count past the old limit is clamped to it when the limit is raised.
        assertEquals(7, vmPrefs().getLong("cold_start_count", 0));
        assertEquals(config, new String(Files.readAllBytes(new File(app.getCacheDir(), "rus_config").toPath())));
        // The one associateAbility entry of the config lands in the map under PKG.
        assertEquals(1, ((List) AssociateUtils.instance.abilityMap.get(PKG)).size());
        assertTrue(AssociateUtils.instance.sampleAppNames.contains(PKG));
    }

    @Test
    public void restartInTheSameBlockReadsTheCache() throws Exception {
        put(provider, cfg(7, 60, 35f, 0, ""));
        getSdk(Process.ROOT_UID);
        // A newer row is put before the restart, but the new process keeps 60 and 35, so it read
        // the cache and not the provider.
        put(provider, cfg(9, 90, 30f, 0, ""));
        int receivers = shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size();
        Device.reset(); // a new process
        getSdk(Process.ROOT_UID);
        assertEquals(60, liveTime());
        assertEquals(35f, VmManager.instance.minBatteryPercent, 0);
        // which still registers for the update broadcast
        assertEquals(receivers + 1, shadowOf(app).getReceiversForIntent(new Intent(ACTION)).size());
    }

    @Test
    public void aSyncThatGetsNothingKeepsTheCachedConfig() throws Exception {
        put(provider, cfg(7, 60, 35f, 0, ""));
        getSdk(Process.ROOT_UID);
        Device.reset(); // a new process, in a later block, with the ROM-update provider gone
        // Zeroing the sync time makes a sync due, and unregistering the provider leaves that sync
        // with nothing to read.
        app.getSharedPreferences("rus_config_prefs", 0).edit().putLong("last_sync_time_point", 0).commit();
        ShadowContentResolver.registerProviderInternal(RomUpdateProvider.AUTHORITY, null);
        getSdk(Process.ROOT_UID);
        assertEquals(60, liveTime());
        assertTrue(new File(app.getCacheDir(), "rus_config").exists());
    }

    @Test
    public void syncIsDueOnANewDayOrANewEightHourBlock() {
        // Last sync at 9:10: 15:59 the same day is not due, 16:00 is, 7:59 earlier that day is,
        // and 9:10 the next day is, so blocks here begin at 8:00 and 16:00.
        Calendar last = Calendar.getInstance();
        last.set(2024, Calendar.MAY, 10, 9, 10);
        app.getSharedPreferences("rus_config_prefs", 0).edit().putLong("last_sync_time_point", last.getTimeInMillis()).commit();
        Calendar now = (Calendar) last.clone();
        now.set(Calendar.HOUR_OF_DAY, 15);
        now.set(Calendar.MINUTE, 59);
        assertFalse(RusConfigRegistry.needsSync(app, now));
        now.set(Calendar.HOUR_OF_DAY, 16);
        assertTrue(RusConfigRegistry.needsSync(app, now));
        now.set(Calendar.HOUR_OF_DAY, 7);
        assertTrue(RusConfigRegistry.needsSync(app, now));
        now.set(2024, Calendar.MAY, 11, 9, 10);
        assertTrue(RusConfigRegistry.needsSync(app, now));
    }

    @Test
    public void grantListChangesOnlyWithANewerVersion() throws Exception {
        put(provider, cfg(7, 60, 35f, 2, ""));
        // No root call comes first, so the app's own getSdk call already read the version 2 grant.
        assertTrue(granted());
        put(provider, cfg(7, 60, 35f, 2, "delete"));
        // Same version 2 with "delete": the grant list is not applied and the app stays granted.
        broadcast("app_privacysandbox_config");
        assertTrue(granted());
        put(provider, cfg(7, 60, 35f, 3, "delete"));
        // Version 3 is above 2, so the "delete" entry is applied and the grant is gone.
        broadcast("app_privacysandbox_config");
        assertFalse(granted());
    }
}
