/*
 * Drives the connection to the secure-pay sample PA through the Sandbox and reacts to its failure
 * reports. initModule moves ModuleState to 2 and may start the sample content provider once per
 * calendar day. checkAndConnect then either connects at once or has a PaInstallWaiter thread wait
 * until a PA with versionCode 1012 or later exists. connectCallback keeps the remote ISampleStart,
 * registers stateCallback with the comma-joined sampleAppNames and sets state 3; death or error
 * goes to scheduleRetry. stateCallback.onFailed counts each associated call per app, authority and
 * day, enforces limits, and calls the listed content providers.
 */
package com.oplus.privacysandbox.rus.associate;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.internal.ExceptionLogger;
import com.google.gson.internal.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.IConnectCallback;
import com.oplus.privacysandbox.LiveTimeTask;
import com.oplus.privacysandbox.PAInfo;
import com.oplus.privacysandbox.PAInfoFilter;
import com.oplus.privacysandbox.Sandbox;
import com.oplus.securepay.ISampleStart;
import com.oplus.securepay.ISampleStateCallback;

import app.sandbox.CallableRunner;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SampleModule {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile SampleModule instance;
    public final Context context;
    public final ModuleState moduleState = new ModuleState();
    public final Sandbox sandbox;
    /**
     * Null until connectCallback.onSuccess runs; AppNameUpdater reads it to re-register.
     */
    public ISampleStart sampleStart;
    /**
     * Number of consecutive retries made by scheduleRetry, set back to zero once it gives up or a
     * registration succeeds.
     */
    public final AtomicInteger retryCount =
            new AtomicInteger(0);
    public final AssociateUtils associateUtils;
    public final ISampleStateCallback stateCallback =
            new ISampleStateCallback.Stub() {

                @Override
                public void onFailed(int code, String appName) {
                    LogUtil.debug("SampleMod", "onFailed, need to call sample provider");
                    // The count-and-call work is handed to CallableRunner.runAndGet; each
                    // ability's counter key is "appName:authority".
                    CallableRunner.runAndGet(() -> {
                        List associateAbilities =
                                (List) associateUtils.abilityMap.get(appName);
                        // Apps missing from abilityMap return at once and write no counts.
                        if (associateAbilities == null) {
                            LogUtil.debug("associateUtils", appName + " don't hava associate ability");
                            return null;
                        }

                        SharedPreferences prefs = associateUtils.prefs;
                        // Day of year on which the current counting began, or 0 when never stored.
                        long start = prefs.getLong(
                                "first_call_time",
                                0L);
                        String prefsString = prefs.getString("associate_count", "");
                        Gson gson = new Gson();
                        TypeToken token = TypeToken.get(
                                new TypeToken<ConcurrentHashMap<String, Integer>>() {
                                }.getType());
                        Map<String, Integer> countMap = (Map<String, Integer>) (prefsString == null
                                ? null : gson.fromJson(new StringReader(prefsString), token));
                        // Persisted counts are merged into the shared in-memory map. Keys held
                        // only in memory survive, and persisted values win on equal keys.
                        ConcurrentHashMap localCountMap = associateUtils.countMap;
                        if (countMap != null) localCountMap.putAll(countMap);
                        SharedPreferences.Editor edit = prefs.edit();
                        for (Object o : associateAbilities) {
                            AssociateAbility associateAbility = (AssociateAbility) o;
                            // Calendar field 6 is DAY_OF_YEAR, so counting is per calendar day
                            // within a year.
                            int endAsInt = Calendar.getInstance().get(6);
                            String countMapKey =
                                    appName + ":" + associateAbility.getAuthorities();

                            // counting restarts once the day of year differs from the stored one
                            if (endAsInt < start || endAsInt - start >= 1L) {
                                // Example: stored day 45 and today 46 clears the whole map, sets
                                // this key to 1 and stores 46 as the new start. Today 45 takes the
                                // else branch instead.
                                localCountMap.clear();
                                localCountMap.compute(countMapKey, new CountFunction(1));
                                edit.putLong("first_call_time", endAsInt);
                                // the app's other abilities count on from this new day
                                start = endAsInt;
                                LogUtil.debug("associateUtils", "first countMapKey: " + countMapKey +
                                        " , count: " + localCountMap.get(countMapKey));
                            } else {
                                // Mode 0 adds one to the count, and an absent key starts at 1.
                                localCountMap.compute(countMapKey, new CountFunction(0));
                                // A limit of 0 means no limit. With limit 3, counts 1 to 3 pass
                                // and call the provider. The fourth call reaches 4, is clamped
                                // back to 3, is logged as denied and skips the call.
                                if (associateAbility.getAssociateCountLimit() != 0 &&
                                        (int) localCountMap.get(countMapKey) >
                                                associateAbility.getAssociateCountLimit()) {
                                    localCountMap.put(countMapKey,
                                            associateAbility.getAssociateCountLimit());
                                    LogUtil.error("associateUtils",
                                            countMapKey + " Denied: out of ASSOCIATE LIMIT, " +
                                                    "count: " +
                                                    localCountMap.get(countMapKey));
                                    // Only the sample provider authority drops the app from
                                    // sampleAppNames and pushes the shortened comma list to the
                                    // remote through appNameUpdater.
                                    if (Objects.equals(associateAbility.getAuthorities(),
                                            "com.oplus.securepay.SampleProvider")) {
                                        Set sampleAppNames = associateUtils.sampleAppNames;
                                        sampleAppNames.remove(appName);
                                        associateUtils.appNameUpdater
                                                .apply(String.join(",", sampleAppNames));
                                    }
                                    // Skips the component call for this ability only; the
                                    // remaining abilities are still counted.
                                    continue;
                                } else {
                                    LogUtil.debug("associateUtils", countMapKey +
                                            " , count: " + localCountMap.get(countMapKey));
                                }
                            }

                            // Only ContentProvider entries trigger work; the other listed types
                            // and unknown types do nothing.
                            switch (associateAbility.getComponentType()) {
                                case "ContentProvider":
                                    ContentProviderClient client = null;
                                    try {
                                        LogUtil.debug("associateUtils", "contentProviderCall: " +
                                                associateAbility.getAuthorities());
                                        client = associateUtils.context.getContentResolver()
                                                .acquireUnstableContentProviderClient(
                                                        associateAbility.getAuthorities());
                                        // A null client, meaning no provider resolves for the
                                        // authority, skips the call; close in finally always
                                        // releases a client that was acquired.
                                        if (client != null) {
                                            client.call(associateAbility.getMethod(),
                                                    associateAbility.getArg(), null);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.error("associateUtils", "contentProviderCall Exception" +
                                                ": " +
                                                e.getMessage());
                                        LogUtil.logException("associateUtils", e);
                                    } finally {
                                        if (client != null) {
                                            client.close();
                                        }
                                    }
                                    break;
                                case "Service":
                                case "BroadcastReceiver":
                                case "Activity":
                                default:
                                    break;
                            }
                        }

                        // The whole map, including other apps' counts, is written back as JSON,
                        // and apply stores it asynchronously.
                        edit.putString("associate_count", gson.toJson(localCountMap));
                        edit.apply();
                        return null;
                    });
                }

                @Override
                public void onReady(int code) {
                    LogUtil.debug("SampleMod", "onReady, do nothing");
                }
            };

    /**
     * Flipped by compare-and-set in initModule, so the daily provider start is attempted at most
     * once per SampleModule instance.
     */
    public final AtomicBoolean providerCallGuard =
            new AtomicBoolean(false);

    public final IConnectCallback connectCallback =
            new IConnectCallback.Stub() {
                @Override
                public void onDeath(CalleeInfo calleeInfo) {
                    LogUtil.error(
                            "SampleMod",
                            "getBinder onDeath");
                    // Both death and error of the connection go through the same bounded retry.
                    scheduleRetry(SampleModule.this);
                }

                @Override
                public void onError(
                        CalleeInfo calleeInfo, int error, String msg) {
                    LogUtil.error(
                            "SampleMod",
                            "getBinder onError,msg:" + error + msg);
                    scheduleRetry(SampleModule.this);
                }

                @Override
                public void onSuccess(
                        CalleeInfo calleeInfo,
                        IBinder remoteBinder) {
                    LogUtil.debug(
                            "SampleMod",
                            "bindSecAppRemoteIBinder onSuccess");
                    sampleStart = ISampleStart.Stub.asInterface(remoteBinder);
                    try {
                        String appNameStr = String.join(",",
                                associateUtils.sampleAppNames);
                        LogUtil.debug("SampleMod", "appName List: " + appNameStr);
                        // A registration failure puts the state back to 1, so a later initModule
                        // connects and registers again.
                        sampleStart.registerStartStatus(stateCallback, appNameStr);
                        synchronized (moduleState) {
                            moduleState.state = 3;
                        }
                        retryCount.set(0);
                    } catch (Exception e) {
                        ExceptionLogger.log(e, new StringBuilder("ISampleStart register error: "), "SampleMod");
                        moduleState.reset();
                    }
                }
            };

    public SampleModule(Context context, Sandbox sandbox) {
        this.context = context;
        this.sandbox = sandbox;

        // Shares the AssociateUtils singleton and installs the updater so that limit denials in
        // onFailed can re-register the app list.
        associateUtils = AssociateUtils.getInstance(context);
        associateUtils.appNameUpdater = new AppNameUpdater(this);
    }

    /**
     * The first caller's context and sandbox are kept, and later arguments are ignored.
     */
    public static SampleModule getInstance(Context context, Sandbox sandbox) {
        if (instance == null) {
            synchronized (SampleModule.class) {
                if (instance == null) {
                    instance = new SampleModule(context, sandbox);
                }
            }
        }
        return instance;
    }

    /**
     * Allows up to four retries. Counts 0, 1, 2 and 3 each start a thread running LiveTimeTask(1,
     * module) and then increment. At count 4 the state returns to 1 and the counter is zeroed, so
     * a later initModule can start over.
     */
    public static void scheduleRetry(SampleModule module) {
        AtomicInteger retryCount = module.retryCount;
        if (retryCount.get() > 3) {
            module.moduleState.reset();
            retryCount.set(0);
        } else {
            new Thread(new LiveTimeTask(1, module)).start();
            retryCount.incrementAndGet();
        }
    }

    /**
     * Only whether the request was accepted is checked here; the real outcome arrives later on
     * connectCallback.
     */
    public final void connectSamplePa() throws RemoteException {
        boolean status =
                sandbox.connectPA("com.coloros.securepay",
                        "com.securepay.sample.secApp",
                        "com.oplus.securepay.ISampleStart", connectCallback);
        if (!status) {
            LogUtil.debug("SampleMod", "connectSamplePa, failed. reset status");
            // currently failed, reset state to 1
            moduleState.reset();
        }
    }

    /**
     * Calls method_start_sample on the sample provider with the string "com.oplus.privacysandbox"
     * as argument. Failures are logged and never thrown to the caller.
     */
    public final void startSampleProvider() {
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver()
                    .acquireUnstableContentProviderClient("com.oplus.securepay.SampleProvider");
            if (client != null) client.call("method_start_sample", "com" + ".oplus" + ".privacysandbox", null);
        } catch (Exception e) {
            LogUtil.error("SampleMod", "contentProviderCall Exception: " + e.getMessage());
            LogUtil.logException("SampleMod", e);
        } finally {
            if (client != null) client.close();
        }
    }

    public final void checkAndConnect(String pkgName) throws RemoteException {
        PAInfoFilter filter = new PAInfoFilter();
        filter.appId = pkgName;
        filter.category = "";
        List paInfoList = sandbox.queryPaInfo(filter);
        // An empty query result, or a first entry with versionCode below 1012, counts as the PA
        // being absent.
        if (paInfoList == null || paInfoList.isEmpty() || ((PAInfo) paInfoList.get(0)).versionCode < 1012L) {
            LogUtil.debug("SampleMod", "samplePa not exist, first waiting for install");
            // Starts the provider first, then polls on a background thread that calls
            // connectSamplePa once the PA appears.
            startSampleProvider();
            new Thread(new PaInstallWaiter(this, filter)).start();
        } else {
            LogUtil.debug("SampleMod", "samplePa exist, register callback");
            connectSamplePa();
        }
    }

    public final void initModule(String pkgName) {
        synchronized (moduleState) {
            // States 2 and 3 mean an init is already running or registration has succeeded, so
            // repeated calls return here.
            if (moduleState.state == 2 || moduleState.state ==
                    3) {
                LogUtil.debug("SampleMod", "should not enter initModule");
                return;
            }
            moduleState.state = 2;
        }

        LogUtil.debug("SampleMod", "init Sample Module");

        // The early returns put the state back to 1, so a later initModule can try again.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            moduleState.reset();
            return;
        }

        ProviderInfo info =
                packageManager.resolveContentProvider("com.oplus.securepay.SampleProvider", 0);
        if (info == null) {
            LogUtil.error("SampleMod", "sample provider is not exist");
            moduleState.reset();
            return;
        }
        // Package of whoever provides the sample authority; it becomes the PA app id queried in
        // checkAndConnect.
        String samplePaPackageName = info.applicationInfo.packageName;
        LogUtil.debug("SampleMod", "sample provider pkg: " + samplePaPackageName);
        // Entered only when that package differs from pkgName and providerCallGuard flips from
        // false to true. Because of short-circuiting, the guard is left untouched when the
        // packages match.
        if (!(samplePaPackageName.equals(pkgName) || !providerCallGuard.compareAndSet(false, true))) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "samplemod_sp",
                    Context.MODE_PRIVATE);
            long lastTs = prefs.getLong("call_sample_once_timestamp", 0L);
            long currTs = System.currentTimeMillis();
            // Both timestamps are cut to local midnight so they compare by calendar day. A last
            // call at 23:50 and now at 00:10 the next day differ and trigger a call; two times on
            // the same day do not. A stored 0 never equals today.
            Calendar lastTsDay = Calendar.getInstance();
            lastTsDay.setTimeInMillis(lastTs);
            lastTsDay.set(Calendar.HOUR_OF_DAY, 0);
            lastTsDay.set(Calendar.MINUTE, 0);
            lastTsDay.set(Calendar.SECOND, 0);
            lastTsDay.set(Calendar.MILLISECOND, 0);
            Calendar currTsDay = Calendar.getInstance();
            currTsDay.setTimeInMillis(currTs); // 原始时间

            // 单独保存原始时间的副本
            Calendar currTsRaw = (Calendar) currTsDay.clone();

            // 再修改为“当天0点”
            currTsDay.set(Calendar.HOUR_OF_DAY, 0);
            currTsDay.set(Calendar.MINUTE, 0);
            currTsDay.set(Calendar.SECOND, 0);
            currTsDay.set(Calendar.MILLISECOND, 0);
            if (!lastTsDay.equals(currTsDay)) {
                LogUtil.debug("SampleMod", "callSampleProviderOnce at " +
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                                currTsRaw.getTime()));
                startSampleProvider();
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the raw current time; only its day matters in the next comparison.
                editor.putLong("call_sample_once_timestamp", currTs);
                editor.apply();
            }
        }

        // Sandbox calls run under this process's identity rather than the binder caller's, and the
        // finally block restores it even when checkAndConnect throws.
        long callingIdentity = Binder.clearCallingIdentity();
        try {
            checkAndConnect(samplePaPackageName);
        } catch (Exception e) {
            // Any failure returns the state to 1 so the next initModule can try again.
            moduleState.reset();
            LogUtil.error("SampleMod", e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(callingIdentity);
        }
    }
}
