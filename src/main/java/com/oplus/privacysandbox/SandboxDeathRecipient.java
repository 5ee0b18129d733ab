/*
 * Death notification for a caller's binder. For kind 0, the dead interface is treated as a connect
 * callback and passed to Sandbox.onConnectCallerDied. For any other kind, it is treated as an
 * event listener and passed to Sandbox.onListenerCallerDied. The stored sandbox and caller info
 * are passed along in both cases.
 */
package com.oplus.privacysandbox;

import android.os.IBinder;
import android.os.IInterface;

public final class SandboxDeathRecipient implements IBinder.DeathRecipient{

    public final Sandbox sandbox;
    public final CallerInfo callerInfo;
    public final IInterface interfaceCallback;
    public final int kind;

    public SandboxDeathRecipient(Sandbox sandbox, CallerInfo callerInfo, IInterface iInterface,final int n) {
        this.kind = n;
        this.sandbox = sandbox;
        this.callerInfo = callerInfo;
        this.interfaceCallback = iInterface;
    }


    @Override // android.os.IBinder.DeathRecipient
    public final void binderDied() {
        switch ( kind ) {
            case 0:
                Sandbox.onConnectCallerDied(this.sandbox, this.callerInfo, (IConnectCallback) this.interfaceCallback);
                return;
            default:
                Sandbox.onListenerCallerDied(this.sandbox, this.callerInfo, (IEventListener) this.interfaceCallback);
                return;
        }
    }
}
