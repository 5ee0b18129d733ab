/*
 * Polls the Sandbox for the sample PA after its install was awaited, and connects once the first
 * entry has versionCode of at least 1012. It makes at most 30 checks, sleeping 15 ms before each
 * query. On giving up, or on any exception including an interrupted sleep, it resets ModuleState
 * to 1 so initModule may run again.
 */
package com.oplus.privacysandbox.rus.associate;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.PAInfo;
import com.oplus.privacysandbox.PAInfoFilter;

import java.util.List;

public final class PaInstallWaiter implements Runnable {
    public final SampleModule module;
    public final PAInfoFilter filter;

    public PaInstallWaiter(SampleModule module, PAInfoFilter filter) {
        this.module = module;
        this.filter = filter;
    }

    @Override
    public final void run() {
        int ret = 0;
        while (true) {
            ModuleState moduleState = module.moduleState;
            try {
                // ret counts unsuccessful queries; the 31st pass stops before sleeping.
                if (ret >= 30) {
                    moduleState.reset();
                    LogUtil.error("SampleMod", "samplePa installation failed after retries");
                    return;
                }
                Thread.sleep(15L);
                List list = module.sandbox.queryPaInfo(filter);
                if (!(list == null || list.isEmpty() || ((PAInfo) list.get(0)).versionCode < 1012L)) {
                    LogUtil.debug("SampleMod", "samplePa installed, now connect");
                    // Connection errors are caught below and also reset the state.
                    module.connectSamplePa();
                    return;
                }
                ret++;
            } catch (Exception e) {
                moduleState.reset();
                LogUtil.error("SampleMod", e.getMessage());
                return;
            }
        }
    }
}
