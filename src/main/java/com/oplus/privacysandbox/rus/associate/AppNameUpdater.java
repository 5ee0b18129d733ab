/*
 * Re-registers stateCallback with the remote ISampleStart using a new comma-joined app name list,
 * so the remote learns which apps remain. Returns Boolean true on success. Returns false when no
 * connection exists yet or the call throws, and the error is logged.
 */
package com.oplus.privacysandbox.rus.associate;

import com.google.gson.internal.ExceptionLogger;
import com.google.gson.internal.LogUtil;
import com.oplus.securepay.ISampleStart;

import java.util.function.Function;

public final class AppNameUpdater implements Function {
    public final SampleModule module;

    public AppNameUpdater(SampleModule module) {
        this.module = module;
    }

    @Override
    public final Object apply(Object appNameStr) {
        LogUtil.debug("SampleMod", "update appName List: " + appNameStr);
        try {
            ISampleStart sampleStart = module.sampleStart;
            // Null before connectCallback.onSuccess, so updates made earlier are dropped;
            // onSuccess sends the current set anyway.
            if (sampleStart != null) {
                sampleStart.registerStartStatus(module.stateCallback, (String) appNameStr);
                return true;
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("update appNameStr register error: "), "SampleMod");
        }
        return false;
    }
}
