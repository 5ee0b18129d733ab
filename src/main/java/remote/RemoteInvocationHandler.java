package remote;

import android.os.DeadObjectException;
import android.os.IBinder;

import com.google.gson.internal.PaZipParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backs the IBinder proxy handed to a PA's Impl class. Each IBinder call goes to the PA's binder in
 * the VM until the connection is dropped; then remoteBinder is null and calls fail as on a dead
 * binder. Death recipients linked through the proxy are kept in listeners, so a disconnect can tell
 * them.
 */
public final class RemoteInvocationHandler implements InvocationHandler {
    public IBinder remoteBinder;
    public final String iface;
    public final String appId;
    public final String paId;
    public final List<IBinder.DeathRecipient> listeners = new CopyOnWriteArrayList<>();

    public RemoteInvocationHandler(IBinder remoteBinder, String iface, ClassLoader classLoader, String appId, String paId, PaZipParser dictionary) {
        this.remoteBinder = remoteBinder;
        this.iface = iface;
        this.appId = appId;
        this.paId = paId;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString describe the proxy itself, not the remote binder.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "RemoteBinderProxy{" + appId + "/" + paId + " " + iface + "}";
            }
        }
        IBinder binder;
        // Sandbox clears remoteBinder under this object's lock when the PA is disconnected.
        synchronized (this) {
            binder = remoteBinder;
        }
        if (binder == null) {
            // pingBinder, isBinderAlive and unlinkToDeath answer false, as a dead binder does.
            if (method.getReturnType() == boolean.class && method.getExceptionTypes().length == 0) {
                return false;
            }
            throw new DeadObjectException(appId + "/" + paId + " is disconnected.");
        }
        Object result;
        try {
            result = method.invoke(binder, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        switch (method.getName()) {
            case "linkToDeath":
                listeners.add((IBinder.DeathRecipient) args[0]);
                break;
            case "unlinkToDeath":
                listeners.remove((IBinder.DeathRecipient) args[0]);
                break;
            default:
                break;
        }
        return result;
    }
}
