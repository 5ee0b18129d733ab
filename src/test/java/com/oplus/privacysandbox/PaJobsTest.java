/*
 * Exercises the PA jobs of ISandbox end to end: each helper call first sets the Binder calling
 * uid, fetches a binder through the provider's getSdk and then acts as that app, so the uid in
 * force is whichever sdk call came last. setUp gives every test a fresh process state with two
 * installed, granted apps of different signers. install waits on a Result latch for the
 * asynchronous callback, and query, rows and the stores read the outcome back. Archives come from
 * PaArchive, signed for the app whose uid installs them unless a test builds them for another
 * caller.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.oplus.privacysandbox.rus.RusConfig;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.privacy.install.AvfNotInstalledFilter;
import app.privacy.install.ChannelListener;
import pa.storage.query.PaEntityDao;
import sandbox.SandboxStorage;
import transport.Transport;

/** The PA jobs of the ISandbox binder, called as two client apps through the provider's getSdk. */
@RunWith(RobolectricTestRunner.class)
public class PaJobsTest {
    /**
     * Two client apps; their different signer bytes give them different fingerprints.
     */
    static final String A = "com.test.alpha", B = "com.test.beta";
    static final int UID_A = 10101, UID_B = 10102;
    Application app;
    String fingerA, fingerB;
    /**
     * uid to "package:fingerprint", the caller identity that install(uid, PaArchive) signs the
     * archive for.
     */
    final Map<Integer, String> apps = new HashMap<>();

    /**
     * Collects one callback outcome; either method opens the latch, so the fields are read only
     * after await has returned true.
     */
    static class Result extends IInstallCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        PAInfo info;
        int code;
        String msg;

        @Override
        public void onSuccess(PAInfo paInfo) {
            info = paInfo;
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            code = errorCode;
            msg = errorMsg;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // process-wide singletons of an earlier test point at its application and data directory
        Device.reset();
        app = RuntimeEnvironment.getApplication();
        // Device.install returns the SHA-256 hex of the signer bytes, used both in the grant list
        // and in archive OUs.
        fingerA = installApp(A, UID_A, "alpha-signer");
        fingerB = installApp(B, UID_B, "beta-signer");
        // the gate refuses an app not yet granted; this first call also runs the gate's lazy init
        // (grantedList = LogUtil.builtInGrants(..)), which must come before the grants below or it wipes them
        assertThrows(SecurityException.class, () -> sdk(UID_A));
        // Gson reads this lenient, single-quoted JSON; version 1 of the grant list admits both
        // apps by name and fingerprint.
        new RusConfigUpdater(1, app).onConfigChanged(new Gson().fromJson("{grantList:{version:1,list:[{apkName:'" + A
                + "',apkFinger:'" + fingerA + "'},{apkName:'" + B + "',apkFinger:'" + fingerB + "'}]}}", RusConfig.class));
    }

    String installApp(String name, int uid, String signer) throws Exception {
        String finger = Device.install(name, uid, signer.getBytes(StandardCharsets.UTF_8));
        apps.put(uid, name + ":" + finger);
        return finger;
    }

    /**
     * ShadowBinder's calling uid applies to every later call, including calls on binders fetched
     * earlier; setUp shows the provider refuses an app not yet granted.
     */
    ISandbox sdk(int uid) {
        ShadowBinder.setCallingUid(uid);
        return ISandbox.Stub.asInterface(app.getContentResolver()
                .call("com.oplus.privacysandbox", "getSdk", null, null).getBinder("sdk"));
    }

    ParcelFileDescriptor fd(byte[] data) throws Exception {
        // Each payload goes to its own temp file in the cache dir and is opened read-only.
        File file = File.createTempFile("pfd", ".bin", app.getCacheDir());
        Files.write(file.toPath(), data);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    Result install(int uid, byte[] zip) throws Exception {
        Result result = new Result();
        // installPA returns at once; true only means the job was accepted, and the outcome arrives
        // through the callback within 30 s.
        assertTrue(sdk(uid).installPA(fd(zip), result));
        assertTrue(result.done.await(30, TimeUnit.SECONDS));
        return result;
    }

    Result install(int uid, PaArchive pa) throws Exception {
        // Neither a package name nor a hex fingerprint contains ':', so the split yields exactly
        // name and fingerprint.
        String[] caller = apps.get(uid).split(":");
        return install(uid, pa.build(caller[0], caller[1]));
    }

    static PaArchive pa(String paId, String category, long versionCode) {
        PaArchive pa = new PaArchive();
        pa.paId = paId;
        pa.category = category;
        pa.versionCode = versionCode;
        return pa;
    }

    /**
     * e.g. rules("pb.one", 1, "sign", "android", f) gives
     * {"paId":"pb.one","version":1,"abilities":[{"name":"sign","flags":"android","certs":["f"]}]}.
     */
    static String rules(String paId, long version, String ability, String flags, String... certs) {
        return "{\"paId\":\"" + paId + "\",\"version\":" + version + ",\"abilities\":[{\"name\":\"" + ability + "\",\"flags\":\""
                + flags + "\",\"certs\":" + new Gson().toJson(certs) + "}]}";
    }

    boolean setRules(int uid, String json) throws Exception {
        return sdk(uid).setPARules(fd(json.getBytes(StandardCharsets.UTF_8)));
    }

    List<String> query(int uid, String appId, String category) throws Exception {
        PAInfoFilter filter = new PAInfoFilter();
        filter.appId = appId;
        filter.category = category;
        List<PAInfo> infos = sdk(uid).queryPaInfo(filter);
        // Sorted "appId/PAId" strings make the check independent of store order; a null reply
        // stays null so tests can tell it from an empty list.
        return infos == null ? null : infos.stream().map(i -> i.appId + "/" + i.PAId).sorted().collect(Collectors.toList());
    }

    /**
     * Reads every row of the type straight from the DAO's table, without the binder's visibility
     * rules.
     */
    static <T> List<T> rows(Object dao, Class<T> type) {
        return ((PaEntityDao) dao).table.query(null, type);
    }

    @Test
    public void installPaCopiesChecksAndStoresTheArchive() throws Exception {
        PaArchive pa = pa("pa.one", "pay", 3);
        pa.permissionJson = rules("pa.one", 5, "sign", "android|microdroid", fingerB);
        byte[] zip = pa.build(A, fingerA);
        Result result = install(UID_A, zip);
        // The reply carries the caller's package as appId and the manifest's paId, category and
        // versionCode.
        assertEquals(A + "/pa.one/pay/3", result.info.appId + "/" + result.info.PAId + "/" + result.info.category + "/" + result.info.versionCode);
        SandboxBinderCallback store = SandboxStorage.getDatabase(app);
        PAEntity entity = rows(store.paStore, PAEntity.class).get(0);
        File copy = new File(entity.mZipFile);
        // The copy lives in a per-caller directory named package_uid under the data dir, under a
        // file name of the asserted digit pattern, and holds exactly the bytes sent.
        assertEquals(new File(app.getDataDir(), A + "_" + UID_A), copy.getParentFile());
        assertTrue(copy.getName().matches("\\d{8}_\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.zip"));
        assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
        assertEquals(UID_A, entity.mUid);
        // The permission version comes from permission.json's version (5), not from the PA's
        // versionCode (3).
        assertEquals(5, entity.mPermissionVersion);
        List<PAPermissionEntity> permissions = rows(store.paPermissionStore, PAPermissionEntity.class);
        // The flags android|microdroid give one permission row per side, both naming B's
        // fingerprint.
        assertEquals(2, permissions.size());
        for (PAPermissionEntity p : permissions) {
            assertEquals(List.of(fingerB), p.mCerts);
        }
        // element text that the parser hands on in pieces, around character references, is read whole
        PaArchive split = pa("pa.two", "pay", 1);
        split.manifest = false;
        // Character references split each text node; the expected pa.two, pay and 12 show that the
        // pieces are joined in order.
        split.extra.put("Manifest.xml", ("<manifest><application version=\"1\"><paId>pa.t&#119;o</paId><category>p&#97;y"
                + "</category><versionCode>1&#50;</versionCode></application></manifest>").getBytes(StandardCharsets.UTF_8));
        PAInfo info = install(UID_A, split).info;
        assertEquals(A + "/pa.two/pay/12", info.appId + "/" + info.PAId + "/" + info.category + "/" + info.versionCode);
    }

    @Test
    public void installPaRefusesBadInput() throws Exception {
        ISandbox sandbox = sdk(UID_A);
        // A null archive or a null callback is refused synchronously with false.
        assertFalse(sandbox.installPA(null, new Result()));
        assertFalse(sandbox.installPA(fd(new byte[1]), null));
        // Bytes that aren't a zip fail with the same code and message as the bad signatures in
        // signatureChecks.
        Result notZip = install(UID_A, "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals(65538, notZip.code);
        assertEquals("Invalid PA file.", notZip.msg);
        PaArchive noLib = pa("pa.one", "pay", 1);
        noLib.lib = false;
        // A missing lib and a missing Manifest.xml both report Not a PA file, though PaArchive
        // documents different zip types for them.
        assertEquals("Not a PA file", install(UID_A, noLib).msg);
        PaArchive noManifest = pa("pa.one", "pay", 1);
        noManifest.manifest = false;
        assertEquals("Not a PA file", install(UID_A, noManifest).msg);
        PaArchive badManifest = pa("pa.one", "pay", 1);
        badManifest.manifest = false;
        // A manifest that exists but lacks the expected structure is reported as lost, with the
        // same code as an invalid file.
        badManifest.extra.put("Manifest.xml", "<application>".getBytes(StandardCharsets.UTF_8));
        Result lost = install(UID_A, badManifest);
        assertEquals(65538, lost.code);
        assertEquals("Manifest file lost.", lost.msg);
        // a refused archive leaves neither a row nor its copy
        assertTrue(rows(SandboxStorage.getDatabase(app).paStore, PAEntity.class).isEmpty());
        assertFalse(new File(app.getDataDir(), A + "_" + UID_A).exists());
    }

    @Test
    public void signatureChecks() throws Exception {
        PaArchive debugRoot = pa("pa.debug", "pay", 1);
        debugRoot.root = "debug_root";
        // An IssuerCA from debug_root with signature code 0x0201, a different SignatureAlgorithm
        // from the default 0x0101, is accepted.
        debugRoot.algorithm = 0x0201;
        assertEquals("pa.debug", install(UID_A, debugRoot).info.PAId);
        PaArchive oldFormat = pa("pa.old", "pay", 1);
        oldFormat.format = 7;
        // Format 7's certificate block issued by old_root is still accepted.
        assertEquals("pa.old", install(UID_A, oldFormat).info.PAId);
        // signed for another caller, issued by a root that format 8 does not accept, tampered
        assertEquals("Invalid PA file.", install(UID_A, pa("pa.x", "pay", 1).build(B, fingerB)).msg);
        PaArchive wrongRoot = pa("pa.x", "pay", 1);
        wrongRoot.root = "old_root";
        assertEquals("Invalid PA file.", install(UID_A, wrongRoot).msg);
        byte[] zip = pa("pa.x", "pay", 1).build(A, fingerA);
        // Byte 40 lies in the first local header's file name (30 fixed header bytes, then
        // Manifest.xml), so the archive digest no longer matches the signature.
        zip[40] ^= 1;
        assertEquals("Invalid PA file.", install(UID_A, zip).msg);
        // Only debugRoot's and oldFormat's PAs were stored; each rejection left the store as it
        // was.
        assertEquals(2, rows(SandboxStorage.getDatabase(app).paStore, PAEntity.class).size());
    }

    @Test
    public void versionReplacement() throws Exception {
        SandboxBinderCallback store = SandboxStorage.getDatabase(app);
        install(UID_A, pa("pa.one", "pay", 2));
        PAEntity first = rows(store.paStore, PAEntity.class).get(0);
        Result older = install(UID_A, pa("pa.one", "pay", 1));
        // A lower versionCode than the installed one is refused; the higher one below replaces the
        // row instead of adding one.
        assertEquals(65540, older.code);
        assertEquals("Newer versions have already been installed", older.msg);
        assertEquals(3, install(UID_A, pa("pa.one", "pay", 3)).info.versionCode);
        List<PAEntity> now = rows(store.paStore, PAEntity.class);
        assertEquals(1, now.size());
        assertEquals(3, now.get(0).mVersionCode);
        // The upgrade keeps the first install time and deletes the older archive copy.
        assertEquals(first.mFirstInstallTime, now.get(0).mFirstInstallTime);
        assertFalse(new File(first.mZipFile).exists());
        assertTrue(new File(now.get(0).mZipFile).exists());
        // the same app id installing under a new uid drops the PAs of the old uid
        installApp(A, 10111, "alpha-signer");
        install(10111, pa("pa.two", "pay", 1));
        now = rows(store.paStore, PAEntity.class);
        assertEquals(1, now.size());
        assertEquals(10111, now.get(0).mUid);
    }

    @Test
    public void queryPaInfoFilters() throws Exception {
        install(UID_A, pa("pa.one", "pay", 1));
        install(UID_B, pa("pb.one", "id", 1));
        install(UID_B, pa("pb.two", "pay", 1));
        // Empty appId and category mean no filter; each caller sees only its own PAs here, since
        // no rules grant anything.
        assertEquals(List.of(B + "/pb.one", B + "/pb.two"), query(UID_B, "", ""));
        assertEquals(List.of(B + "/pb.two"), query(UID_B, "", "pay"));
        assertEquals(List.of(B + "/pb.one"), query(UID_B, B, "id"));
        assertEquals(List.of(B + "/pb.one", B + "/pb.two"), query(UID_B, B, ""));
        assertEquals(List.of(A + "/pa.one"), query(UID_A, "", ""));
        // Asking for another app's PAs without a grant gives an empty list; an unknown app id
        // gives null.
        assertEquals(List.of(), query(UID_A, B, ""));
        assertNull(query(UID_A, "com.none", ""));
    }

    @Test
    public void setPaRulesGrantsAnotherApp() throws Exception {
        install(UID_A, pa("pa.one", "pay", 1));
        install(UID_B, pa("pb.one", "pay", 1));
        // B's rule names A's fingerprint on the android side, so A's category query now includes
        // pb.one.
        assertTrue(setRules(UID_B, rules("pb.one", 1, "sign", "android", fingerA)));
        assertEquals(List.of(A + "/pa.one", B + "/pb.one"), query(UID_A, "", "pay"));
        PAPermissionEntity row = rows(SandboxStorage.getDatabase(app).paPermissionStore, PAPermissionEntity.class).get(0);
        assertEquals(B + "/pb.one/sign certs: [" + fingerA + "] on android ", row.toString());
        // Malformed JSON and rules for a PA the caller doesn't own (pa.one belongs to A) are
        // refused, and B still sees only its own PA.
        assertFalse(setRules(UID_B, "{paId:"));
        assertFalse(setRules(UID_B, rules("pa.one", 2, "sign", "android", fingerB)));
        assertEquals(List.of(B + "/pb.one"), query(UID_B, "", ""));
    }

    @Test
    public void visibilityByUidAndCertificate() throws Exception {
        install(UID_B, pa("pb.one", "pay", 1));
        install(UID_B, pa("pb.two", "pay", 1));
        // certificates compare lower-cased; a microdroid-only rule is not seen on the android side
        assertTrue(setRules(UID_B, rules("pb.one", 1, "sign", "android", fingerA.toUpperCase())));
        assertTrue(setRules(UID_B, rules("pb.two", 1, "sign", "microdroid", fingerA)));
        // Only the android-side rule, whose fingerprint matches regardless of case, makes pb.one
        // visible to A.
        assertEquals(List.of(B + "/pb.one"), query(UID_A, "", ""));
        // the owner's package under another uid sees nothing of the old uid
        installApp(B, 10112, "beta-signer");
        assertEquals(List.of(), query(10112, "", ""));
    }

    @Test
    public void permissionVersionOrdering() throws Exception {
        SandboxBinderCallback store = SandboxStorage.getDatabase(app);
        install(UID_B, pa("pb.one", "pay", 1));
        assertTrue(setRules(UID_B, rules("pb.one", 2, "sign", "android", fingerA)));
        // A rule set older than the stored version 2 is accepted by the call but changes neither
        // the stored certs nor the version.
        assertTrue(setRules(UID_B, rules("pb.one", 1, "sign", "android", "00")));
        assertEquals(List.of(fingerA), rows(store.paPermissionStore, PAPermissionEntity.class).get(0).mCerts);
        assertEquals(2, rows(store.paStore, PAEntity.class).get(0).mPermissionVersion);
        // Version 3 replaces the rows: two flags give two rows, both naming only "00", so A loses
        // sight of pb.one.
        assertTrue(setRules(UID_B, rules("pb.one", 3, "sign", "android|microdroid", "00")));
        List<PAPermissionEntity> permissions = rows(store.paPermissionStore, PAPermissionEntity.class);
        assertEquals(2, permissions.size());
        assertEquals(List.of("00"), permissions.get(0).mCerts);
        assertEquals(3, rows(store.paStore, PAEntity.class).get(0).mPermissionVersion);
        assertEquals(List.of(), query(UID_A, "", ""));
    }

    @Test
    public void uninstallPaRemovesTheCallersPa() throws Exception {
        SandboxBinderCallback store = SandboxStorage.getDatabase(app);
        PaArchive pa = pa("pa.one", "pay", 1);
        pa.permissionJson = rules("pa.one", 1, "sign", "android", fingerB);
        install(UID_A, pa);
        install(UID_A, pa("pa.two", "pay", 1));
        // The entity read back carries mZipFile, used below to check that the copy is deleted.
        PAEntity entity = ((PaEntityDao) store.paStore).findByPaIdAppUid(A, UID_A, "pa.one");
        // marked as installed in the VM, the way the VM half records it
        entity.mAvfInstalled = true;
        ((PaEntityDao) store.paStore).updateEntity(entity);
        // Another uid can't uninstall A's PA, and an unknown paId is refused.
        assertFalse(sdk(UID_B).uninstallPA("pa.one"));
        assertFalse(sdk(UID_A).uninstallPA("pa.none"));
        assertTrue(sdk(UID_A).uninstallPA("pa.one"));
        assertEquals(List.of(A + "/pa.two"), query(UID_A, "", ""));
        assertTrue(rows(store.paPermissionStore, PAPermissionEntity.class).isEmpty());
        assertFalse(new File(entity.mZipFile).exists());
        // Only pa.one, marked as installed in the VM, leaves a deprecated row; uninstalling pa.two
        // adds none, as the count of 1 below shows.
        assertEquals(List.of(A + "/pa.one_" + UID_A + " uninstall"),
                rows(store.paDeprecatedStore, PADeprecatedEntity.class).stream().map(Object::toString).collect(Collectors.toList()));
        assertTrue(sdk(UID_A).uninstallPA("pa.two"));
        assertEquals(1, rows(store.paDeprecatedStore, PADeprecatedEntity.class).size());
    }

    @Test
    public void storeRoundTripAndChangeNotices() throws Exception {
        PaEntityDao dao = (PaEntityDao) SandboxStorage.getDatabase(app).paStore;
        List<List<PAEntity>> notices = new ArrayList<>();
        // The assertions below show this subscription receives the freshly installed row and stays
        // silent once mAvfInstalled is set.
        dao.subscribe(notices::add, new AvfNotInstalledFilter(0), PAEntity.class);
        install(UID_A, pa("pa.one", "pay", 1));
        PAEntity stored = dao.findByPaIdAppUid(A, UID_A, "pa.one");
        // the install's change notice reaches a subscriber and the install queue of the VM half
        assertEquals(List.of(stored), notices.get(notices.size() - 1));
        assertEquals(List.of(stored), ((ChannelListener) Transport.getInstance().callbacks.get(0)).manager.pendingEntities);
        File dir = new File(app.getDataDir(), "csv/sandbox/1/pa");
        // Each row is a JSON file under csv/sandbox/1/pa, starting with the package name and PA
        // id.
        assertTrue(Files.readString(dir.listFiles()[0].toPath()).startsWith("{\"packageName\":\"" + A + "\",\"secAppName\":\"pa.one\""));
        // an update that leaves the subscriber's filter sends it nothing; the row reads back whole
        int count = notices.size();
        stored.mAvfInstalled = true;
        dao.updateEntity(stored);
        assertEquals(count, notices.size());
        assertEquals(List.of(stored), rows(dao, PAEntity.class));
        // a row that no longer parses is dropped by the next scan
        File broken = new File(dir, "7.csv");
        Files.writeString(broken.toPath(), "{broken");
        // The scan deletes the unparsable file and returns only the good row.
        assertEquals(1, rows(dao, PAEntity.class).size());
        assertFalse(broken.exists());
        // the scans of an update and a delete close each file they read
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            dao.updateEntity(stored);
            dao.table.delete(e -> false, PAEntity.class);
        }
        // /proc/self/fd lists the open descriptors on Linux; 50 rounds that each kept a file open
        // would add at least 50.
        assertTrue(new File("/proc/self/fd").list().length < fds + 50);
        // a write that fails reaches the caller as it failed, and an install with it fails
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        // With the directory gone, a table write throws UncheckedIOException, and an install that
        // needs the write reports code 65539.
        assertThrows(UncheckedIOException.class, () -> dao.table.update(stored, null, PAEntity.class));
        assertEquals(65539, install(UID_A, pa("pa.two", "pay", 1)).code);
    }

    @Test
    public void setEventListenerUninstallsPasOfGoneApps() throws Exception {
        // Battery level 80 for the device setup; the returned binder is not used.
        Device.start(80); // setEventListener starts the VM before its clean-up
        install(UID_A, pa("pa.one", "pay", 1));
        install(UID_B, pa("pb.one", "pay", 1));
        // B is gone: its PA goes, A's stays; then A is reinstalled under another uid
        shadowOf(app.getPackageManager()).deletePackage(B);
        // A's setEventListener runs the clean-up, which removes pb.one because B no longer exists.
        sdk(UID_A).setEventListener(new Device.Listener());
        assertEquals(List.of(A + "/pa.one"), query(UID_A, "", ""));
        installApp(A, 10111, "alpha-signer");
        // A's package now belongs to 10111, so this clean-up also removes pa.one, installed under
        // UID_A.
        sdk(10111).setEventListener(new Device.Listener());
        assertTrue(rows(SandboxStorage.getDatabase(app).paStore, PAEntity.class).isEmpty());
        // Stops the VM started here before the next test's setUp.
        Device.reset();
    }
}
