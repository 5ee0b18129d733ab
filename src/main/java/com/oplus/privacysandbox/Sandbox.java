/*
 * Runs the sandbox binder service as one lazily built instance per process. The constructor wires
 * PAManager, AvfSandboxControl, PermissionManager and an InstallManager cache to the same
 * SandboxStorage holder. It subscribes the cache's observers to the entity stores, registers
 * channel listeners, schedules an initial load task and joins VmManager's listeners. Most binder
 * calls build a CallerInfo for the caller, report a usage event, check arguments and hand off to
 * PAManager. mVmReady is flipped by the VM callbacks; it gates connectPA and decides whether a new
 * listener is told at once that the VM is up.
 */
package com.oplus.privacysandbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.pa.PAEntityMatcher;
import com.oplus.privacysandbox.pa.ListResultCallback;
import com.oplus.privacysandbox.pa.InstallTimeoutTask;
import com.oplus.privacysandbox.pa.PAManager;
import com.oplus.privacysandbox.pa.PermissionManager;
import com.oplus.privacysandbox.pa.RemoteBinderDelegate;
import com.oplus.privacysandbox.pa.PermissionFilter;
import com.oplus.privacysandbox.rus.associate.SampleModule;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;
import com.oplus.privacysandbox.utils.dataoncommon.event.BigDataPAManager;
import com.oplus.privacysandbox.zip.PermissionConfig;

import app.bigdata.entity.AvfExceptionEntityFactory;
import app.bigdata.entity.VmStatusEntityBuilder;
import app.bigdata.entity.PaEntityFactory;
import app.privacy.install.AvfNotInstalledFilter;
import app.privacy.install.EntityListObserver;
import app.privacy.install.ChannelListener;
import file.copier.FileCopyTask;
import app.privacy.install.InstallManager;
import sandbox.SandboxStorage;
import csv.BaseEntityDao;
import pa.storage.query.PaEntityDao;
import pa.storage.query.PaAppOrCategoryPredicate;
import pa.storage.query.PaCategoryAppPredicate;
import transport.Transport;
import handler.HandlerProvider;
import app.privacy.install.InstallTask;
import app.sandbox.PackageSignatureUtils;
import app.privacy.internal.BinderOrCertFilter;
import app.privacy.internal.PaInstallManager;
import remote.ListenerAction;
import remote.RemoteInvocationHandler;
import app.vm.VmManager;
import app.vm.VmEventListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Acts both as the ISandbox binder stub and as a VmEventListener; the listener side only receives
 * events after the constructor adds the instance to VmManager's listener list.
 */
public class Sandbox extends ISandbox.Stub implements VmEventListener {
    private static final String TAG = "Sandbox";

    private static final String GET_PKG_ERR_MSG = "Get the package name of caller failed.";

    /**
     * Maps each connect callback's binder to its RemoteBinderDelegate, whose implBinder is handed
     * back on a repeat connect; entries are removed in disconnectPAInner, which also runs when the
     * caller dies.
     */
    static Map<IBinder, RemoteBinderDelegate> sRemoteBinderDelegateMaps;

    public final Context mContext;

    public final PAManager mPackageManager;

    private final VmManager mVmManager;

    /**
     * Starts false and is set only by onVmStarted and cleared by onVmStopped; connectPA refuses
     * all requests while it is false.
     */
    private final AtomicBoolean mVmReady = new AtomicBoolean(false);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile Sandbox sSandbox;

    private final LiveManager mLiveManager;

    /**
     * Reached only through getInstance, so the stores, cache observers, channel listeners and VM
     * registration set up here exist once per process.
     */
    private Sandbox(Context context) {
        // The application context is kept rather than the passed one, so the long-lived singleton
        // does not hold a shorter-lived context.
        mContext = context.getApplicationContext();
        final PAManager packageManager = new PAManager();
        // One holder whose paStore, paDeprecatedStore and paPermissionStore fields are read as
        // DAOs; both PAManager and PermissionManager keep it as storageHolder.
        SandboxBinderCallback storage =  SandboxStorage.getDatabase(context);

        packageManager.storageHolder = storage;
        AvfSandboxControl avfSandbox = new AvfSandboxControl(context, packageManager);
        packageManager.avfControl = avfSandbox;
        final PermissionManager rulesManager = new PermissionManager();
        rulesManager.storageHolder = storage;
        packageManager.permissionManager = rulesManager;

        // add cache
        InstallManager cacheManager = new InstallManager();
        // All cache flags start cleared; the channel listeners created next report to this same
        // InstallManager.
        cacheManager.installRunning = false;
        cacheManager.vacuumRunning = false;
        cacheManager.channelConnected = false;
        cacheManager.controlConnected = false;
        // Two listeners share the cache manager and differ only by channel type: one goes to the
        // Transport, the other to the AVF sandbox control.
        ChannelListener installCallback = new ChannelListener(cacheManager, ChannelListener.TYPE_DATA_CHANNEL);
        ChannelListener vmCallback = new ChannelListener(cacheManager, ChannelListener.TYPE_CONTROL_CHANNEL);
        // DB callback
        EntityListObserver PAEntityCallback = new EntityListObserver(cacheManager,1);  // PAEntity
        EntityListObserver DPAEntityCallback = new EntityListObserver(cacheManager,0);  // PADeprecatedEntity
        cacheManager.context = context;
        SandboxBinderCallback storage2 =  SandboxStorage.getDatabase(context);
        cacheManager.paStorage = storage2;
        cacheManager.pendingEntities = new ArrayList();
        cacheManager.deprecatedEntities = new ArrayList();
        cacheManager.installedSet = new com.google.gson.ContextHolder();
        ((PaEntityDao) storage2.paStore).subscribe(PAEntityCallback, new AvfNotInstalledFilter(0), PAEntity.class);
        ((PaEntityDao) storage2.paDeprecatedStore).subscribe(DPAEntityCallback, null, PADeprecatedEntity.class);
        // The cache gets the same AvfSandboxControl that PAManager uses, so both talk to one VM
        // connection.
        cacheManager.sandboxControl = avfSandbox;
        // The Transport's callback list is changed under its own monitor; notifyConnection is then
        // called for the new listener outside that lock.
        Transport connSetup = Transport.getInstance();
        synchronized (connSetup) {
            connSetup.callbacks.add(installCallback);
        }
        connSetup.notifyConnection(installCallback);
        avfSandbox.registerConnectEventListener(vmCallback);

        // Created only after both DAO subscriptions and both channel listeners are in place, so
        // the initial load happens with the cache already observing changes.
        InstallTask loadTask = new InstallTask(cacheManager, InstallTask.TT_LOAD);
        // Runs the task at once when already on the handler's thread, else posts it
        if (HandlerProvider.getHandler().getLooper().isCurrentThread()) {
            loadTask.run();
        } else {
            HandlerProvider.getHandler().post(loadTask);
        }

        packageManager.context = context;
        mPackageManager = packageManager;

        // Created once here; since the constructor runs once per process, the static map is not
        // replaced later.
        sRemoteBinderDelegateMaps = new ConcurrentHashMap<>();
        // Double-checked creation of the shared VmManager under the VmManager class lock, so only
        // one VmManager is made even if several threads get here.
        if (VmManager.instance == null) {
            synchronized (VmManager.class) {
                if (VmManager.instance == null) {
                    VmManager.instance = new VmManager(context);
                }
            }
        }
        mVmManager = VmManager.instance;
        // From here on onVmStarted, onVmStopped and onVmDataCorruption below are driven by
        // VmManager.
        mVmManager.listeners.add(this);
        mLiveManager = new LiveManager(context);
    }

    /**
     * A static bridge that lets code outside the class reach the private visibility check for a
     * given Sandbox instance.
     */
    public static boolean isPaVisible(Sandbox sandbox, String packageName, int uid, CallerInfo caller,
            PAEntity entity) {
        return sandbox.isPaVisibleToCaller(packageName, uid, caller, entity);
    }

    /**
     * A static bridge to the private handler that cleans up a connection whose caller process
     * died.
     */
    public static void onConnectCallerDied(Sandbox sandbox, CallerInfo caller, IConnectCallback callback) {
        sandbox.handleConnectCallerDeath(caller, callback);
    }

    /**
     * A static bridge to the private handler that unregisters a listener whose caller process
     * died.
     */
    public static void onListenerCallerDied(Sandbox sandbox, CallerInfo caller, IEventListener listener) {
        sandbox.handleListenerCallerDeath(caller, listener);
    }

    /**
     * Double-checked lazy creation; only the first call's context is used, and later calls get the
     * same instance whatever context they pass.
     */
    public static Sandbox getInstance(Context context) {
        if (null == sSandbox) {
            synchronized (Sandbox.class) {
                if (null == sSandbox) {
                    sSandbox = new Sandbox(context);
                }
            }
        }
        return sSandbox;
    }

    /**
     * Builds the singleton first if needed, so this can be the first call in the process.
     */
    public static void tryStartVm(Context context,String pkg) {
        Sandbox sandbox = getInstance(context);
        sandbox.mVmManager.startVm(pkg);
    }

    public static void tryStopVm(Context context) {
        Sandbox sandbox = getInstance(context);
        sandbox.mVmManager.stopVm();
    }

    @Override
    public boolean connectPA(String initiatorName, String PAName, String description, IConnectCallback callback) throws RemoteException {
        CallerInfo caller = PackageSignatureUtils.buildCallerInfo(mContext);
        LogUtil.info(TAG, caller.name +" uid: " + caller.uid
                + " connectPA() enter, callback @" + callback);
        if (!mVmReady.get()) {
            LogUtil.error(TAG, "connectPA() IN,but vm not ready");
            return false;
        }
        if (SandboxStorage.isNullOrEmpty(initiatorName) || SandboxStorage.isNullOrEmpty(PAName)
                || SandboxStorage.isNullOrEmpty(description) || null == callback) {
            LogUtil.error(TAG, "connectPA() IN,invalid parameters");
            return false;
        }
        CalleeInfo callee = new CalleeInfo();
        callee.name = initiatorName;
        callee.PA = PAName;
        callee.description = description;
        // The callback's binder is both the cache key and the death-notification target.
        IBinder clientDeathBinder = callback.asBinder();
        // A cached callback gets the stored implBinder back with no entity lookup, no permission
        // check and no second death link.
        if (sRemoteBinderDelegateMaps.containsKey(clientDeathBinder)) {
            LogUtil.verbose(TAG, "bindSecAppRemoteIBinder use cache");
            callback.onSuccess(callee, sRemoteBinderDelegateMaps.get(clientDeathBinder).implBinder);
            return true;
        }
        // The trailing 0 marks this as a connect-callback death; setEventListener registers its
        // listener with 1.
        clientDeathBinder.linkToDeath(new SandboxDeathRecipient(this, caller, callback, 0), 0);
        PAManager packageManager = mPackageManager;
        // The holder object is reused as a carrier: it takes the Sandbox, the client callback, the
        // callee and the caller into the bind or wait path.
        SandboxBinderCallback binderCallback = new SandboxBinderCallback();
        binderCallback.sandbox = this;
        binderCallback.paStore = callback;
        binderCallback.paDeprecatedStore = callee;
        binderCallback.paPermissionStore = caller;

        String packageName = callee.name;
        String PAId = callee.PA;
        String PAAlias = callee.description;
        int errorCode = 0;
        SandboxBinderCallback storage = packageManager.storageHolder;
        PAEntity PAEntity = ((PaEntityDao) storage.paStore).findLatestByPaId(packageName, PAId);
        // Example: caller "a" with uid 10100 asks for its own PA, but the stored entity has uid
        // 10200; the second branch sets 65543, the same code as a missing entity or zip.
        if (null == PAEntity || null == PAEntity.mZipFile) {
            LogUtil.error("PAManager", packageName + "/" + PAId + " is not exist PAEntity:" + PAEntity);
            errorCode = 65543;
        } else if (packageName.equals(caller.name) && PAEntity.mUid != caller.uid) {
            LogUtil.error("PAManager", packageName + "/" + PAId + " is not exist PAEntity:");
            errorCode = 65543;
        } else if (caller.name.equals(packageName) || (packageManager.permissionManager.checkAccess(caller, packageName, PAId, PAAlias, 1))) {
            // An entity already installed in the VM is bound right away, and the bind's return
            // value becomes the error code.
            if (PAEntity.mAvfInstalled) {
                errorCode = packageManager.avfControl.bindSecAppRemoteIBinder(caller, callee, PAEntity.mZipFile,binderCallback);
            } else {
                // Wait for the PA to be installed in the VM, giving up after the timeout below
                AtomicBoolean loop = new AtomicBoolean(true);
                // The observer listens for changes to this entity through PAEntityMatcher, and the
                // timeout task posted for 2000 ms holds the same loop flag and binder callback.
                ListResultCallback _observable = new ListResultCallback(packageManager, loop, caller, callee, PAEntity, binderCallback);
                ((PaEntityDao) storage.paStore).subscribe(_observable, new PAEntityMatcher(PAEntity), PAEntity.class);
                HandlerProvider.getHandler().postDelayed(new InstallTimeoutTask(packageManager,_observable,loop,packageName, PAId,binderCallback), 2000L);
            }
        } else {
            LogUtil.error("PAManager", caller.name + " bind to "
                    + packageName + "/" + PAId + "/" + PAAlias + " denied." + 65544);
            errorCode = 65544;
        }
        // Any nonzero code, whether from lookup, permission or bind, is recorded; the method still
        // returns true.
        if (0 != errorCode) {
            connectPAExceptionRecord(caller, callee, "Failed to connect PA, error code: " + errorCode);
        }
        return true;
    }

    /**
     * Builds "caller connect to name/PA/description failed, error msg: ..." and sends it to the
     * log, to a big-data exception report with source connectPA, and to a fixed event counter.
     */
    final void connectPAExceptionRecord(CallerInfo caller, CalleeInfo callee, String errMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append(caller.name).append(" connect to ")
                .append(callee.name).append("/").append(callee.PA)
                .append("/").append(callee.description);
        sb.append(" failed, error msg: ").append(errMsg);
        String errMsgDescription = sb.toString();
        LogUtil.error(TAG, errMsgDescription);

        com.google.gson.internal.PaZipParser printer = new com.google.gson.internal.PaZipParser();
        printer.source = "connectPA";
        printer.parsedData = errMsgDescription;
        LogUtil.report(new AvfExceptionEntityFactory(printer));

        LogUtil.count(268673025);

    }

    @Override
    public void disconnectPA(IConnectCallback callback) {
        LogUtil.info(TAG,"disconnectPA() enter.");
        if (null == callback) {
            LogUtil.error(TAG,"disconnectPA error parameters");
            return;
        }
        disconnectPAInner(callback);
    }

    final void disconnectPAInner(IConnectCallback callback) {
        final IBinder binder;
        synchronized (this) {
            LogUtil.info(TAG,"disconnectPAInner() callback @ " + callback);
            // The remove runs under this lock, so when a disconnect and a death notification race
            // for one callback, only one of them gets the delegate and unbinds.
            binder = sRemoteBinderDelegateMaps.remove(callback.asBinder());
        }

        if (null == binder) {
            return;
        }

        RemoteBinderDelegate delegate = (RemoteBinderDelegate) binder;
        LogUtil.info("PARemoteBinderDelegate","unbind() enter.");
        // Teardown order: unbind the VM-side binder, clear the handler's binder under its lock,
        // and only then run ListenerAction(0) over the handler's listeners.
        delegate.sandboxControl.unbindSecAppRemoteIBinder(delegate.remoteBinder);
        RemoteInvocationHandler dh = delegate.invocationHandler;
        // The VM binder is cleared under the handler's lock, so a call through the proxy that
        // holds that lock never sees a half-cleared connection.
        synchronized (dh) {
            dh.remoteBinder = null;
        }
        dh.listeners.forEach(new ListenerAction(0));
    }

    /**
     * Runs from a binder death notification, so every exception is caught and logged instead of
     * reaching the binder thread.
     */
    private void handleConnectCallerDeath(CallerInfo caller, IConnectCallback callback) {
        LogUtil.error(TAG, "The caller {" + caller.name + "} has dead, callback @" + callback);
        try {
            disconnectPAInner(callback);
        } catch (Exception e) {
            com.google.gson.internal.ExceptionLogger.log(e, new StringBuilder("Disconnect the PA failed, because of "), TAG);
        }
    }

    @Override
    public List<PAInfo> queryPaInfo(PAInfoFilter filter) {
        LogUtil.debug(TAG,"queryPaInfo :" + filter);
        CallerInfo caller = PackageSignatureUtils.buildCallerInfo(mContext);
        String packageName = caller.name;
        // Calls from this app's own uid are not reported as usage events.
        if (mContext.getApplicationInfo().uid != caller.uid) {
            PaInstallManager entity = new PaInstallManager();
            entity.lock = packageName;
            entity.captured = BigDataPAManager.PAType.QUERY.mValue;
            entity.listeners = "queryPaInfo";
            LogUtil.report(new PaEntityFactory(entity));
        }
        if (packageName == null) {
            LogUtil.error(TAG, "Get the package name of caller failed");
            return null;
        }

        List<PAEntity> entities;
        if (null == filter || (filter.appId.isEmpty() && filter.category.isEmpty())) {
            entities = mPackageManager.queryAllEntities();
        } else if (!filter.appId.isEmpty() && !filter.category.isEmpty()) {
            BaseEntityDao dao = (BaseEntityDao) mPackageManager.storageHolder.paStore;
            PaCategoryAppPredicate condition = new PaCategoryAppPredicate(filter.category, 0, filter.appId);
            entities = dao.table.query(condition, PAEntity.class);
            // An empty query result is turned into null, which the method then returns as null
            // rather than an empty list.
            if (entities == null || entities.isEmpty()) {
                LogUtil.info("PAManager", "queryPaInfoByAppIdWithCategory,There is not sec app info");
                entities = null;
            }
        } else if (!filter.appId.isEmpty()) {
            entities = mPackageManager.queryEntitiesByAppId(filter.appId);
        } else {
            BaseEntityDao dao = (BaseEntityDao) mPackageManager.storageHolder.paStore;
            PaAppOrCategoryPredicate condition = new PaAppOrCategoryPredicate(filter.category, 1);
            entities = dao.table.query(condition, PAEntity.class);
            if (entities == null || entities.isEmpty()) {
                LogUtil.info("PAManager", "queryPaInfoByCategory,There is not sec app info");
                entities = null;
            }
        }
        if (null == entities) {
            return null;
        }
        // Filter
        int uid = caller.uid;
        // Each entity passes through isPaVisibleToCaller with the caller's package and uid before
        // mapping.
        return (List) entities.stream().filter((new SandboxPredicate(this,packageName,uid,caller))).map(new SandboxFunction(0)).collect(Collectors.toList());
    }

    /**
     * The owner package sees its PA only when the stored uid matches, which hides entries left
     * from a reinstall under a new uid. Any other caller needs a permission row for the app and PA
     * that PermissionFilter accepts for the caller. A null permission result returns false, and an
     * empty one also gives false through anyMatch.
     */
    private boolean isPaVisibleToCaller(String packageName, int uid, CallerInfo caller,PAEntity entity) {
        LogUtil.verbose(TAG,"entity " + entity.mAppId + entity.mUid);
        LogUtil.verbose(TAG,"caller " + packageName + uid);
        if (entity.mAppId.equals(packageName)) {
            return entity.mUid == uid;
        }
        String appId = entity.mAppId;
        String PAId = entity.mPAId;
        if (caller.name.equals(appId)) {
            return true;
        }
        BaseEntityDao permissionDao = (BaseEntityDao) mPackageManager.permissionManager.storageHolder.paPermissionStore;
        PaCategoryAppPredicate condition = new PaCategoryAppPredicate(appId, 2, PAId);
        Collection permissions = permissionDao.table.query(condition, PAPermissionEntity.class);
        if (permissions == null) {
            LogUtil.debug("PAPermission", appId + "/" + PAId + " has not any permission list.");
            return false;
        }
        return permissions.stream().anyMatch(new PermissionFilter(caller));
    }

    @Override
    public boolean setPARules(ParcelFileDescriptor pfd) {
        CallerInfo caller = PackageSignatureUtils.buildCallerInfo(mContext);
        LogUtil.info(TAG,caller.name + "["+caller.finger+"]"+ " uid = " + caller.uid + " setPARules() enter");
        PaInstallManager entity = new PaInstallManager();
        entity.lock = caller.name;
        entity.captured = BigDataPAManager.PAType.PERMISSION.mValue;
        entity.listeners = "set setPARules";
        LogUtil.report(new PaEntityFactory(entity));
        if (null == pfd) {
            LogUtil.error(TAG,"setPARules error parameters");
            return false;
        }
        Gson gson = new Gson();
        ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        InputStreamReader reader = new InputStreamReader(is,StandardCharsets.UTF_8);
        int errorCode;
        // Closing the reader closes the AutoCloseInputStream, which also closes the descriptor, on
        // both success and failure.
        try (reader) {
            PermissionConfig permissionConfig = gson.fromJson(reader, PermissionConfig.class);
            PAManager packageManager = mPackageManager;
            errorCode = packageManager.updatePermissions(caller.name, caller.uid, permissionConfig);
            if (0 != errorCode) {
                LogUtil.debug(TAG, "Set the permission[" + permissionConfig + "] failed, error code : " + errorCode);
            }
        } catch (Exception exception) {
            LogUtil.error(TAG,"error permissionConfig json format");
            return false;
        }
        return errorCode == 0;
    }

    @Override
    public boolean installPA(ParcelFileDescriptor pfd, IInstallCallback callback) {
        CallerInfo caller = PackageSignatureUtils.buildCallerInfo(mContext);
        LogUtil.info(TAG,caller.name + " uid = "+caller.uid+" installPA() enter");
        PaInstallManager entity = new PaInstallManager();
        entity.lock = caller.name;
        entity.captured = BigDataPAManager.PAType.INSTALL.mValue;
        entity.listeners = "installPA";
        LogUtil.report(new PaEntityFactory(entity));
        if (null == pfd || null == callback) {
            LogUtil.error(TAG,"installPA error parameters");
            return false;
        }
        if (!pfd.getFileDescriptor().valid()) {
            return false;
        }
        Context context = mContext;
        ExecutorService service = Executors.newCachedThreadPool();
        FileDescriptor fileDescriptor = pfd.getFileDescriptor();
        PaInstallManager iap = new PaInstallManager(this, caller,callback,1);
        // The directory is named by package and uid, so the same package under two uids writes to
        // separate directories.
        File daemonDir = new File(context.getDataDir(), caller.name + "_" + caller.uid);
        if (daemonDir.exists() || daemonDir.mkdirs()) {
            // The name follows the pattern year, month, day, underscore, then
            // hour-minute-second-millisecond and ".zip", so copies made within one millisecond of
            // each other would share a name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH-mm-ss-SSS", Locale.CHINA);
            String fileName = sdf.format(Calendar.getInstance(Locale.CHINA).getTime()) + ".zip";
            // The holder object is reused as a copy request: target directory, source descriptor,
            // result handler and file name.
            SandboxBinderCallback copyRequest = new SandboxBinderCallback();
            copyRequest.paStore = daemonDir.getAbsolutePath();
            copyRequest.paPermissionStore = fileDescriptor;
            copyRequest.sandbox = iap;
            copyRequest.paDeprecatedStore = fileName;
            service.submit(new FileCopyTask(copyRequest));
        } else {
            iap.onInstallFailed(65537, null);
        }
        return true;
    }


    @Override
    public boolean uninstallPA(String PAId) {
        LogUtil.info(TAG,"uninstallPA() enter.");
        String packageName = PackageSignatureUtils.getCallingPackageName(mContext);
        PaInstallManager entity = new PaInstallManager();
        entity.lock = packageName;
        entity.captured = BigDataPAManager.PAType.UNINSTALL.mValue;
        entity.listeners = "uninstallPA";
        LogUtil.report(new PaEntityFactory(entity));
        if (packageName == null) {
            LogUtil.error(TAG, GET_PKG_ERR_MSG);
            return false;
        }
        int uid = Binder.getCallingUid();
        return mPackageManager.uninstall(packageName, uid, PAId) == 0;
    }

    @Override
    public void setEventListener(IEventListener listener) {
        if (null == listener) {
            return;
        }
        CallerInfo caller = PackageSignatureUtils.buildCallerInfo(mContext);
        LogUtil.info(TAG,caller.name + " uid: " + caller.uid + " setEventListener() enter." +
                " listener@" + listener + " asBinder@" + listener.asBinder());
        SampleModule.getInstance(mContext, this).initModule(caller.name);
        LiveManager liveManager = mLiveManager;
        synchronized (liveManager) {
            // Reschedules the process exit liveTimeLimit seconds ahead while holding the
            // LiveManager monitor.
            liveManager.scheduleExit(liveManager.liveTimeLimit, TimeUnit.SECONDS);
        }
        LogUtil.info(TAG, "countListener = " + PaInstallManager.getInstance(mContext).countListeners());
        PaInstallManager registry = PaInstallManager.getInstance(mContext);
        String name = caller.name;
        boolean added;
        // The lookup and the add happen under one hold of the registry lock (the inner blocks
        // re-enter it), so two concurrent registrations of one listener cannot both add it.
        synchronized (registry.lock) {
            boolean registered = false;
            synchronized (registry.lock) {
                Collection listeners = (List) ((Map) registry.listeners).get(name);
                if (listeners != null) {
                    registered = listeners.stream().anyMatch(new BinderOrCertFilter(0, listener));
                }
            }
            if (registered) {
                added = false;
            } else {
                synchronized (registry.lock) {
                    ((List) ((Map) registry.listeners).computeIfAbsent(name, new SandboxFunction(2))).add(listener);
                }
                added = true;
            }
        }
        mVmManager.startVm(caller.name);
        if (!added) {
            return;
        }
        PAManager packageManager = mPackageManager;
        Context context = mContext;
        // Example: an entity for app "x" stored with uid 10100 whose package now has uid 10200, or
        // whose package is gone (NameNotFoundException), is uninstalled; a package with a matching
        // uid is kept.
        List<PAEntity> entities = packageManager.queryAllEntities();
        if (entities != null) {
            // Remove the PAs whose owning app is gone or has been reinstalled under another uid
            for (PAEntity entity : entities) {
                String appId = entity.mAppId;
                int uid = entity.mUid;
                PackageManager systemPackageManager = context.getPackageManager();
                boolean valid = false;
                try {
                    PackageInfo packageInfo = systemPackageManager.getPackageInfo(appId, 0);
                    if (packageInfo != null) {
                        valid = uid == packageInfo.applicationInfo.uid;
                        if (!valid) {
                            LogUtil.error("PackageUtils",
                                    appId + " uid changed from " + uid + " to " + packageInfo.applicationInfo.uid);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.error("PackageUtils", appId + " not found!");
                }
                if (valid) {
                    continue;
                }
                packageManager.uninstall(entity.mAppId,entity.mUid,entity.mPAId);
            }
        }
        try {
            // A failed death link is only logged; the listener stays registered.
            listener.asBinder().linkToDeath(new SandboxDeathRecipient(this, caller, listener,1), 0);
        } catch (Exception e) {
            LogUtil.logException(TAG,e);
        }
        // A listener that registers after onVmStarted has already run is sent event 4097 right
        // away, so it does not have to wait for another start.
        if (mVmReady.get()) {
            try {
                LogUtil.debug(TAG," notify caller vm started.");
                listener.onEvent(4097,null);
            } catch (Exception e) {
                LogUtil.logException(TAG,e);
            }
        }
    }

    /**
     * Removes the dead listener from its package's list; computeIfAbsent with SandboxFunction(1)
     * makes sure a list exists, so remove never runs on null. When no listeners remain across all
     * packages, it reports how long the process lived and ends the process with System.exit(0).
     */
    private void handleListenerCallerDeath(CallerInfo caller, IEventListener listener) {
        LogUtil.info(TAG, "caller (" + caller.name + ") died, listener@" + listener + " asBinder@" + listener.asBinder());
        PaInstallManager registry = PaInstallManager.getInstance(mContext);
        String name = caller.name;
        synchronized (registry.lock) {
            ((List) ((Map) registry.listeners).computeIfAbsent(name, new SandboxFunction(1))).remove(listener);
        }
        int countListener = PaInstallManager.getInstance(mContext).countListeners();
        LogUtil.info(TAG, "countListener = " + countListener);
        if (countListener == 0) {
            LiveManager liveManager = mLiveManager;
            LogUtil.debug("LiveManager", "exit by self immediately");
            // The live time is in seconds since firstTimeSeconds; for example, a first time of
            // 1000 and a current time of 1600 s gives 600.
            long liveTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - liveManager.firstTimeSeconds;
            VmStatusEntityBuilder event = new VmStatusEntityBuilder();
            event.enabled = false;
            event.message = "liveTime_Exit";
            event.timeout = liveTime;
            LogUtil.report(event.build());
            System.exit(0);
        }
    }

    @Override
    public void onVmStarted(com.google.gson.ContextHolder event) {
        LogUtil.info(TAG,"onVmStarted :" + event);
        mVmReady.set(true);
        SampleModule.getInstance(mContext, this).initModule(null);
        mPackageManager.onVmStarted(event);
    }

    @Override
    public void onVmStopped() {
        LogUtil.info(TAG,"onVmStopped");
        mVmReady.set(false);
        mPackageManager.onVmStopped();
    }

    @Override
    public void onVmDataCorruption() {
        LogUtil.info(TAG,"onVmDataCorruption");
        mPackageManager.onVmDataCorruption();
    }

}
