/*
 * Consumer that sends notifications, chosen by kind. Kind 0 queries a WaitingList's table again
 * for one subscriber and calls its listener only with a non-empty result; any other kind passes a
 * ConnectionListener to the Transport's notifyConnection.
 */
package csv;

import android.util.Pair;

import common.ConnectionListener;
import transport.Transport;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ListenerDispatcher implements Consumer {
    public final int kind;
    public final Object tool;

    public ListenerDispatcher(final int kind, final Object tool) {
        this.kind = kind;
        this.tool = tool;
    }

    @Override
    public final void accept(final Object entityListener) {
        final var x = kind;
        final var t = tool;
        switch (x) {
            case 0: {
                final var waitingList = (WaitingList) t;
                // The element is the listener-and-filter Pair stored by BaseEntityDao.subscribe;
                // the query uses the WaitingList's shared tableClass and the table itself, so it
                // sets off no further notification.
                final var pair = (Pair) entityListener;
                final var listener = (EntitiesChangedListener) pair.first;
                final var filter = (EntityFilter) pair.second;
                //查询并通知监听者
                final var list = (ArrayList) waitingList.table.query(filter, waitingList.tableClass);
                //数据不为空则通知监听者
                if (!list.isEmpty()) listener.onResult(list);
                return;
            }
            default:
                ((Transport) t).notifyConnection((ConnectionListener) entityListener);
        }
    }
}
