/*
 * Receives the manager's reply to a bind request and turns it into calls on the caller's
 * BindCallback, which must be a SandboxBinderCallback. A success with a usable binder is wrapped
 * in a RemoteBinderDelegate built from the control's context, the stored callee details and the
 * zip path. A missing binder, or a reflective failure while building the delegate, becomes
 * onBindError 65542. Each binder entry point runs its work through CallableRunner.runAndGet.
 */
package com.oplus.privacysandbox.pa;

import android.os.Handler;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.IConnectCallback;
import com.oplus.privacysandbox.IGetRemoteBinderCallback;
import com.oplus.privacysandbox.RemoteBinder;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.CallbackTask;
import handler.HandlerProvider;
import app.sandbox.CallableRunner;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.Callable;

class RemoteBinderCallback extends IGetRemoteBinderCallback.Stub {
    final AvfSandboxControl control;
    final BindCallback callback;
    final CalleeInfo calleeInfo;
    final String zipFile;

    public RemoteBinderCallback(AvfSandboxControl control, BindCallback callback,
            CalleeInfo calleeInfo, String zipFile) {
        this.control = control;
        this.callback = callback;
        this.calleeInfo = calleeInfo;
        this.zipFile = zipFile;
    }

    /**
     * Static entry that DispatchCallable kind 0 uses to run the success path.
     */
    public static Integer runOnSuccess(RemoteBinderCallback binderCallback, RemoteBinder remoteBinder,
            BindCallback callback, CalleeInfo calleeInfo, String zipFile) {
        return binderCallback.onSuccessInternal(remoteBinder, callback, calleeInfo, zipFile);
    }

    private static Object notifyDeath(BindCallback callback) {
        SandboxBinderCallback binderCallback = (SandboxBinderCallback) callback;
        LogUtil.info("Sandbox", "onDeath remoteBinder:");
        Handler handler = HandlerProvider.getHandler();
        // The callback's paStore and paDeprecatedStore fields are read as the connect callback and
        // the callee info, and the death is reported through a CallbackTask posted to the shared
        // handler.
        IConnectCallback connectCallback = (IConnectCallback) binderCallback.paStore;
        CalleeInfo info = (CalleeInfo) binderCallback.paDeprecatedStore;
        handler.post(new CallbackTask(binderCallback, connectCallback, info));
        return null;
    }

    private static Object notifyError(BindCallback callback, int errCode, String message) {
        ((SandboxBinderCallback) callback).onBindError(errCode, message);
        return null;
    }

    private Integer onSuccessInternal(RemoteBinder remoteBinder, BindCallback callback,
            CalleeInfo calleeInfo, String zipFile) {
        LogUtil.info("AvfSandboxControl", "bindSecAppRemoteIBinder() success remoteBinder:" + remoteBinder);
        // Both the wrapper and its binderRef must be non-null; if either is missing, error 65542
        // is reported and -1 is returned.
        if ((remoteBinder == null) || (remoteBinder.binderRef == null)) {
            LogUtil.error("AvfSandboxControl", "bindSecAppRemoteIBinder failed.");
            final String message = "bindSecAppRemoteIBinder Connect to vsock server failed.";
            ((SandboxBinderCallback) callback).onBindError(65542, message);
            return -1;
        } else {
            try {
                // The delegate constructor can throw reflection exceptions, which are caught below
                // and reported the same way as a missing binder.
                RemoteBinderDelegate delegate = new RemoteBinderDelegate(control.mContext, control,
                        remoteBinder, calleeInfo.name, calleeInfo.PA,
                        zipFile, calleeInfo.description);
                ((SandboxBinderCallback) callback).onBindSuccess(delegate);
            } catch (ClassNotFoundException | NoSuchMethodException
                     | InvocationTargetException | IllegalAccessException
                     | InstantiationException e) {
                LogUtil.error("AvfSandboxControl", "bindSecAppRemoteIBinder Connect to vsock server failed, "
                        + e.getMessage() + Arrays.toString(e.getStackTrace()));
                final String message = "bindSecAppRemoteIBinder Connect to vsock server failed.";
                ((SandboxBinderCallback) callback).onBindError(65542, message);
                return -1;
            }
        }
        // 0 is returned only after onBindSuccess has been called with the delegate.
        return 0;
    }

    @Override
    public void onDeath() {
        LogUtil.error("AvfSandboxControl", "onDeath remoteBinder:");
        CallableRunner.runAndGet(() -> notifyDeath(callback));
    }

    @Override
    public void onError(int errCode, String message) {
        LogUtil.error("AvfSandboxControl", "onError code:" + errCode + " msg:" + message);
        // Manager errors pass unchanged, code and message, to onBindError.
        CallableRunner.runAndGet(() -> notifyError(callback, errCode, message));
    }

    @Override
    public int onSuccess(RemoteBinder remoteBinder) {
        Callable<Integer> task =
                () -> onSuccessInternal(remoteBinder, callback,
                        calleeInfo, zipFile);
        // The Integer from onSuccessInternal, 0 or -1, goes back to the manager as the result of
        // this binder call.
        return (Integer) CallableRunner.runAndGet(task);
    }
}
