/*
 * Starts, stops and watches one named Android virtual machine and reports its life cycle. startVm
 * first reads the battery level and runs debugger, system-property and SELinux checks. Only when
 * the battery is at least minBatteryPercent and every check passes does it build a config, get or
 * create the VM, apply the start quota in checkStartLimit and run the VM with this object as its
 * callback. The VM callbacks then fan out to the registered listeners through VmEventTask and
 * DispatchTask on short-lived thread pools, and onStopped ends the process.
 */
package app.vm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Debug;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineCallback;
import android.system.virtualmachine.VirtualMachineConfig;
import android.system.virtualmachine.VirtualMachineException;
import android.system.virtualmachine.VirtualMachineManager;
import android.util.Log;
import android.util.Pair;

import app.sandbox.RecursiveFileDeleter;
import app.bigdata.entity.VmStatusEntityBuilder;
import app.bigdata.entity.VmStatusEntityFactory;
import app.privacy.internal.PaInstallManager;
import sandbox.SandboxStorage;
import rus.RusTask;
import rus.RusConfigRegistry;
import com.google.gson.ContextHolder;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.RusConfigUpdater;
import com.oplus.privacysandbox.event.EventExtra;
import com.oplus.secstatuschecks.SecurityChecks;
import com.oplus.wrapper.os.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class VmManager implements VirtualMachineCallback {
    public final Context context;
    public final int debugLevel;
    public final PaInstallManager reporter;
    public static volatile VmManager instance = null;
    /**
     * Listener set in insertion order without duplicates. This class only iterates it, once per
     * event, while submitting one task per listener.
     */
    public final LinkedHashSet listeners = new LinkedHashSet();
    /**
     * Set just before the VM runs and read by onPayloadReady to measure start-up latency.
     */
    public long startTime = 0;
    /**
     * startVm refuses below this percentage, and an equal value is allowed, so at 20.0 a level of
     * 20.0 starts and 19.9 does not.
     */
    public float minBatteryPercent = 20.0f;
    public final boolean protectedVm;

    public VmManager(Context context) {
        this.context = context;
        this.reporter = PaInstallManager.getInstance(context);
        // Stays 0 unless the release-type property reads false, and a read failure also leaves it
        // at 0. The default of true means a missing property counts as a release build.
        int level = 0;
        try {
            boolean releaseType = SystemProperties.getBoolean("ro.build.release_type", true);
            LogUtil.verbose("VmManager", "supportDebugLevel() Type: " + releaseType);
            if (!releaseType) {
                level = 1;
            }
        } catch (Exception e) {
            LogUtil.debug("VmManager", "supportDebugLevel() exception");
            LogUtil.debug("VmManager", e.getMessage());
        }
        this.debugLevel = level;
        String cpuInfo = SystemProperties.get("ro.product.oplus.cpuinfo", "none").toLowerCase(Locale.ROOT);
        String protectedVmSupported = SystemProperties.get("ro.boot.hypervisor.protected_vm.supported", "false");
        LogUtil.debug("VmManager", "cpuinfo: " + cpuInfo + " protectedvm: " + protectedVmSupported);
        // Requested only when the lower-cased cpuinfo property starts with "sm" and the hypervisor
        // property is exactly "true". The "none" and "false" defaults both give false.
        this.protectedVm = cpuInfo.startsWith("sm") && protectedVmSupported.equals("true");
        // Done last, so every final field is already set when the updater receives this manager.
        RusConfigRegistry.register(context, new RusConfigUpdater(2, this));
    }

    /**
     * Counts one cold start and returns Pair(TRUE, count) when the quota is exceeded, otherwise
     * Pair(FALSE, 0). The vm_start_prefs file stores the cycle start day, the count, the limit and
     * the period in days, which defaults to 1. The method is synchronized so two concurrent starts
     * cannot read the same count.
     */
    public final synchronized Pair checkStartLimit(String caller) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("vm_start_prefs", 0);
        long lastStartDay = sharedPreferences.getLong("cold_start_time", 0L);
        long startCount = sharedPreferences.getLong("cold_start_count", 0L);
        long startCountLimit = sharedPreferences.getLong("start_count_limit", 0L);
        long limitPeriod = sharedPreferences.getLong("start_count_limit_period", 1L);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Day of the year; a new counting cycle begins once the period has passed
        long today = Calendar.getInstance().get(6);
        // A new cycle starts when the period has elapsed or the day number went backwards. For
        // example, with last day 10 and period 1, day 11 gives 1 >= 1 and resets; with last day
        // 360, day 3 resets because 3 < 360.
        if (today < lastStartDay || today - lastStartDay >= limitPeriod) {
            // The finished cycle's count is reported once and then cleared.
            if (startCount > 0) {
                VmStatusEntityBuilder builder = new VmStatusEntityBuilder();
                builder.enabled = true;
                builder.message = "VM start count in the previous cycle";
                builder.count = (int) startCount;
                LogUtil.report(builder.build());
                LogUtil.info("VmManager", "VM start " + startCount + " times in the previous cycle");
            }
            edit.putLong("cold_start_time", today);
            edit.apply();
            startCount = 0;
        }
        // The incremented count is saved even when the start is then refused, so refused attempts
        // also count toward the limit.
        long newCount = startCount + 1;
        if (newCount < Long.MAX_VALUE) {
            edit.putLong("cold_start_count", newCount);
            edit.apply();
        }
        // A limit of 0 means unlimited starts
        if (newCount > startCountLimit && startCountLimit != 0) {
            return new Pair(Boolean.TRUE, Long.valueOf(newCount));
        }
        VmStatusEntityBuilder builder2 = new VmStatusEntityBuilder();
        builder2.enabled = true;
        builder2.message = "VM start count " + caller;
        builder2.count = (int) newCount;
        LogUtil.report(builder2.build());
        LogUtil.info("VmManager", "isVMStartLimitReached vmStartCount is " + newCount + ",vmStartCountLimit is " + startCountLimit);
        return new Pair(Boolean.FALSE, 0L);
    }

    /**
     * Every outcome is logged or reported rather than thrown. A refused start is passed to
     * reporter.notifyListeners as a JSON event extra tagged with caller.
     */
    public final void startVm(String caller) {
        boolean notDebugged;
        boolean propertiesOk;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        intentFilter.addAction("android.intent.action.BATTERY_LOW");
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.BATTERY_OKAY");
        // With a null receiver nothing is registered; the call only returns the last sticky
        // broadcast matching these actions, such as the battery-changed intent.
        Intent registerReceiver = this.context.registerReceiver(null, intentFilter, 2);
        float batteryPercent = 0.0f;
        if (registerReceiver != null) {
            int level = registerReceiver.getIntExtra("level", -1);
            // For example, level 45 of scale 50 gives 90.0. With no sticky intent the value stays
            // 0.0, which is below the minimum, so the start is refused.
            batteryPercent = (float) (level * 100) / registerReceiver.getIntExtra("scale", -1);
        }
        Context context = this.context;
        // One-time initialisation of the security checks
        if (!SandboxStorage.initialized) {
            // The flag is checked again under the SecurityChecks class lock so that concurrent
            // starts load the config only once.
            synchronized (SecurityChecks.class) {
                if (!SandboxStorage.initialized) {
                    SecurityChecks.loadSecurityConfig(context);
                    SandboxStorage.initialized = true;
                }
            }
        }
        // Both error lists are cleared on each call so they describe only this attempt. Each
        // debugger probe that fires records its ErrorCode ordinal with the false marker and clears
        // notDebugged.
        SecurityChecks.reportedErrors.clear();
        boolean isTracePid = SecurityChecks.isTracePid();
        String falseMarker = SecurityChecks.falseMarker;
        if (isTracePid) {
            SecurityChecks.reportedErrors.add(SecurityChecks.ErrorCode.TRACEPID.ordinal() + falseMarker);
            notDebugged = false;
        } else {
            notDebugged = true;
        }
        if (SecurityChecks.isFridaConnected()) {
            SecurityChecks.reportedErrors.add(SecurityChecks.ErrorCode.FRIDA.ordinal() + falseMarker);
            notDebugged = false;
        }
        if (SecurityChecks.hasBreakpoint()) {
            SecurityChecks.reportedErrors.add(SecurityChecks.ErrorCode.RTLD_DB_DLACTIVITY.ordinal() + falseMarker);
            notDebugged = false;
        }
        if (Debug.isDebuggerConnected()) {
            SecurityChecks.reportedErrors.add(SecurityChecks.ErrorCode.DEBUGGER_CONNECTED.ordinal() + falseMarker);
            notDebugged = false;
        }
        SecurityChecks.checkItems.clear();
        try {
            // Each expected property must be present, non-empty and equal to its expected value.
            // On a mismatch, the ErrorCode named after the key, such as a.b_c becoming A_B_C, is
            // recorded with the value seen.
            Iterator iterator = SecurityChecks.systemPropertyExpectations.entrySet().iterator();
            propertiesOk = true;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String systemProperty = SecurityChecks.getSystemProperty(key);
                if (systemProperty == null || systemProperty.equals("") || !systemProperty.equals(entry.getValue())) {
                    // The key must name an ErrorCode constant after this mapping, otherwise
                    // valueOf throws IllegalArgumentException.
                    SecurityChecks.checkItems.add(SecurityChecks.ErrorCode.valueOf(key.replace(".", "_").toUpperCase(Locale.US)).ordinal() + ":" + systemProperty);
                    propertiesOk = false;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // A reflection failure while reading properties fails the whole property check with
            // one EXCEPTION entry.
            SecurityChecks.checkItems.add(SecurityChecks.ErrorCode.EXCEPTION.ordinal() + ":" + e.getClass().getSimpleName());
            propertiesOk = false;
        }
        File file = new File("/sys/fs/selinux/enforce");
        // Starts true, so a missing or unreadable enforce file leaves this check passing; only a
        // successful read that begins with '0' fails it.
        boolean sepolicyEnforced = true;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[64];
                // A leading '0' means SELinux is permissive
                if (fileInputStream.read(buffer) <= 0 || new String(buffer).charAt(0) != '0') {
                    sepolicyEnforced = true;
                } else {
                    sepolicyEnforced = false;
                }
            } catch (Throwable th) {
                // Closes the stream before rethrowing and attaches any close failure as
                // suppressed.
                try {
                    fileInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            fileInputStream.close();
        } catch (IOException e2) {
            Log.d(SecurityChecks.logTag, "checkSepolicy: ".concat(e2.getClass().getSimpleName()));
        }
        // All three checks must pass. A failure is logged and reported with the current time in
        // seconds, and the start decision below also weighs the battery level.
        boolean secure = notDebugged && propertiesOk && sepolicyEnforced;
        if (!secure) {
            LogUtil.error("SecurityEvent", "getSecurityResult: checkDebuggable: " + notDebugged + " checkSecurityProperties: " + propertiesOk + " checkSepolicy: " + sepolicyEnforced);
            VmStatusEntityBuilder builder = new VmStatusEntityBuilder();
            builder.enabled = false;
            builder.message = "checkDebuggable: " + notDebugged + " ,checkSecurityProperties: " + propertiesOk + " ,checkSepolicy: " + sepolicyEnforced;
            builder.timeout = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            LogUtil.report(new VmStatusEntityFactory(builder));
        }
        // On failure the else branch reports which gate failed, with low battery taking precedence
        // over not secure, and closes any running VM.
        if (!(batteryPercent < this.minBatteryPercent) && secure) {
            VirtualMachineConfig.Builder configBuilder = new VirtualMachineConfig.Builder(this.context).setPayloadBinaryName("liboplusPssPrivilege.so").setCpuTopology(0);
            // Sets 256 MiB of encrypted storage and 128 MiB of memory. Output capture follows
            // debugLevel, so it is on only when the level is 1.
            VirtualMachineConfig config = configBuilder.setDebugLevel(this.debugLevel).setEncryptedStorageBytes(268435456L).setMemoryBytes(134217728L).setVmOutputCaptured(this.debugLevel == 1).setProtectedVm(this.protectedVm).build();
            // Serialises get, create and run so two callers cannot both start the VM; the second
            // sees a running status and only logs.
            synchronized (this) {
                LogUtil.debug("VmManager", "startVmWithConfig begin by " + caller);
                VirtualMachineManager manager = this.context.getSystemService(VirtualMachineManager.class);
                VirtualMachine virtualMachine;
                try {
                    virtualMachine = manager.getOrCreate("OplusSandbox", config);
                    // Status 1 is a running VM
                    if (virtualMachine.getStatus() != 1) {
                        // Only a VM that is not running receives the freshly built config.
                        virtualMachine.setConfig(config);
                    }
                } catch (VirtualMachineException e3) {
                    // If getting or reconfiguring fails, the stored VM is deleted, listeners get a
                    // data-corruption notice (VmEventTask type 1) and a fresh VM is created. The
                    // notices run asynchronously, and a second failure ends the start.
                    try {
                        LogUtil.error("VmManager", "delete and re create vm :" + e3.getMessage());
                        manager.delete("OplusSandbox");
                        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
                        Iterator it = this.listeners.iterator();
                        while (it.hasNext()) {
                            newCachedThreadPool.submit(new VmEventTask((VmEventListener) it.next(), 1));
                        }
                        newCachedThreadPool.shutdown();
                        virtualMachine = manager.create("OplusSandbox", config);
                    } catch (VirtualMachineException e4) {
                        LogUtil.logException("VmManager", e4);
                        return;
                    }
                }
                if (virtualMachine != null) {
                    // A VM that is already running is left alone, so repeated calls neither
                    // restart it nor count against the quota.
                    if (virtualMachine.getStatus() != 1) {
                        try {
                            LogUtil.verbose("VmManager", "virtual machine begin run");
                            // Taken before the quota check so onPayloadReady measures from this
                            // point.
                            this.startTime = System.currentTimeMillis();
                            Pair checkStartLimit = checkStartLimit(caller);
                            // When the quota is exceeded, the overflow count is reported and
                            // listeners are notified, and the VM stays stopped.
                            if (((Boolean) checkStartLimit.first).booleanValue()) {
                                LogUtil.verbose("VmManager", "virtual machine has start over count: " + checkStartLimit.second);
                                VmStatusEntityBuilder builder2 = new VmStatusEntityBuilder();
                                builder2.enabled = false;
                                builder2.message = "VMStartOverCount " + caller;
                                builder2.count = (int) ((Long) checkStartLimit.second).longValue();
                                LogUtil.report(new VmStatusEntityFactory(builder2));
                                String eventExtra = new GsonBuilder().disableHtmlEscaping().create().toJson(EventExtra.VM_START_TIMES_EXHAUSTED);
                                this.reporter.notifyListeners(caller, eventExtra);
                                return;
                            }
                            virtualMachine.run();
                            // The callback executor is a new single thread, so this object's
                            // callbacks arrive one at a time, off the caller's thread.
                            virtualMachine.setCallback(Executors.newSingleThreadExecutor(), this);
                            // Forward the VM log and console output when debugging
                            if (this.debugLevel == 1) {
                                InputStream logOutput = virtualMachine.getLogOutput();
                                InputStream consoleOutput = virtualMachine.getConsoleOutput();
                                ExecutorService newCachedThreadPool2 = Executors.newCachedThreadPool();
                                // Each stream is drained by its own pooled task. shutdown lets
                                // both finish while refusing new tasks.
                                newCachedThreadPool2.submit(new RusTask("log", logOutput));
                                newCachedThreadPool2.submit(new RusTask("console", consoleOutput));
                                newCachedThreadPool2.shutdown();
                            }
                        } catch (VirtualMachineException e5) {
                            LogUtil.logException("VmManager", e5);
                        }
                    } else {
                        LogUtil.debug("VmManager", "vm has already started");
                    }
                    LogUtil.debug("VmManager", "startVmWithConfig end");
                }
            }
        } else {
            LogUtil.error("VmManager", "batteryAve = " + batteryPercent + ",secure = " + secure);
            // For example, 15 percent on an insecure device reports LOW_BATTEERY, not NOT_SECURE.
            String eventExtra = new GsonBuilder().disableHtmlEscaping().create().toJson(batteryPercent < this.minBatteryPercent ? EventExtra.LOW_BATTEERY : EventExtra.NOT_SECURE);
            this.reporter.notifyListeners(caller, eventExtra);
            // Closes a VM left running from an earlier start when the gates fail now.
            stopVm();
        }
    }

    /**
     * Closes the named VM if it exists. A missing VM does nothing, and errors are only logged.
     */
    public final void stopVm() {
        VirtualMachineManager manager = this.context.getSystemService(VirtualMachineManager.class);
        try {
            VirtualMachine virtualMachine = manager.get("OplusSandbox");
            if (virtualMachine != null) {
                LogUtil.debug("VmManager", "vm begin to stop");
                virtualMachine.close();
            }
        } catch (VirtualMachineException e) {
            LogUtil.logException("VmManager", e);
        }
    }

    @Override // android.system.virtualmachine.VirtualMachineCallback
    public final void onError(VirtualMachine virtualMachine, int errorCode, String errorMessage) {
        VmStatusEntityBuilder builder = new VmStatusEntityBuilder();
        builder.enabled = false;
        StringBuilder sb = new StringBuilder("onError() code : ");
        sb.append(errorCode);
        sb.append(",errorMessage : ");
        sb.append(errorMessage);
        builder.message = sb.toString();
        LogUtil.report(builder.build());
        LogUtil.error("VmManager", "onError() code : " + errorCode + ",errorMessage : " + errorMessage);
    }

    @Override // android.system.virtualmachine.VirtualMachineCallback
    public final void onPayloadFinished(VirtualMachine virtualMachine, int exitCode) {
        LogUtil.verbose("VmManager", "onPayloadFinished()");
    }

    @Override // android.system.virtualmachine.VirtualMachineCallback
    public final void onPayloadReady(VirtualMachine virtualMachine) {
        LogUtil.verbose("VmManager", "onPayloadReady()");
        // Start-up latency is measured from startTime and recorded only above 3000 ms, here in
        // milliseconds; for example, 3500 ms sets timeout to 3500.
        long currentTimeMillis = System.currentTimeMillis() - this.startTime;
        VmStatusEntityBuilder builder = new VmStatusEntityBuilder();
        builder.enabled = true;
        builder.message = "onPayloadReady";
        if (currentTimeMillis > 3000) {
            LogUtil.verbose("VmManager", "vm start use " + currentTimeMillis + "ms");
            builder.timeout = currentTimeMillis;
            LogUtil.count(268673026);
        }
        LogUtil.report(new VmStatusEntityFactory(builder));
        // Every listener receives this same holder instance through DispatchTask type 0, so they
        // share one reference to the VM.
        ContextHolder payload = new ContextHolder(7, 0);
        payload.value = virtualMachine;
        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            newCachedThreadPool.submit(new DispatchTask((VmEventListener) it.next(), payload, 0));
        }
        newCachedThreadPool.shutdown();
        // The pool is not awaited, so this broadcast may go out before the listeners have run.
        this.reporter.broadcastEvent(4097);
    }

    @Override // android.system.virtualmachine.VirtualMachineCallback
    public final void onPayloadStarted(VirtualMachine virtualMachine) {
        LogUtil.debug("VmManager", "onPayloadStarted()");
    }

    @Override // android.system.virtualmachine.VirtualMachineCallback
    public final void onStopped(VirtualMachine virtualMachine, int reason) {
        VmStatusEntityBuilder builder = new VmStatusEntityBuilder();
        builder.enabled = false;
        builder.message = "onStopped() code : " + reason;
        LogUtil.report(new VmStatusEntityFactory(builder));
        LogUtil.count(268673025);
        LogUtil.verbose("VmManager", "onStopped() code : " + reason);
        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            newCachedThreadPool.submit(new VmEventTask((VmEventListener) it.next(), 0));
        }
        newCachedThreadPool.shutdown();
        // The listeners are told of the stop before the process exits below.
        try {
            // A timeout or interrupt is ignored and the exit proceeds, so a listener slower than 5
            // seconds can be cut off.
            newCachedThreadPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        this.reporter.broadcastEvent(4098);
        // These stop reasons leave VM data that would break the next start, so it is removed
        if (reason == 7 || reason == 8 || reason == 9 || reason == 10 || reason == 12 || reason == 13 || reason == 14) {
            Context context = this.context;
            VirtualMachineManager manager = context.getSystemService(VirtualMachineManager.class);
            try {
                LogUtil.debug("VmManager", "error: " + reason + " del vm date or vm will start error at next time");
                // Both the VM instance and its data directory are removed. A failure of either
                // step is logged or ignored and does not block the exit.
                manager.delete("OplusSandbox");
            } catch (VirtualMachineException e) {
                LogUtil.logException("VmManager", e);
            }
            // The data path comes from the sandbox database's parsed data and is walked with
            // RecursiveFileDeleter as the visitor.
            String dataPath = (String) ((PaZipParser) SandboxStorage.getDatabase(context).sandbox).parsedData;
            try {
                Files.walkFileTree(Paths.get(dataPath, new String[0]), new RecursiveFileDeleter());
            } catch (IOException ignored) {
            }
        }
        // Status 0 ends the whole process, including this manager and its pools, whatever the stop
        // reason.
        System.exit(0);
    }
}
