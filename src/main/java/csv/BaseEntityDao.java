/*
 * Gives a DAO a TableApi proxy whose calls pass through WaitingList to a StorageDatabase, so
 * updates and deletes made via table notify subscribers. subscribe registers a listener with its
 * filter and sends it the current matches at once.
 */
package csv;

import android.util.Pair;

import com.oplus.privacysandbox.storage.csv.TableApi;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

// unchecked required RawType
// 可以一处保证unchecked
// 然后一堆API丢出去，没法保证unchecked
@SuppressWarnings({"unchecked", "static"})
public abstract class BaseEntityDao {

    public final WaitingList handler;
    public final TableApi table;

    public BaseEntityDao(final StorageDatabase storageDatabase) {
        handler = new WaitingList(storageDatabase);
        table = (TableApi) Proxy.newProxyInstance(
                // 这两行是固定模板
                StorageDatabase.class.getClassLoader(),
                new Class[]{TableApi.class},
                handler
        );
    }

    public final void subscribe(
            final EntitiesChangedListener onResult,
            final EntityFilter and,
            final Class currentClass) {
        // Uses the same monitor WaitingList holds while iterating listeners, so adding one cannot
        // collide with a notification pass.
        synchronized (handler) {
            // listener将无限累加，需要 synchronized
            handler.listeners.add(
                    new Pair<>(onResult, and)
            );
            // 先触发一次事件
            handler.tableClass = currentClass;
            // tableClass is one field for the whole handler, so the last subscriber's class is
            // used for all later notifications; querying handler.table directly skips the proxy
            // and fires no notification.
            final var cachedWaitingList = handler.table.query(and, currentClass);
            if (!((ArrayList) cachedWaitingList).isEmpty()) {
                onResult.onResult((ArrayList) cachedWaitingList);
            }
        }
    }
}
