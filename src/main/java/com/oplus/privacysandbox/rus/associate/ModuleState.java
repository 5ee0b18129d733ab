/*
 * Lifecycle flag shared by SampleModule and its helper threads; it is volatile and also guarded by
 * synchronized blocks on the instance.
 */
package com.oplus.privacysandbox.rus.associate;

public final class ModuleState {
    /**
     * <p>
     * 1. 初始或重置后，状态为1；
     * 2. sample_pa初始化，状态为2；
     * 3. 注册成功，状态为3；
     * */
    public volatile int state = 1;

    public final synchronized void reset() {
        state = 1;
    }
}
