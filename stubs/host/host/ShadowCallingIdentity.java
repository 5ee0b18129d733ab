/*
 * Stand-in for the binder driver's calling identity (Robolectric shadow of android.os.Binder that
 * extends Robolectric's ShadowBinder). A run makes its binder calls on the main thread, whose
 * caller is what ShadowBinder.setCallingUid/Pid set; a thread given an identity with
 * setCallingIdentityForCurrentThread (another app's thread) has that one; any other thread serves
 * no binder call, so its caller is this process, as on a device. clearCallingIdentity makes the
 * current thread's caller this process until restoreCallingIdentity(token) brings back what the
 * thread had (Robolectric's own ShadowBinder leaves both as no-ops). Runs that need it name it in
 * @Config(shadows=...).
 */
package host;

import android.os.Binder;
import android.os.Looper;
import android.os.Process;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(Binder.class)
public class ShadowCallingIdentity extends ShadowBinder {
    private static final AtomicLong tokens = new AtomicLong();
    private static final Map<Long, Optional<CallingIdentity>> saved = new ConcurrentHashMap<>();

    private static boolean outsideCall() {
        CallingIdentity own = setCallingIdentityForCurrentThread(null);
        setCallingIdentityForCurrentThread(own);
        return own == null && Looper.getMainLooper().getThread() != Thread.currentThread();
    }

    @Implementation
    protected static int getCallingUid() {
        return outsideCall() ? Process.myUid() : ShadowBinder.getCallingUid();
    }

    @Implementation
    protected static int getCallingPid() {
        return outsideCall() ? Process.myPid() : ShadowBinder.getCallingPid();
    }

    @Implementation
    protected static long clearCallingIdentity() {
        long token = tokens.incrementAndGet();
        saved.put(token, Optional.ofNullable(setCallingIdentityForCurrentThread(CallingIdentity
                .newBuilder().setUid(Process.myUid()).setPid(Process.myPid())
                .setUserHandle(Process.myUserHandle()).build())));
        return token;
    }

    @Implementation
    protected static void restoreCallingIdentity(long token) {
        setCallingIdentityForCurrentThread(saved.remove(token).orElse(null));
    }
}
