/*
 * Wraps one deferred call as a Runnable so it can be handed to an executor, with the int type
 * choosing the target and call. VmManager submits type 0 to give each VmEventListener the
 * payload-ready holder. Type 1 feeds an InputStream to a Transport, and any other type gives a
 * Context to a ContextCallback.
 */
package app.vm;

import android.content.Context;

import app.callback.ContextCallback;
import com.google.gson.ContextHolder;
import transport.Transport;

import java.io.InputStream;

public final class DispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    // The type selects which call is made on the target with the argument
    @Override // java.lang.Runnable
    public final void run() {
        int type = this.type;
        Object argument = this.argument;
        Object target = this.target;
        // The casts are unchecked, so a target or argument of the wrong class fails with
        // ClassCastException on the executor thread. Any type other than 0 or 1 falls through to
        // the callback branch.
        switch (type) {
            case 0:
                ((VmEventListener) target).onVmStarted((ContextHolder) argument);
                return;
            case 1:
                Transport transportStream = (Transport) target;
                InputStream inputStream = (InputStream) argument;
                try {
                    // Only this branch catches exceptions. Here a failing receive is printed and
                    // dropped, and the task still ends normally.
                    transportStream.receivePacket(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                ((ContextCallback) target).handle((Context) argument);
                return;
        }
    }
}
