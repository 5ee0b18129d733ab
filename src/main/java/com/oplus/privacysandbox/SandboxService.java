/*
 * Service that can only be started, never bound. Each start puts it in the foreground with a
 * secret notification on the privacy_sandbox channel, shown immediately, and schedules the
 * foreground state and notification to be removed five seconds later. A single-thread scheduler
 * runs that stop task. A repeated start cancels the pending stop and schedules a new one, so the
 * service leaves the foreground five seconds after the latest start.
 */
package com.oplus.privacysandbox;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.ContextHolder;
import com.google.gson.internal.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SandboxService extends Service {

    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    public final ContextHolder contextHolder = new ContextHolder(5, this);

    public ScheduledFuture stopFuture;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding always throws, so clients can only start this service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        LogUtil.info("SandboxService", "onCreate() IN");
    }

    @Override
    public final void onDestroy() {
        // Each instance has its own scheduler thread, which ends with it.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.info("SandboxService", "onStartCommand() IN");
        CallerInfo callerInfo = intent.getParcelableExtra("caller", CallerInfo.class);
        int id = 1;
        int d = 0;
        Context context = (Context) contextHolder.value;
        Notification notification = new Notification.Builder(context,
                       "privacy_sandbox")
                       .setContentTitle(context.getResources().getText(R.string.title))
                       .setContentText(context.getResources().getText(R.string.content))
                       .setSmallIcon(R.mipmap.ic_launcher)
                       .setVisibility(Notification.VISIBILITY_SECRET)
                       .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                       .setAutoCancel(true)
                       .build();
        String subst = (String) context.getResources().getText(R.string.substname);
        // The substitute name is put under the android.substName extra only when the resource
        // yields a non-null value.
        if (subst != null) {
            notification.extras.putString("android.substName", subst);
        }
        // The notification id is always 1, so repeated starts reuse a single notification.
        startForeground(id, notification);
        LogUtil.info("SandboxService", "onStartCommand() OUT");
        // 5 秒后停止前台状态，重复启动时重新计时
        if (stopFuture == null) {
            stopFuture = this.executor.schedule(new ForegroundStopTask(this, d), 5, TimeUnit.SECONDS);
        } else if (!stopFuture.isCancelled()) {
            stopFuture.cancel(false);
            stopFuture = this.executor.schedule(new ForegroundStopTask(this, 1), 5, TimeUnit.SECONDS);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start arrives.
        return START_NOT_STICKY;
    }
}
