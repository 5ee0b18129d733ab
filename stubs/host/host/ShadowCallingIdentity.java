/*
 * Stand-in for the binder driver's calling identity (Robolectric shadow of android.os.Binder that
 * extends Robolectric's ShadowBinder). A run makes its binder calls on the main thread, whose
 * caller is what ShadowBinder.setCallingUid/Pid set; a thread given an identity with
 * setCallingIdentityForCurrentThread (another app's thread) has that one; any other thread serves
 * no binder call, so its caller is this process, as on a device. clearCallingIdentity makes the
 * current thread's caller this process and returns a token of the caller it had (uid << 32 | pid,
 * the top bit set when the thread had no identity of its own), which restoreCallingIdentity
 * brings back (Robolectric's own ShadowBinder leaves both as no-ops). Runs that need it name it
 * in @Config(shadows=...).
 */
package host;

import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(Binder.class)
public class ShadowCallingIdentity extends ShadowBinder {
    private static final long NO_THREAD_IDENTITY = 1L << 63;

    private static CallingIdentity threadIdentity() {
        CallingIdentity own = setCallingIdentityForCurrentThread(null);
        setCallingIdentityForCurrentThread(own);
        return own;
    }

    private static boolean outsideCall() {
        return threadIdentity() == null && Looper.getMainLooper().getThread() != Thread.currentThread();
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
        long token = ((long) getCallingUid() << 32) | (getCallingPid() & 0xffffffffL);
        CallingIdentity had = threadIdentity();
        if (!outsideCall()) {
            setCallingIdentityForCurrentThread(CallingIdentity.newBuilder().setUid(Process.myUid())
                    .setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
        }
        return had != null ? token : token | NO_THREAD_IDENTITY;
    }

    @Implementation
    protected static void restoreCallingIdentity(long token) {
        int uid = (int) (token >>> 32) & Integer.MAX_VALUE;
        setCallingIdentityForCurrentThread((token & NO_THREAD_IDENTITY) != 0 ? null
                : CallingIdentity.newBuilder().setUid(uid).setPid((int) token)
                        .setUserHandle(UserHandle.getUserHandleForUid(uid)).build());
    }
}
