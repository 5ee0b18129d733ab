/*
 * Runnable with two jobs chosen by mode, and myObj holds the matching target. Mode 0, created by
 * LiveManager, reports the shutdown time and the total live time and then ends the process. Any
 * other mode waits one minute and then asks a SampleModule to reconnect its PA.
 */
package com.oplus.privacysandbox;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.rus.associate.SampleModule;

import app.bigdata.entity.VmStatusEntityFactory;
import app.bigdata.entity.VmStatusEntityBuilder;

public final class LiveTimeTask implements Runnable {
    public int mode;
    public final Object myObj;

    public LiveTimeTask(LiveManager liveManager) {
        this(0, liveManager);
    }

    public LiveTimeTask(int i, Object obj) {
        this.mode = i;
        this.myObj = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Reached when LiveManager's scheduled exit fires without having been cancelled
                // and re-armed.
                LogUtil.error("LiveManager", "exit by self");
                //创建一个常量，保存系统当前时间（毫秒），再除以1秒转化为秒
                long currentTimeMillis = System.currentTimeMillis() / 1000;
                //新建VmStatusEntityBuilder，并设置成员变量
                VmStatusEntityBuilder vmStatusEventDcs = new VmStatusEntityBuilder();
                vmStatusEventDcs.enabled = false;
                vmStatusEventDcs.message = "shutdownTime";
                vmStatusEventDcs.timeout = currentTimeMillis;
                LogUtil.report(new VmStatusEntityFactory(vmStatusEventDcs));
                //再吧现在系统时间毫秒换成s
                long currentTimeMillis2 = System.currentTimeMillis() / 1000;
                //this是livemanager，把liveManager中的变量拿去计算liveTime
                LiveManager liveManager = (LiveManager) this.myObj;
                // Live time is measured from LiveManager's first scheduling; for example, a first
                // arm at 1000 s and now 1180 s gives 180.
                long j = currentTimeMillis2 - liveManager.firstTimeSeconds;
                //再新建一个Vm存活时间大数据
                VmStatusEntityBuilder vmStatusEventDcs2 = new VmStatusEntityBuilder();
                vmStatusEventDcs2.enabled = false;
                vmStatusEventDcs2.message = "liveTime_selfExit";
                vmStatusEventDcs2.timeout = j;//这个时间是最终的存活时间
                LogUtil.report(new VmStatusEntityFactory(vmStatusEventDcs2));
                //正常退出
                System.exit(0);
                return;
            default:
                try {
                    // The 60 s sleep blocks whichever thread runs this task; an interruption or a
                    // failed reconnect is logged, and the task ends without trying again.
                    Thread.sleep(60000L);
                    LogUtil.error("SampleMod", "reconnect");
                    ((SampleModule) this.myObj).connectSamplePa();
                } catch (Exception e) {
                    LogUtil.error("SampleMod", "reconnect failed");
                }
                return;
        }
    }
}
