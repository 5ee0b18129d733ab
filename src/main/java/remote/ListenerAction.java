package remote;

import android.os.IBinder;

import com.google.gson.internal.LogUtil;

import java.util.function.Consumer;

/**
 * Kind 0 tells a death recipient that its PA binder is gone; any other kind logs a permission
 * entity that was not saved because it is not newer than the stored one.
 */
public final class ListenerAction implements Consumer {
    public final int kind;

    public ListenerAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((IBinder.DeathRecipient) obj).binderDied();
                return;
            default:
                LogUtil.info("PAPermission", "Skip obsolete permission: " + obj);
                return;
        }
    }
}
