/*
 * Drives the sandbox's LiveManager through listener registration and listener death, and checks
 * each exit by the message of the SecurityException that ExitGuard's security manager throws in
 * place of System.exit.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The process exits when it has been idle, or at once when its last listener dies. */
@RunWith(RobolectricTestRunner.class)
public class IdleExitTest {
    private final Device.Listener first = new Device.Listener();
    private final Device.Listener second = new Device.Listener();

    /**
     * Runs both before and after each test, so a VM or singleton left by this test or an earlier
     * one is gone.
     */
    @Before
    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void eachListenerPushesTheIdleExitBack() throws Exception {
        Sandbox sandbox = Device.start(80);
        Field field = Sandbox.class.getDeclaredField("mLiveManager");
        field.setAccessible(true);
        LiveManager live = (LiveManager) field.get(sandbox);
        // Shortens the idle limit so the exit scheduled by the second listener fires within the
        // five-second wait below.
        live.liveTimeLimit = 1;
        sandbox.setEventListener(first);
        Future<?> firstExit = live.scheduledExit;
        sandbox.setEventListener(second);
        // Registering another listener cancels the pending exit future and schedules a fresh one
        // in scheduledExit.
        assertTrue(firstExit.isCancelled());
        ExecutionException exit = assertThrows(ExecutionException.class,
                () -> live.scheduledExit.get(5, TimeUnit.SECONDS));
        assertEquals("System.exit(0)", exit.getCause().getMessage());
    }

    @Test
    public void lastListenerDeathExitsAtOnce() throws Exception {
        Sandbox sandbox = Device.start(80);
        sandbox.setEventListener(first);
        Device.install("com.example.other", 10051);
        ShadowBinder.setCallingUid(10051);
        sandbox.setEventListener(second);
        // The first death still leaves one listener, so nothing exits here; the second death finds
        // none left and exits on the calling thread.
        first.death.binderDied();
        SecurityException exit = assertThrows(SecurityException.class, second.death::binderDied);
        assertEquals("System.exit(0)", exit.getMessage());
    }
}
