/*
 * Keeps the process alive for a limited time after it was last needed. scheduleExit arms an exit
 * task on a single-thread scheduler, and each later call cancels that task and arms it again. The
 * time of the first arm is remembered in epoch seconds, and a status event is reported for the
 * first arm and for every re-arm. The constructor subscribes to configuration updates, which may
 * change liveTimeLimit under lock.
 */
package com.oplus.privacysandbox;

import android.content.Context;

import com.google.gson.internal.LogUtil;

import app.bigdata.entity.VmStatusEntityFactory;
import app.bigdata.entity.VmStatusEntityBuilder;
import rus.RusConfigRegistry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class LiveManager {
    /**
     * Handle of the pending exit task; it is non-null whenever scheduled is true, which lets the
     * else branch cancel it.
     */
    public ScheduledFuture scheduledExit;
    public final AtomicBoolean scheduled = new AtomicBoolean(false);
    public final LiveTimeTask exitTask = new LiveTimeTask(this);
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public final ReentrantLock lock = new ReentrantLock();
    public long firstTimeSeconds = 0;
    public long liveTimeLimit = 180;

    public LiveManager(Context context) {
        RusConfigRegistry.register(context, new RusConfigUpdater(0, this));
    }

    // 首次调用时记录启动时间，之后每次调用都重新计时退出任务
    public final synchronized void scheduleExit(long j, TimeUnit timeUnit) {
        if (true != this.scheduled.get()) {
            this.scheduledExit = this.executor.schedule(this.exitTask, j, timeUnit);
            // 将true赋值给scheduled，这就是原子boolean的用法
            this.scheduled.set(true);
            // Epoch seconds of the first arm; later re-arms and the exit task measure elapsed time
            // from this value.
            this.firstTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            VmStatusEntityBuilder vmStatusEventDcs = new VmStatusEntityBuilder();
            vmStatusEventDcs.enabled = false;
            vmStatusEventDcs.message = "FirstTime";
            vmStatusEventDcs.timeout = this.firstTimeSeconds;
            LogUtil.report(new VmStatusEntityFactory(vmStatusEventDcs));
        } else {
            // cancel(true) may interrupt the exit task if it has already started running.
            this.scheduledExit.cancel(true);
            this.scheduledExit = this.executor.schedule(this.exitTask, j, timeUnit);
            VmStatusEntityBuilder dcs = new VmStatusEntityBuilder();
            dcs.enabled = false;
            dcs.message = "cancelTime";
            // Reports the seconds elapsed since the first call; for example, a first call at 1000
            // s and this call at 1090 s gives 90.
            dcs.timeout = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - this.firstTimeSeconds;
            LogUtil.report(new VmStatusEntityFactory(dcs));
        }
    }

}
