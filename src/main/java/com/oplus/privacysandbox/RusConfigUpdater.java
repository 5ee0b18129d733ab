/*
 * Applies a new remote configuration to one of three targets chosen by mode, with myObj holding
 * the matching target. Mode 0 updates a LiveManager's live time limit. Mode 1 uses a Context to
 * update the PA check switch, the signature grant list and the associate lists. Any other mode
 * updates a VmManager's battery threshold and its persisted start-count limits. Each case changes
 * its state under the matching lock: the LiveManager's ReentrantLock, the PackageSignatureUtils
 * class monitor, or the VmManager monitor.
 */
package com.oplus.privacysandbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.rus.RusConfig;
import com.oplus.privacysandbox.rus.associate.AssociateUtils;

import check.PaCheckFlags;
import rus.RusConfigListener;
import app.sandbox.PackageSignatureUtils;
import app.vm.VmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class RusConfigUpdater implements RusConfigListener {
    public final int mode;
    public final Object myObj;

    public RusConfigUpdater(int i, Object obj) {
        this.mode = i;
        this.myObj = obj;
    }

    @Override
    public final void onConfigChanged(RusConfig rusConfig) {
        switch (this.mode) {
            case 0:
            {
                LiveManager liveManager = (LiveManager) this.myObj;
                int vmLiveTimeLimit = rusConfig.getVmLiveTimeLimit();
                ReentrantLock lock = liveManager.lock;
                lock.lock();
                long liveTimeLimit = liveManager.liveTimeLimit;
                // The new limit is widened to long to compare it with the stored value; the limit
                // is logged and stored only when it actually differs.
                long newLimit = vmLiveTimeLimit;
                if (liveTimeLimit != newLimit) {
                    LogUtil.warn("LiveManager", "vm live time limit changed, " + liveManager.liveTimeLimit + " -> " + vmLiveTimeLimit);
                    liveManager.liveTimeLimit = newLimit;
                }
                lock.unlock();
                return;
            }
            case 1:
            {
                Context context = (Context) this.myObj;
                ArrayList grantList = PackageSignatureUtils.grantedList;
                boolean checkEnabled = rusConfig.getConfigSwitch();
                // The check switch is set on every update, whether or not a grant list is present.
                PaCheckFlags.enabled.set(checkEnabled);
                if (rusConfig.getGrantList() != null) {
                    long version = rusConfig.getGrantList().getVersion();
                    synchronized (PackageSignatureUtils.class) {
                        // 只处理比当前版本新的授权列表
                        if (version > PackageSignatureUtils.grantVersion) {
                            // Each entry is keyed as apkName|apkFinger. A delete action removes
                            // the key, and any other action adds it only if it is absent, so
                            // repeated adds never create duplicates.
                            for (RusConfig.GrantAppInfo info : (List<RusConfig.GrantAppInfo>) rusConfig.getGrantList().getList()) {
                                String key = info.getApkName() + "|" + info.getApkFinger();
                                if ("delete".equals(info.getAction())) {
                                    PackageSignatureUtils.grantedList.remove(key);
                                } else if (!PackageSignatureUtils.grantedList.contains(key)) {
                                    PackageSignatureUtils.grantedList.add(key);
                                }
                                // Associate lists are passed on with the same action as the grant
                                // entry, including delete.
                                if (info.getAssociateList() != null) {
                                    AssociateUtils.getInstance(context).updateAssociateList(info.getApkName(), info.getAssociateList(), info.getAction());
                                }
                            }
                            // The version is recorded after the loop, so a repeat of this update
                            // is skipped; for example, version 6 arriving when 6 is stored does
                            // nothing.
                            PackageSignatureUtils.grantVersion = version;
                        }
                    }
                }
                return;
            }
            default:
            {
                VmManager vmManager = (VmManager) this.myObj;
                int startCountLimit = rusConfig.getVmStartCountLimit();
                long startCountLimitPeriod = rusConfig.getVmStartCountLimitPeriod();
                // The battery limit is assigned before, and outside, the VmManager lock below.
                vmManager.minBatteryPercent = rusConfig.getBatteryAveLimit();
                synchronized (vmManager) {
                    SharedPreferences sharedPreferences = vmManager.context.getSharedPreferences("vm_start_prefs", 0);
                    long coldStartCount = sharedPreferences.getLong("cold_start_count", 0L);
                    long oldLimit = sharedPreferences.getLong("start_count_limit", 0L);
                    // When a key is missing, the limit reads as 0 and the period as 1.
                    long oldPeriod = sharedPreferences.getLong("start_count_limit_period", 1L);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    long newLimit = startCountLimit;
                    int changed;
                    if (oldLimit != newLimit) {
                        LogUtil.warn("VmManager", "vm start count limit changed, " + oldLimit + " -> " + startCountLimit);
                        // When the limit is raised, a cold start count above the old limit is
                        // lowered to that old limit; for example, old limit 3, new limit 5 and
                        // count 4 give a count of 3. A lowered limit leaves the count as it is.
                        if (newLimit > oldLimit && coldStartCount > oldLimit) {
                            editor.putLong("cold_start_count", oldLimit);
                        }
                        editor.putLong("start_count_limit", newLimit);
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    // apply runs once if the limit, the period or both changed, and not at all if
                    // neither did; SharedPreferences.apply writes asynchronously.
                    if (oldPeriod != startCountLimitPeriod) {
                        LogUtil.warn("VmManager", "vm start count limit period changed, " + oldPeriod + " -> " + startCountLimitPeriod);
                        editor.putLong("start_count_limit_period", startCountLimitPeriod);
                        editor.apply();
                    } else if (changed != 0) {
                        editor.apply();
                    }
                }
                return;
            }
        }
    }
}
