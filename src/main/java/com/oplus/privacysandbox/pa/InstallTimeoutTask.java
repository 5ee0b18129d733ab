/*
 * Runs once when the wait for a PA's file installation has run out of time. It first unregisters
 * the given entities-changed listener from the waiting list of the PA entity store. Then, if the
 * shared installDone flag is set, it looks up the newest stored entity for the app and PA ids. It
 * reports a bind error through the callback when no such entity exists or the entity is not marked
 * as installed in the VM.
 */
package com.oplus.privacysandbox.pa;

import android.util.Pair;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import pa.storage.query.PaEntityDao;
import csv.EntitiesChangedListener;
import csv.WaitingList;

public final class InstallTimeoutTask implements Runnable {
    public final EntitiesChangedListener listener;

    public final BindCallback callback;

    public final AtomicBoolean installDone;

    public final String appId;

    public final String paId;

    public final PAManager manager;

    public InstallTimeoutTask(PAManager manager, EntitiesChangedListener listener, AtomicBoolean installDone, String appId, String paId, SandboxBinderCallback callback) {
        this.manager = manager;
        this.listener = listener;
        this.installDone = installDone;
        this.appId = appId;
        this.paId = paId;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PAManager manager = this.manager;
        EntitiesChangedListener listener = this.listener;
        AtomicBoolean installDone = this.installDone;
        String appId = this.appId;
        String paId = this.paId;
        BindCallback callback = this.callback;
        // The waiting list is the handler of the PA entity store. Holding its monitor keeps other
        // blocks that synchronize on the same list out while the iterator removes entries.
        WaitingList waitingList = ((PaEntityDao) manager.storageHolder.paStore).handler;
        // 移除该监听器在等待列表中的所有登记
        synchronized (waitingList) {
            Iterator iterator = waitingList.listeners.iterator();
            while (iterator.hasNext()) {
                // Only the first element of each Pair is compared with equals, so every
                // registration of this listener is removed, whatever the second element holds.
                if (((EntitiesChangedListener) ((Pair) iterator.next()).first).equals(listener)) {
                    iterator.remove();
                }
            }
        }
        // While installDone is still false, nothing is checked or reported.
        if (installDone.get()) {
            PAEntity latestPA = ((PaEntityDao) manager.storageHolder.paStore).findLatestByPaId(appId, paId);
            if (Objects.isNull(latestPA) || !latestPA.mAvfInstalled) {
                LogUtil.error("PAManager", "Timed out waiting for file installation.");
                ((SandboxBinderCallback) callback).onBindError(65539, "Connect to the pa failed.");
            }
        }
    }
}
