/*
 * Predicate whose test depends on kind. Kind 0 matches a listener whose binder equals the captured
 * IEventListener's binder, so listeners are matched by their underlying binder object and not by
 * wrapper identity. Other kinds reject any certificate string already present in the captured
 * permission entity's mCerts.
 */
package app.privacy.internal;

import android.os.IInterface;

import com.oplus.privacysandbox.IEventListener;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.function.Predicate;

public final class BinderOrCertFilter implements Predicate {
    public final int kind;
    public final Object captured;

    public BinderOrCertFilter(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final boolean test(Object value) {

        switch(this.kind) {
            case 0:
                IEventListener listener = (IEventListener)value;
                IInterface registered = (IEventListener)this.captured;
                return listener.asBinder().equals(registered.asBinder());
            default:
                PAPermissionEntity permission = (PAPermissionEntity)this.captured;
                String cert = (String)value;
                return !permission.mCerts.contains(cert);
        }
    }
}
