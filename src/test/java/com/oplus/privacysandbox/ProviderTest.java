/*
 * Tests the sandbox content provider as other apps reach it through ContentResolver.call with a
 * faked calling uid. It covers one-time setup on creation, the getSdk gate driven by a
 * remote-config grant list and the caller's certificate fingerprint, and naming of a caller that
 * shares its uid. It also covers what a granted call starts: MainActivity asking for notification
 * permission, or the foreground SandboxService with its notification and delayed stop. setUp
 * clears process-wide static state and installs two apps whose certificates are the single bytes 1
 * and 2. A grant comes either from applyRemoteConfig or from cacheGrant, which writes a cached
 * config and a current sync time.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.OplusWindowManager;

import app.logging.ErrorLogger;
import appcode.AppCodeResolver;
import com.google.gson.Gson;
import com.google.gson.internal.LogUtil;
import com.oplus.app.OplusWindowInfo;
import com.oplus.privacysandbox.rus.RusConfig;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import lifecycle.LifecycleTrackerHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import track.TrackContext;

/** The provider as the manifest declares it, called by other apps, and what it starts. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * GRANTED is installed with uid 10100 and certificate 1, REFUSED with uid 10101 and
     * certificate 2.
     */
    static final String GRANTED = "com.granted.app", REFUSED = "com.refused.app";
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    Application app;
    ShadowPackageManager pm;

    @Before
    public void setUp() throws Exception {
        // process-wide state a previous test left behind
        Device.reset();
        // Cleared so the "exactly one" counts below hold regardless of earlier tests.
        LifecycleTrackerHolder.tracker.registered = false;
        TrackContext.instances.clear();
        OplusWindowManager.visibleWindows.clear();
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        install(GRANTED, 10100, 1);
        install(REFUSED, 10101, 2);
    }

    static void install(String pkg, int uid, int cert) throws Exception {
        // The certificate is the one byte cert, so finger(cert) reproduces its fingerprint.
        Device.install(pkg, uid, new byte[] {(byte) cert});
    }

    static String finger(int cert) throws Exception {
        // Hex of the SHA-256 of the same single byte that install registers as the certificate.
        return PaArchive.hex(PaArchive.sha256(new byte[] {(byte) cert}));
    }

    static String grantJson(long version, String action, String pkg, int cert) throws Exception {
        // One grantList entry naming the package, its fingerprint and the action, under the given
        // version.
        return "{\"grantList\":{\"version\":" + version + ",\"list\":[{\"apkName\":\"" + pkg
                + "\",\"apkFinger\":\"" + finger(cert) + "\",\"action\":\"" + action + "\"}]}}";
    }

    /** The remote config as the registry finds it cached from an earlier fetch this period. */
    void cacheGrant(String pkg, int cert) throws Exception {
        Files.write(new File(app.getCacheDir(), "rus_config").toPath(), grantJson(1, "add", pkg, cert).getBytes());
        // The sync time is set to now, matching a fetch made earlier in this period.
        app.getSharedPreferences("rus_config_prefs", 0).edit()
                .putLong("last_sync_time_point", System.currentTimeMillis()).commit();
    }

    static void applyRemoteConfig(String json) {
        new RusConfigUpdater(1, RuntimeEnvironment.getApplication())
                .onConfigChanged(new Gson().fromJson(json, RusConfig.class));
    }

    static Bundle call(int uid, String method) {
        // The provider sees this uid as its caller; the authority is the sandbox's own package
        // name.
        ShadowBinder.setCallingUid(uid);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call("com.oplus.privacysandbox", method, null, null);
    }

    void denyNotifications() {
        // Clears the app's requested permissions, which the test uses to leave POST_NOTIFICATIONS
        // ungranted.
        pm.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
    }

    @Test
    public void onCreateSetsUpTrackingStorageAndChannelOnce() throws Exception {
        // A root call with an unhandled method serves only to create the provider.
        call(Process.ROOT_UID, "other");
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(c -> c == LifecycleTrackerHolder.tracker).count());
        String code = AppCodeResolver.appCodes.get(app);
        TrackContext context = TrackContext.instances.get(code);
        assertNotNull(context);
        assertEquals(1, TrackContext.instances.size());
        assertSame(ErrorLogger.trackerInstance, LogUtil.bigdataHolder);
        // Setup creates the big-data storage directory under the data dir.
        assertTrue(new File(app.getDataDir(), "csv/bigdataDB/1/bigdata").isDirectory());
        assertEquals("Privacy Sandbox",
                app.getSystemService(NotificationManager.class).getNotificationChannel("privacy_sandbox").getName());
        // a second start of the provider in this process sets up no more
        Robolectric.buildContentProvider(PrivacySandboxProvider.class).create();
        assertEquals(1, callbacks.stream().filter(c -> c == LifecycleTrackerHolder.tracker).count());
        assertSame(context, TrackContext.instances.get(code));
        assertEquals(1, TrackContext.instances.size());
    }

    @Test
    public void grantedCallerGetsTheSandboxOnlyOnceTheRemoteConfigGrantsIt() throws Exception {
        // Without any grant even the granted app is refused.
        assertThrows(SecurityException.class, () -> call(10100, "getSdk"));
        applyRemoteConfig(grantJson(1, "add", GRANTED, 1));
        // asInterface returns the local Sandbox object since provider and caller share this
        // process.
        assertTrue(ISandbox.Stub.asInterface(call(10100, "getSdk").getBinder("sdk")) instanceof Sandbox);
        assertNull(call(10100, "other"));
    }

    @Test
    public void gateRefusesOtherCertificateAndLetsRootThrough() throws Exception {
        cacheGrant(REFUSED, 1); // the granted name, but its certificate is another
        SecurityException e = assertThrows(SecurityException.class, () -> call(10101, "getSdk"));
        // The refusal message starts with the package and, in brackets, the fingerprint of its
        // actual certificate.
        assertTrue(e.getMessage().startsWith(REFUSED + "[" + finger(2) + "]"));
        // Root passes the gate with no grant for it.
        assertNotNull(call(Process.ROOT_UID, "getSdk").getBinder("sdk"));
    }

    @Test
    public void sharedUidCallerIsNamedByItsRunningProcess() throws Exception {
        install("com.shared.two", 10102, 2);
        install("com.shared.one", 10102, 1);
        // Both packages share uid 10102, so the uid alone does not name the caller.
        pm.setPackagesForUid(10102, "com.shared.one", "com.shared.two");
        cacheGrant("com.shared.one", 1);
        ActivityManager.RunningAppProcessInfo proc =
                new ActivityManager.RunningAppProcessInfo("one", 4242, new String[] {"com.shared.one"});
        proc.uid = 10102;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(proc));
        // The calling pid matches a process listing only com.shared.one, which is the granted
        // package.
        ShadowBinder.setCallingPid(4242);
        assertNotNull(call(10102, "getSdk"));
        proc.pkgList = new String[] {"com.shared.one", "com.shared.two"};
        // Once that process lists both packages, the same call is refused.
        assertThrows(SecurityException.class, () -> call(10102, "getSdk"));
    }

    @Test
    public void withoutNotificationPermissionCallOpensMainActivityThatAsksForIt() throws Exception {
        cacheGrant(GRANTED, 1);
        denyNotifications();
        // The caller must have a visible window for the call to start anything.
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(GRANTED));
        assertNotNull(call(10100, "getSdk"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from a non-activity context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertArrayEquals(new String[] {NOTIFY}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A granted result closes the activity.
        activity.onRequestPermissionsResult(0, new String[] {NOTIFY}, new int[] {0});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void visibleCallerStartsTheForegroundServiceOnce() throws Exception {
        cacheGrant(GRANTED, 1);
        // Only another app is visible, so the call starts no service.
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(REFUSED));
        call(10100, "getSdk");
        assertNull(shadowOf(app).getNextStartedService());
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(GRANTED));
        call(10100, "getSdk");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SandboxService.class.getName(), intent.getComponent().getClassName());
        CallerInfo caller = intent.getParcelableExtra("caller", CallerInfo.class);
        // The caller is passed as name, fingerprint and uid of the granted app.
        assertEquals(GRANTED + "|" + finger(1) + "|10100", caller.name + "|" + caller.finger + "|" + caller.uid);
        call(10100, "getSdk");
        // A third call while the service is already started starts neither service nor activity.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        ServiceController<SandboxService> controller = Robolectric.buildService(SandboxService.class, intent);
        SandboxService service = controller.create().startCommand(0, 1).get();
        // The service posts notification id 1 on the sandbox channel.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("privacy_sandbox", posted.getChannelId());
        assertEquals(app.getText(R.string.title), posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getText(R.string.content), posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.substname), posted.extras.getString("android.substName"));
        assertEquals(R.mipmap.ic_launcher, posted.getSmallIcon().getResId());
        ScheduledFuture first = service.stopFuture;
        // A further start cancels the pending stop and schedules a fresh one more than 4 s away.
        controller.startCommand(0, 2);
        assertTrue(first.isCancelled());
        assertTrue(service.stopFuture.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS) > 4000);
        // Waiting for the stop ends the foreground state and removes the notification.
        service.stopFuture.get();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        assertThrows(UnsupportedOperationException.class, () -> service.onBind(intent));
        // the service's scheduler thread ends with it
        controller.destroy();
        // Destroying the service must shut down its scheduler.
        assertTrue(service.executor.isShutdown());
    }
}
