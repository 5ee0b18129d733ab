/*
 * Invocation handler behind the TableApi proxy: it forwards every call to its StorageDatabase by
 * reflection and, after update or delete, runs each subscriber's query through ListenerDispatcher
 * while holding its own monitor.
 */
package csv;

import android.util.Pair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

// 代理TableApi调用，update/delete之后通知监听者
public final class WaitingList implements InvocationHandler {
    public final HashSet listeners = new HashSet<Pair<EntitiesChangedListener, EntityFilter>>();
    public final StorageDatabase table;
    public Class tableClass;

    public WaitingList(final StorageDatabase table) {
        this.table = table;
    }

    @Override
    public final Object
    invoke(final Object proxy, final Method method, final Object[] args)
            throws Throwable {
        // Notification runs after the call returns, even if nothing changed; an exception from the
        // table skips it and reaches the caller as the table threw it.
        final Object result;
        try {
            result = method.invoke(table, args);
        } catch (final InvocationTargetException e) {
            throw e.getCause();
        }
        final var methodName = method.getName();
        //调用delete或者update，通知监听者
        if (Arrays.asList("update", "delete").contains(methodName)) {
            synchronized (this) {
                listeners.forEach(new ListenerDispatcher(0, this));
            }
        }
        return result;
    }
}
