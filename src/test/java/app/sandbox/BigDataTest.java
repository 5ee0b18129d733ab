package app.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.internal.PaZipParser;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.ISandbox;
import com.oplus.privacysandbox.PrivacySandboxProvider;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.logging.ErrorLogger;
import host.AtomProvider;
import pa.storage.query.PaEntityDao;
import track.FirewallHolder;
import track.runtime.ChattyEventTracker;
import track.runtime.ChattyTrackerHolder;

/** Recording of big-data events, their upload at the next start, the firewall and the batcher. */
@RunWith(RobolectricTestRunner.class)
public class BigDataTest {
    private final ChattyEventTracker batcher = ChattyTrackerHolder.tracker;
    private AtomProvider atom;
    private ISandbox sandbox;

    @Before
    public void setUp() throws Exception {
        // Process-wide state that a new process starts without: the bigdataDB holder (so the
        // provider's onCreate builds it in this test's data directory), the firewall's request
        // times, the batch.
        ErrorLogger.trackerInstance = null;
        FirewallHolder.firewall.requestCache.evictAll();
        batcher.entries.clear();
        batcher.count = 0;
        atom = Robolectric.setupContentProvider(AtomProvider.class, "com.oplus.atom.db_sys");
        ShadowBinder.setCallingUid(Process.ROOT_UID);
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver()
                .call("com.oplus.privacysandbox", "getSdk", null, null); // creates the provider
        sandbox = ISandbox.Stub.asInterface(result.getBinder("sdk"));
        // The start's upload (of nothing) ends before the test records events.
        await(() -> ShadowLog.getLogsForTag("BigDataDaoImpl").size() == 1 && !uploading());
    }

    /** The events recorded in the bigdata store. */
    public static List<BigDataEntity> stored() {
        return new PaEntityDao(((PaZipParser) LogUtil.bigdataHolder.value).findEntry("bigdata")).table.query(null, BigDataEntity.class);
    }

    /** The next start of the app: the provider's onCreate runs the upload once. */
    private static void restart() {
        Robolectric.buildContentProvider(PrivacySandboxProvider.class).create();
    }

    private static Stream<Thread> uploadThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(BigDataUploadTask.class.getName())));
    }

    private static boolean uploading() {
        return uploadThreads().findAny().isPresent();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        await(done, false);
    }

    /**
     * Waits until done; with skipPauses it cuts short the upload's 60 s pauses after a rejected
     * event (an interrupt ends its Thread.sleep, and the code then tries again at once).
     */
    private static void await(BooleanSupplier done, boolean skipPauses) throws InterruptedException {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            if (skipPauses) {
                uploadThreads().filter(t -> t.getState() == Thread.State.TIMED_WAITING).forEach(Thread::interrupt);
            }
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    private String map(int row) {
        return atom.rows.get(row).getAsString("logMap");
    }

    @Test
    public void sandboxCallsRecordPaEvents() throws Exception {
        sandbox.installPA(null, null);
        sandbox.setPARules(null);
        File table = new File(RuntimeEnvironment.getApplication().getDataDir(), "csv/bigdataDB/1/bigdata");
        assertEquals(2, table.list().length);
        List<BigDataEntity> list = stored();
        assertEquals(2, list.size());
        for (BigDataEntity e : list) {
            assertEquals("PADailyUsage/PA", e.mLogTag + "/" + e.mEventId);
        }
        assertTrue(list.stream().anyMatch(e -> e.mCustomData.get("message").equals("installPA")));
    }

    @Test
    public void theNextStartUploadsTheRecordedEventsAndEmptiesTheStore() throws Exception {
        sandbox.installPA(null, null);
        restart();
        await(() -> atom.rows.size() == 1);
        ContentValues row = atom.rows.get(0);
        assertEquals("PADailyUsage", row.getAsString("logTag"));
        assertEquals("PA", row.getAsString("eventID"));
        assertEquals("com.oplus.privacysandbox", row.getAsString("appPackage"));
        assertTrue(map(0), map(0).contains("\"message\":\"installPA\""));
        assertEquals(0, stored().size());
    }

    @Test
    public void tenEventsOfAKindPassAMinuteTheEleventhGoesToTheBatcherAndIsRetried() throws Exception {
        for (int i = 0; i < 11; i++) {
            sandbox.installPA(null, null);
        }
        restart();
        await(() -> atom.rows.size() == 10 && batcher.count == 1);
        assertTrue(batcher.entries.containsKey("PADailyUsagePA")); // app code "" + tag + id
        assertTrue(ShadowLog.getLogsForTag("OplusTrack-FireWall").get(0).msg.contains("request 11"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        await(() -> atom.rows.size() == 11, true);
        assertTrue(map(10).contains("installPA"));
    }

    @Test
    public void theBatcherReportsItsCountsAtAHundredOrAfterFiveMinutes() throws Exception {
        // 10 pass; 34 more are rejected on each of their 3 tries: 102 in the batch.
        for (int i = 0; i < 44; i++) {
            sandbox.installPA(null, null);
        }
        restart();
        await(() -> !uploading() && atom.rows.size() == 11 && batcher.count == 2, true);
        assertTrue(map(10), map(10).contains("\"count\":\"100\""));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // the flush sends its row before it resets the count
        await(() -> atom.rows.size() == 12 && batcher.count == 0);
        assertTrue(map(11), map(11).contains("\"count\":\"2\""));
    }
}
