/*
 * Holds the binder link to the secure-app manager, which it reaches over a VM vsock connection,
 * and routes install, bind, unbind, uninstall and permission calls through that link. A non-null
 * manager means ready. Install and bind requests made before then are queued as runnables and
 * replayed in order by connect, while unbind and uninstall fail at once. Connection listeners get
 * the current state posted to the shared handler when they register, on connect and on reset.
 * Connect, reset and the request methods hold the instance lock, and the manager can call back
 * into checkAbilityPermission, which looks up the caller's signature and defers to the PAManager's
 * permission checker.
 */
package com.oplus.privacysandbox.pa;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineException;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.AvfFile;
import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.IResultCallbackRpc;
import com.oplus.privacysandbox.ISecAppManager;
import com.oplus.privacysandbox.ISecAppManagerCallback;
import com.oplus.privacysandbox.RemoteBinder;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.CallbackTask;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import common.ConnectionListener;
import common.Installer;
import handler.HandlerProvider;
import check.PaCheckFlags;
import app.privacy.install.InstallKey;
import app.privacy.internal.PaInstallManager;
import app.sandbox.CallableRunner;
import app.sandbox.PackageSignatureUtils;
import com.google.gson.ContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AvfSandboxControl extends ISecAppManagerCallback.Stub {
    private static final String TAG = "AvfSandboxControl";
    private static final String IS_NOT_READY_MSG = "It is not ready.";
    private static final int SLEEP_1000_MS = 1000;
    Context mContext;
    /**
     * Connected manager proxy; it is null until connect succeeds and null again after reset, and
     * isReady tests nothing else.
     */
    private ISecAppManager mAvfSecAppManager;
    /**
     * Listeners told of each connect and reset; registering keeps duplicates, and unregistering
     * removes every equal entry.
     */
    private List<ConnectionListener> mConnectionEventListeners;
    /**
     * Expected to be a PAManager, because checkAbilityPermissionInternal casts it; a null value
     * makes every permission check false.
     */
    private AbilityCallback mCallback;

    /**
     * Install and bind work deferred until the manager is connected; guarded by this instance's
     * lock, run in insertion order and then emptied by connect, and dropped unrun by reset.
     */
    private List<Runnable> mBlockedTaskList;

    public AvfSandboxControl(Context context, AbilityCallback callback) {
        mContext = context;
        mConnectionEventListeners = new ArrayList<>();
        mCallback = callback;
        mBlockedTaskList = new ArrayList<>();
    }

    /**
     * Opens the vsock link to the VM in vmPayload.value on port 1199. Returns 0 on success, 65542
     * when no binder was obtained (null VM or VirtualMachineException), and 65539 when anything
     * else throws, such as the cast to VirtualMachine or registerCallback.
     */
    public int connect(ContextHolder vmPayload) {
        synchronized (this) {
            try {
                LogUtil.debug(TAG, "Connect to the port: 1199");
                Object virtualMachine = vmPayload.value;
                IBinder binder;
                if (virtualMachine != null) {
                    try {
                        binder = ((VirtualMachine) virtualMachine).connectToVsockServer(1199L);
                    } catch (VirtualMachineException e) {
                        LogUtil.logException("VMConnectCallbackImpl", e);
                        binder = null;
                    }
                } else {
                    binder = null;
                }
                if (binder != null) {
                    mAvfSecAppManager = ISecAppManager.Stub.asInterface(binder);
                    // Registering this object lets the manager call back into
                    // checkAbilityPermission.
                    mAvfSecAppManager.registerCallback(this);
                    // Order matters: the connected state is posted to the listeners through the
                    // handler first, then the queued tasks run synchronously on this thread while
                    // the lock is still held.
                    notifyConnection();
                    runBlockedTask();
                    return 0;
                } else {
                    LogUtil.error(TAG, "Connect to vsock server failed.");
                    return 65542;
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "Connect to vsock server failed, " + e.getMessage());
                return 65539;
            }
        }
    }

    /**
     * Install file
     *
     * @param ff file
     */
    public synchronized int installFile(AvfFile ff, Installer installer) {
        LogUtil.verbose(TAG, "installFile enter");
        // When not ready, the install is queued for the next connect, which reports failures
        // through the installer.
        if (!isReady()) {
            final Runnable task = () -> installFileTask(ff, installer);
            addBlockedTask(task);
            return 0;
        }
        // Connected path: the manager's return code goes straight back to the caller, and
        // asynchronous results arrive through the installer.
        return installFileInner(ff, installer);
    }

    /**
     * Bind the PA.
     *
     * @param callerInfo caller
     * @param calleeInfo callee
     * @param callback  bind callback
     */
    public int bindSecAppRemoteIBinder(CallerInfo callerInfo, CalleeInfo calleeInfo,
            String zipFile, BindCallback callback) {
        synchronized (this) {
            LogUtil.info(TAG, "bindSecAppRemoteIBinder() enter.");
           // When connected, the manager's code is returned directly; otherwise the request is
           // queued and 0 is returned, so a later failure reaches the caller only through
           // callback.onBindError from the replayed task.
           if (isReady()) {
                return bindSecAppRemoteIBinderInternal(callerInfo, calleeInfo, zipFile,
                        callback);
            }

            final Runnable task = () -> bindSecAppRemoteIBinderTask(callerInfo, calleeInfo,
                    zipFile, callback);
            addBlockedTask(task);
        }
        return 0;
    }

    /**
     * Unbind the PA.
     *
     * @param remoteBinder RemoteBinder
     */
    public synchronized void unbindSecAppRemoteIBinder(final RemoteBinder remoteBinder) {
        // Unbind is not queued: before connect, the request is logged and dropped.
        if (!isReady()) {
            LogUtil.error(TAG, "unbindSecAppRemoteIBinder failed:" + IS_NOT_READY_MSG);
            return;
        }
        unbindSecAppRemoteIBinderInternal(remoteBinder);
    }

    /**
     * registerConnectEventListener: register CB.
     *
     * @param listener listener
     */
    public synchronized void registerConnectEventListener(ConnectionListener listener) {
        mConnectionEventListeners.add(listener);
        // The new listener is posted the current state, connected or disconnected, at once rather
        // than at the next change.
        notifyConnection(listener);
    }

    /**
     * unregisterConnectEventListener: unregister CB.
     *
     * @param listener listener
     */
    public synchronized void unregisterConnectEventListener(ConnectionListener listener) {
        // The stored entry's equals decides, so every entry equal to listener is removed,
        // duplicates included.
        mConnectionEventListeners.removeIf(connectionListener -> isSameListener(listener,
                connectionListener));
    }

    /**
     * Drops the connection, notifies the listeners and clears the blocked tasks.
     */
    public synchronized void reset() {
        // Clearing the manager first makes notifyConnection post the disconnected kind; queued
        // tasks are then discarded without any failure callback to their installers or bind
        // callbacks.
        mAvfSecAppManager = null;
        notifyConnection();
        clearBlockedTask();
    }

    /**
     * Uninstall App.
     */
    public int uninstallSecApp(String secPkgID, String secClsName, int uid) {
        synchronized (this) {
            // Returns the manager's result, 65541 if the call throws, or 65539 when not connected;
            // unlike install and bind, nothing is queued.
            if (isReady()) {
                int result;
                try {
                    result = mAvfSecAppManager.uninstallSecApp(secPkgID, secClsName, uid);
                } catch (Exception e) {
                    LogUtil.error(TAG, "uninstallSecApp: " + e.getMessage());
                    result = 65541;
                }
                return result;
            }
            LogUtil.error(TAG, IS_NOT_READY_MSG);
            return 65539;
        }
    }

    @Override
    public boolean checkAbilityPermission(String packageName, String permission,
            String callerFinger, String calleeFinger) {
        LogUtil.info(TAG, "checkAbilityPermission() " + packageName);
        // The check runs as a Callable through CallableRunner.runAndGet; a null or non-true result
        // is reported as false.
        final Callable<Boolean> task = () -> checkAbilityPermissionInternal(packageName, permission,
                callerFinger, calleeFinger);
        Boolean result = (Boolean) CallableRunner.runAndGet(task);
        return Boolean.TRUE.equals(result);
    }

    @Override
    public List<String> getAbilityPermission(String packageName, String callerFinger,
            String calleeFinger) {
        return null;
    }

    private void runBlockedTask() {
        // This runs under the caller's lock inside connect; each task calls the inner install or
        // bind path directly, so no task re-queues itself while the list is being iterated.
        for (Runnable task : mBlockedTaskList) {
            task.run();
        }
        clearBlockedTask();
    }

    private void addBlockedTask(Runnable task) {
        mBlockedTaskList.add(task);
    }

    private void clearBlockedTask() {
        mBlockedTaskList.clear();
    }

    private boolean isReady() {
        return mAvfSecAppManager != null;
    }

    private int installFileInner(AvfFile ff, Installer installer) {
        LogUtil.verbose(TAG, "installFileInner enter");
        int result;
        try {
            // Verification in the manager is turned on only when both PaCheckFlags values are
            // true.
            mAvfSecAppManager.setVerifyConfig(
                    PaCheckFlags.enabled.get() && PaCheckFlags.allowed.get());
            result = mAvfSecAppManager.installFile(ff, new IResultCallbackRpc.Stub() {
                @Override
                public void onSuccess() {
                    LogUtil.debug(TAG, "install file success");
                    // The installer must be a PaInstallManager; its captured session key and its
                    // listeners entity go into a CallbackTask of kind 2, which is posted to the
                    // shared handler.
                    PaInstallManager request = (PaInstallManager) installer;
                    Handler handler = HandlerProvider.getHandler();
                    InstallKey session = (InstallKey) request.captured;
                    PAEntity entity = (PAEntity) request.listeners;
                    handler.post(new CallbackTask(request, session, entity, 2));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    LogUtil.debug(TAG, "install file error, code: " + errorCode
                            + " msg: " + errorMessage);
                    // Errors reach the installer directly, with the manager's code and message
                    // unchanged.
                    installer.onInstallFailed(errorCode, errorMessage);
                }
            });
        } catch (Exception e) {
            com.google.gson.internal.ExceptionLogger.log(e, new StringBuilder("installFileInner: "), TAG);
            // An exception from setVerifyConfig or installFile yields 65541, and no installer
            // callback is made here.
            result = 65541;
        }
        return result;
    }

    private void installFileTask(AvfFile ff, Installer installer) {
        final int ret = installFileInner(ff, installer);
        // A queued installFile already returned 0 to its caller, so a non-zero code here is
        // reported through the installer as 65539 instead.
        if (ret != 0) {
            installer.onInstallFailed(65539, "installFile");
        }
    }

    private void bindSecAppRemoteIBinderTask(CallerInfo callerInfo, CalleeInfo calleeInfo,
            String zipFile, final BindCallback callback) {
        LogUtil.info(TAG, "blocked bindSecAppRemoteIBinder() task enter.");
        final int ret = bindSecAppRemoteIBinderInternal(callerInfo, calleeInfo, zipFile, callback);
        // A non-zero code from the replayed bind becomes onBindError 65541; the cast requires the
        // callback to be a SandboxBinderCallback.
        if (ret != 0) {
            final String message = "bindSecAppRemoteIBinder() ret: " + ret;
            ((SandboxBinderCallback) callback).onBindError(65541, message);
        }
        LogUtil.info(TAG, "blocked bindSecAppRemoteIBinder() task exit.");
    }

    private int bindSecAppRemoteIBinderInternal(CallerInfo callerInfo, CalleeInfo calleeInfo,
            String zipFile, final BindCallback callback) {
        LogUtil.info(TAG, "bindSecAppRemoteIBinderInternal enter.");
        int result;
        try {
            // Only the callee's name, PA and description go to the manager; the zip path travels
            // inside the RemoteBinderCallback and is used to build the delegate on success.
            result = mAvfSecAppManager.bindSecAppRemoteIBinder(callerInfo,
                    calleeInfo.name, calleeInfo.PA, calleeInfo.description,
                    new RemoteBinderCallback(this, callback, calleeInfo, zipFile));
        } catch (Exception e) {
            LogUtil.error(TAG, "bindSecAppRemoteIBinder: " + e);
            // Any exception from the manager call is logged and the method returns 65541.
            result = 65541;
        }
        LogUtil.info(TAG, "bindSecAppRemoteIBinderInternal leave.");
        return result;
    }

    private void unbindSecAppRemoteIBinderInternal(final RemoteBinder remoteBinder) {
        LogUtil.verbose(TAG, "unbindSecAppRemoteIBinderInternal enter");
        try {
            // Failures are logged and swallowed, so the caller gets no sign that unbinding failed.
            mAvfSecAppManager.unbindSecAppRemoteIBinder(remoteBinder);
        } catch (Exception e) {
            com.google.gson.internal.ExceptionLogger.log(e, new StringBuilder("unbindSecAppRemoteIBinderInternal: "),
                    TAG);
        }
        LogUtil.verbose(TAG, "unbindSecAppRemoteIBinderInternal leave");
    }

    private Boolean checkAbilityPermissionInternal(String packageName, String permission,
            String callerFinger, String calleeFinger) {
        boolean correct = false;
        if (mCallback != null) {
            PAManager paManager = (PAManager) mCallback;
            LogUtil.info("PAManager", "checkAbilityPermission() " + packageName);
            // The caller's fingerprint is looked up locally from the package name; the
            // callerFinger argument is passed on separately and is not compared here.
            String signature = PackageSignatureUtils.getPackageFingerprint(paManager.context, packageName);
            LogUtil.info("PAManager", "signature: " + signature);
            // If the package name or its looked-up fingerprint is null, checkAccess is skipped and
            // the answer stays false.
            if (packageName != null && signature != null) {
                CallerInfo callerInfo = new CallerInfo();
                callerInfo.name = packageName;
                callerInfo.finger = signature;
                LogUtil.info("PAManager", "checkPermissionFromMicrodroid() " + callerInfo.name);
                correct = paManager.permissionManager.checkAccess(callerInfo, permission,
                        callerFinger, calleeFinger, 2);
            }
        }
        return correct;
    }

    private static boolean isSameListener(ConnectionListener targetListener,
            ConnectionListener listener) {
        // The method invoked is the stored entry's equals, with the listener being searched for as
        // its argument.
        return listener.equals(targetListener);
    }

    private void notifyConnection() {
        mConnectionEventListeners.forEach(listener ->
                notifyConnection(listener));
    }

    private void notifyConnection(ConnectionListener listener) {
        LogUtil.info(TAG, "notifyConnection().");
        // Kind 0 tells a listener it is connected and kind 1 clears its connected flag; both are
        // posted to the shared handler, so listeners run later and not under this lock.
        if (mAvfSecAppManager != null) {
            HandlerProvider.getHandler().post(new DispatchRunnable(listener, 0));
        } else {
            HandlerProvider.getHandler().post(new DispatchRunnable(listener, 1));
        }
    }

    /**
     * dropRpcBinderContext: runs the task on a separate thread, outside the calling binder context.
     *
     * @param callable task.
     * @param <T>      result type.
     * @return  the result, or null when the task fails or is interrupted
     */
    private <T> T dropRpcBinderContext(Callable<T> callable) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(callable);
        T result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e)  {
            result = null;
        } finally {
            executor.shutdown();
        }
        return result;
    }

    // Entry points used by the dispatch classes of this package.

    public static void runBindSecAppRemoteIBinder(AvfSandboxControl control, CallerInfo callerInfo,
            CalleeInfo calleeInfo, String zipFile, BindCallback callback) {
        // Entry for DispatchTask kind 0, which replays a bind with the same failure handling as a
        // queued bind.
        control.bindSecAppRemoteIBinderTask(callerInfo, calleeInfo, zipFile, callback);
    }

    public static Boolean runCheckAbilityPermission(AvfSandboxControl control, String packageName,
            String permission, String callerFinger, String calleeFinger) {
        // Used by DispatchCallable's permission kind; it skips CallableRunner and runs the check
        // on the current thread.
        return control.checkAbilityPermissionInternal(packageName, permission, callerFinger,
                calleeFinger);
    }

    public static void runNotifyConnection(AvfSandboxControl control, ConnectionListener listener) {
        // Used by DispatchConsumer kind 0, so a forEach over listeners can post each listener its
        // state.
        control.notifyConnection(listener);
    }

    public static void runInstallFile(AvfSandboxControl control, AvfFile ff, Installer installer) {
        control.installFileTask(ff, installer);
    }

    public static boolean matchesConnectionListener(ConnectionListener targetListener,
            ConnectionListener listener) {
        // Backs DispatchPredicate kind 0, with the same argument order as isSameListener.
        return isSameListener(targetListener, listener);
    }
}
