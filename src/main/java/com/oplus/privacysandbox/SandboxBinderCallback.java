/*
 * Receives the result of binding a PA's remote binder and relays it to the caller's
 * IConnectCallback. On success, the delegate is stored in Sandbox's shared map, keyed by the
 * callback's binder, and the success call is posted to the shared handler. On error, the failure
 * is recorded through the Sandbox and then reported to the callback. The untyped fields are cast
 * to the needed type each time they are used.
 */
package com.oplus.privacysandbox;

import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.pa.BindCallback;
import com.oplus.privacysandbox.pa.RemoteBinderDelegate;

import handler.HandlerProvider;
import pa.storage.query.PaEntityDao;

public final class SandboxBinderCallback implements BindCallback {
    public Object paDeprecatedStore;
    public Object paStore;
    public Object paPermissionStore;
    public Object sandbox;

    public SandboxBinderCallback(PaZipParser zipParser) {
        this.sandbox = zipParser;
        this.paStore = new PaEntityDao( zipParser.findEntry( "pa" ) );
        this.paDeprecatedStore = new PaEntityDao( zipParser.findEntry( "paDeprecated" ) );
        this.paPermissionStore = new PaEntityDao( zipParser.findEntry( "paPermission" ) );
    }

    @Override // com.oplus.privacysandbox.pa.BindCallback
    public final void onBindSuccess(RemoteBinderDelegate remoteBinderDelegate) {
        LogUtil.info("Sandbox", "bindSecAppRemoteIBinder() success.");
        // putIfAbsent keeps any delegate already stored for the same callback binder rather than
        // replacing it.
        Sandbox.sRemoteBinderDelegateMaps.putIfAbsent(((IConnectCallback) this.paStore).asBinder(), remoteBinderDelegate);
        // Posted as a kind 0 CallbackTask, so onSuccess runs on the handler's thread.
        HandlerProvider.getHandler().post(new CallbackTask((IConnectCallback) this.paStore, (CalleeInfo) this.paDeprecatedStore, remoteBinderDelegate, 0));
    }

    @Override // com.oplus.privacysandbox.pa.BindCallback
    public final void onBindError(final int errorCode, final String str) {
        ((Sandbox) this.sandbox).connectPAExceptionRecord((CallerInfo) this.paPermissionStore, (CalleeInfo) this.paDeprecatedStore, "Failed to connect PA, error code: " + errorCode + ", error msg: " + str);
        try {
            ((IConnectCallback) this.paStore).onError((CalleeInfo) this.paDeprecatedStore, LogUtil.toErrorCode(errorCode), str);
        } catch (Exception e) {
            LogUtil.error("Sandbox", "The remote callback is abnormal");
        }
    }

    /**
     * Leaves every field null.
     */
    public SandboxBinderCallback() {
    }
}
