/*
 * Carries one of five deferred jobs, chosen by kind, as a Runnable that can be posted to a handler
 * or executor. The jobs are: delivering a successful PA connection, handling a PA's death, marking
 * a PA as installed, running an AVF file install, and counting a tracking event into a batch. The
 * three Object fields hold the job's arguments and are cast in run according to kind, so the kind
 * and the argument order given at construction must match the case that reads them. Exceptions
 * from the remote callbacks in kinds 0 and 1 are caught and logged so they do not escape the
 * thread that runs the task.
 */
package com.oplus.privacysandbox;

import android.content.Context;
import android.os.Handler;

import com.google.gson.internal.ExceptionLogger;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.pa.RemoteBinderDelegate;
import com.oplus.privacysandbox.storage.entity.PAEntity;

import batch.BatchEntry;
import batch.BatchScheduler;
import batch.BatchSchedulerHolder;
import track.runtime.ChattyEventTracker;
import batch.PendingWork;
import app.privacy.install.InstallKey;
import app.privacy.install.InstallManager;
import common.Installer;
import app.privacy.internal.PaInstallManager;
import track.event.TrackEvent;
import pa.storage.query.PaEntityDao;
import app.vm.DispatchTask;

public final class CallbackTask implements Runnable{
    /**
     * Argument slots whose types depend on kind; the casts in run show which type each case
     * expects in each slot.
     */
    public final Object myObject0;
    public final Object myObject1;
    public final Object myObject2;
    public final int kind;

    /**
     * General constructor: the caller picks kind n and passes the objects in the order that kind's
     * case casts them; for example, kind 3 expects an AvfSandboxControl, an AvfFile and an
     * Installer.
     */
    public CallbackTask(Object object,Object object1, Object object2,final int n) {
        this.kind = n;
        this.myObject0 = object;
        this.myObject1 = object1;
        this.myObject2 = object2;
    }

    /**
     * Builds a kind 1 death-handling task; the SandboxBinderCallback goes in slot 2 and the
     * connect callback and callee go in slots 0 and 1, matching case 1's casts.
     */
    public CallbackTask(SandboxBinderCallback sandboxBinderCallback, IConnectCallback iConnectCallback, CalleeInfo calleeInfo) {
        this.kind = 1;
        this.myObject2 = sandboxBinderCallback;
        this.myObject0 = iConnectCallback;
        this.myObject1 = calleeInfo;
    }


    @Override
    public final void run() {
        switch ( kind ) {
            case 0:
            {
                IConnectCallback connectCallback = (IConnectCallback) this.myObject0;
                CalleeInfo callee = (CalleeInfo) this.myObject1;
                RemoteBinderDelegate remoteBinderDelegate = (RemoteBinderDelegate) this.myObject2;
                try {
                    // Hands the caller the binder held by the delegate; any exception, including
                    // one raised by the remote side, is logged rather than rethrown.
                    connectCallback.onSuccess(callee, remoteBinderDelegate.implBinder);
                } catch (Exception e) {
                    ExceptionLogger.log(e, new StringBuilder("Call the connection callback failed, "), "Sandbox");
                }
                return;
            }
            case 1:
            {
                SandboxBinderCallback sandboxBinderCallback2 = (SandboxBinderCallback) this.myObject2;
                IConnectCallback iConnectCallback = (IConnectCallback) this.myObject0;
                CalleeInfo calleeInfo = (CalleeInfo) this.myObject1;
                try {
                    ((Sandbox) sandboxBinderCallback2.sandbox).disconnectPAInner(iConnectCallback);
                    iConnectCallback.onDeath(calleeInfo);
                } catch (Exception e2) {
                    LogUtil.logException("The remote callback onDeath is abnormal", e2);
                }
                return;
            }
            case 2:
            {
                // The install manager is reached through the PaInstallManager's lock field.
                InstallManager fileInstallManager = (InstallManager) ((PaInstallManager) this.myObject0).lock;
                InstallKey installKey = (InstallKey) this.myObject1;
                PAEntity pAEntity = (PAEntity) this.myObject2;
                PaEntityDao paEntityDao = (PaEntityDao) fileInstallManager.paStorage.paStore;
                String str = installKey.appId;
                int i = installKey.uid;
                String str2 = installKey.paId;
                // Read and write back under the store's lock, as PermissionCodeUpdater does, so
                // neither overwrites the other's field with a stale copy of the entity.
                synchronized (paEntityDao) {
                    PAEntity paEntity = paEntityDao.findByPaIdAppUid(str, i, str2);
                    // Marks the stored entity only if it still has the version being installed; a
                    // missing row, or a row with a different version, is left untouched. For
                    // example, a stored version 3 and an install of version 4 writes nothing.
                    if (paEntity != null && paEntity.mVersionCode == installKey.versionCode) {
                        paEntity.mAvfInstalled = true;
                        ((PaEntityDao) fileInstallManager.paStorage.paStore).updateEntity(paEntity);
                    }
                }
                // The success log and the addition to installedSet happen even when no row matched
                // above.
                LogUtil.warn("FileInstallManager", "secAppZipFileInstall() " + pAEntity + " succeed.");
                fileInstallManager.installedSet.add(installKey);
                return;
            }
            case 3:
                // Delegates to a static helper on AvfSandboxControl, passing the control, the file
                // and the installer.
                AvfSandboxControl.runInstallFile((AvfSandboxControl) this.myObject0, (AvfFile) this.myObject1, (Installer) this.myObject2);
                return;
            default:
            {
                // Default case, taken for any kind other than 0 to 3: counts one event into the
                // tracker's batch.
                ChattyEventTracker eventBatcher = (ChattyEventTracker) this.myObject0;
                Context context = (Context) this.myObject1;
                TrackEvent eventRecord = (TrackEvent) this.myObject2;
                String str3 = eventRecord.appId;
                String str4 = eventRecord.logTag;
                String str5 = eventRecord.eventId;
                // Events are grouped by the concatenation of app id, log tag and event id, so each
                // distinct triple has one entry, and that entry's count rises by one per event.
                String str6 = str3 + str4 + str5;
                BatchEntry batchEntry = (BatchEntry) eventBatcher.entries.get(str6);
                if (batchEntry == null) {
                    BatchEntry batchEntry2 = new BatchEntry(str3, str4, str5);
                    batchEntry2.count++;
                    eventBatcher.entries.put(str6, batchEntry2);
                } else {
                    batchEntry.count++;
                }
                // The tracker's own count covers every event across all entries and decides when
                // the batch is sent.
                eventBatcher.count++;
                // 攒满 100 条立即上报，否则在第一条时安排 5 分钟后的延迟上报
                if (eventBatcher.count >= 100L) {
                    eventBatcher.flush(context);
                } else if (eventBatcher.count == 1) {
                    // The scheduler is a shared singleton, so the check below and the post after
                    // it each run under its monitor.
                    int i2 = BatchScheduler.DEFAULT_FLAG;
                    BatchScheduler batchScheduler = BatchSchedulerHolder.instance;
                    boolean z = false;
                    // Looks for a what=1 message already queued on the handler or, while no
                    // handler exists, pending work stored under key 1, so that at most one delayed
                    // flush is outstanding.
                    synchronized (batchScheduler) {
                        Handler handler = batchScheduler.handler;
                        if (handler != null) {
                            z = handler.hasMessages(1);
                        } else if (batchScheduler.pending.get(1) != null) {
                            z = true;
                        }
                    }
                    if (!z) {
                        DispatchTask dispatchTask = new DispatchTask(eventBatcher, context, 2);
                        synchronized (batchScheduler) {
                            Handler handler2 = batchScheduler.handler;
                            // 300000 ms is five minutes; when there is no handler yet, the task is
                            // stored in pending under key 1 instead.
                            if (handler2 != null) {
                                handler2.postDelayed(dispatchTask, 300000L);
                            } else {
                                batchScheduler.pending.put(1, new PendingWork(dispatchTask));
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
