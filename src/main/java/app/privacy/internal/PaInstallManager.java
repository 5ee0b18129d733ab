/*
 * One class covers several roles, chosen by kind. Kind 0 is a process-wide singleton holding a map
 * from string keys to lists of IEventListener, guarded by lock, and is used to count listeners and
 * deliver events to them. The other constructors reuse the lock, captured and listeners fields for
 * install callbacks. installZipFile checks a written zip's signature, then inserts or updates a
 * PAEntity through PAManager and its DAO, and reports the outcome through a PaZipParser built
 * around this object. onInstallFailed either forwards the error to a remote IInstallCallback (kind
 * 1) or removes a pending key from an InstallManager's installedSet.
 */
package app.privacy.internal;

import android.content.Context;

import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.IEventListener;
import com.oplus.privacysandbox.IInstallCallback;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.Sandbox;
import com.oplus.privacysandbox.pa.PAManager;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.zip.PermissionConfig;

import common.Installer;
import check.PaCheckFlags;

import app.privacy.install.InstallKey;
import app.privacy.install.InstallManager;

import manifest.ApplicationInfo;

import pa.storage.query.PaEntityDao;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PaInstallManager implements Installer {
    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    public static volatile PaInstallManager instance;

    /**
     * What this field holds depends on the role: the monitor Object for kind 0, a Sandbox in
     * installZipFile, and an InstallManager in onInstallFailed's default branch.
     */
    public Object lock;
    /**
     * Holds the map of key to listener lists for kind 0, an IInstallCallback for installZipFile
     * and kind 1, and a PAEntity in the default failure branch, where it is used only for logging.
     */
    public Object listeners;
    public final int kind;
    /**
     * Holds the Context for kind 0, a CallerInfo in installZipFile, and an InstallKey in the
     * default failure branch.
     */
    public Object captured;

    /**
     * Kind 3 leaves lock, listeners and captured all null.
     */
    public PaInstallManager() {
        this.kind = 3;
    }

    /**
     * The first argument becomes lock, the second captured and the third listeners, so callers
     * must pass objects of the types that the chosen kind later casts them to.
     */
    public PaInstallManager(Object captured, Object captured2, Object captured3, int kind) {
        this.kind = kind;
        this.lock = captured;
        this.captured = captured2;
        this.listeners = captured3;
    }

    /**
     * Builds the kind 0 registry: a private monitor object and an empty HashMap of listener lists.
     */
    public PaInstallManager(Context context) {
        this.kind = 0;
        this.lock = new Object();
        this.captured = context;
        this.listeners = new HashMap();
    }

    /**
     * Only the first caller's context is stored; later calls ignore their argument and return the
     * same instance.
     */
    public static PaInstallManager getInstance(Context context) {
        if (PaInstallManager.instance == null) {
            synchronized (PaInstallManager.class) {
                if (PaInstallManager.instance == null) {
                    PaInstallManager.instance = new PaInstallManager(context);
                }
            }
        }

        return PaInstallManager.instance;
    }

    /**
     * Sums the sizes of all listener lists under lock; for example, keys holding 2 and 3 listeners
     * give 5.
     */
    public final int countListeners() {
        int count;
        synchronized (this.lock) {
            count = 0;
            Iterator iterator = ((Map) this.listeners).values().iterator();
            while (iterator.hasNext()) {
                count += ((List) iterator.next()).size();
            }
        }

        return count;
    }

    /**
     * Delivers event with a null payload to every registered listener while lock is held; a
     * listener that throws is logged and the loop continues with the rest.
     */
    public final void broadcastEvent(int event) {
        synchronized (this.lock) {
            Iterator it = ((Map) this.listeners).values().iterator();
            while (it.hasNext()) {
                Iterator it2 = ((List) it.next()).iterator();
                while (it2.hasNext()) {
                    try {
                        ((IEventListener) it2.next()).onEvent(event, null);
                    } catch (Exception ex) {
                        LogUtil.logException("IEventListener", ex);
                    }
                }
            }
        }
    }

    /**
     * Sends event 0x1001 with message only to the listeners stored under key; an unknown key
     * delivers nothing.
     */
    public final void notifyListeners(String key, String message) {
        synchronized (this.lock) {
            List list = (List) ((Map) this.listeners).get(key);
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    try {
                        ((IEventListener) it.next()).onEvent(0x1001, message);
                    } catch (Exception ex) {
                        LogUtil.logException("IEventListener", ex);
                    }
                }

                return;
            }

        }
    }

    @Override
    public final void onInstallFailed(int errorCode, String errorMsg) {
        switch(this.kind) {
         
            // Kind 1 passes the code through LogUtil.toErrorCode to the remote callback; a failing
            // remote call is only logged.
            case 1:
                LogUtil.error("Sandbox", "Failed to write file, error code: " + errorCode + ", error msg: " + errorMsg);
                try {
                    ((IInstallCallback) this.listeners).onError(LogUtil.toErrorCode(errorCode), errorMsg);
                }
                catch(Exception e) {
                    LogUtil.error("Sandbox", "An error occurred calling the remote installation callback.");
                }

                return;
  
            // Removes the InstallKey held in captured from the manager's installedSet; the
            // PAEntity in listeners appears only in the log line.
            default:
                LogUtil.error("FileInstallManager", "secAppZipFileInstall() " + (PAEntity) this.listeners + " failed.");
                ((InstallManager) this.lock).installedSet.remove((InstallKey) this.captured);
                return;
        }
    }

    /**
     * Runs once the zip has been written. Verification must pass before anything is stored; a file
     * that fails is deleted and reported to the caller's IInstallCallback with 65538.
     */
    @Override
    public final void installZipFile(String zipFile) {
        LogUtil.debug("Sandbox", "write zip file success");
        boolean verified = false;
        try {
            // When both flags are set, signature checking is skipped entirely.
            if(PaCheckFlags.allowed.get() && PaCheckFlags.enabled.get()) {
                LogUtil.debug("Sandbox", "PaCheck disable, skip verify zip file");
                verified = true;
            }
            else {
                Context context = ((Sandbox) this.lock).mContext;
                CallerInfo caller = (CallerInfo) this.captured;
                if(new PaZipParser(zipFile, 8).verifySignature(context, caller)) {
                    verified = true;
                }
                else {
                    // Fall back to the older check format
                    LogUtil.error("ZipCheck", "ZipCheck failed, use old check");
                    if(new PaZipParser(zipFile, 7).verifySignature(context, caller)) {
                        verified = true;
                    }
                    else {
                        LogUtil.error("ZipCheck", "all ZipCheck failed");
                    }
                }
            }
        }
        catch(IOException e) {
            LogUtil.error("Sandbox", "Verify zip exception: " + e.getMessage());
        }

        if(!verified) {
            LogUtil.error("Sandbox", "Failed to install PA of the " + ((CallerInfo) this.captured).name + ",PA file invalid");
            PaZipParser.deleteFile(zipFile);
            try {
                ((IInstallCallback) this.listeners).onError(LogUtil.toErrorCode(65538), "Invalid PA file.");
            }
            catch(Exception e) {
                LogUtil.error("Sandbox", "Failed to invoke the error callback of the " + ((CallerInfo) this.captured).name);
            }
            return;
        }

        PAManager paManager = ((Sandbox) this.lock).mPackageManager;
        CallerInfo caller = (CallerInfo) this.captured;
        String name = caller.name;
        int uid = caller.uid;
        // All later outcomes, including exceptions, are reported through this result callback,
        // which is built around this object and the zip path.
        PaZipParser resultCallback = new PaZipParser(this, zipFile, 1);
        SandboxBinderCallback storage = paManager.storageHolder;
        try {
            LogUtil.debug("PAManager", "install PA at {" + zipFile + "}, from [" + name + "] uid-" + uid);
            // Any stored entity with the same app name but a different uid is uninstalled first;
            // for example, entries left under an older uid for this app are removed before the new
            // install.
            List list = paManager.queryAllEntities();
            if(list != null) {
                for(PAEntity installed : (List<PAEntity>) list) {
                    if(installed.mAppId.equals(name)) {
                        int oldUid = installed.mUid;
                        if(oldUid != uid) {
                            paManager.uninstall(installed.mAppId, oldUid, installed.mPAId);
                        }
                    }
                }
            }
            PaZipParser parser = new PaZipParser(zipFile, 8);
            // Only zip type 1 is accepted; another type, or a manifest that cannot be parsed,
            // fails with 65538 and stores nothing.
            if(parser.getZipType() != 1) {
                LogUtil.error("PAManager", "error type :" + parser.getZipType());
                resultCallback.onInstallFailed(65538, "Not a PA file");
            }
            else {
                ApplicationInfo appInfo = parser.parseManifest();
                if(appInfo == null) {
                    resultCallback.onInstallFailed(65538, "Manifest file lost.");
                }
                else {
                    LogUtil.debug("PAManager", "Build app entity.");
                    PAEntity entity = new PAEntity();
                    entity.mAppId = name;
                    entity.mUid = uid;
                    entity.mZipFile = zipFile;
                    entity.mCategory = appInfo.category;
                    entity.mPAId = appInfo.paId;
                    entity.mVersionCode = appInfo.versionCode;
                    entity.mVersionName = appInfo.versionName;
                    // First install and last update start with the same timestamp; the update path
                    // below restores the stored first install time.
                    entity.mLastUpdateTime = entity.mFirstInstallTime = System.currentTimeMillis();
                    entity.mCompileSdkVersionMax = appInfo.maxCompileSdkVersion;
                    entity.mCompileSdkVersionMin = appInfo.minCompileSdkVersion;
                    PaEntityDao dao = (PaEntityDao) storage.paStore;
                    LogUtil.debug("PAManager", "Get apk sec app dao");
                    // The lookup uses app name, uid and PA id together, so only an entry matching
                    // all three counts as the old version.
                    PAEntity oldEntity = dao.findByPaIdAppUid(name, uid, appInfo.paId);
                    LogUtil.debug("PAManager", "Get old app entity pkgName[" + name + "]-[" + appInfo.paId + "]");
                    // An existing entry for the same name, uid and PA id blocks the install with
                    // 65540 when the stored version is newer.
                    if(oldEntity != null && oldEntity.isNewerVersionThan(entity)) {
                        resultCallback.onInstallFailed(65540, "Newer versions have already been installed");
                    }
                    else {
                        // An existing entry is updated in place and its old zip removed (removeEntity);
                        // otherwise a new entity is added.
                        if(oldEntity != null) {
                            LogUtil.debug("PAManager", "Update first install time.");
                            entity.mFirstInstallTime = oldEntity.mFirstInstallTime;
                            LogUtil.debug("PAManager", "Update app entity");
                            ((PaEntityDao) storage.paStore).updateEntity(entity);
                            LogUtil.debug("PAManager", "Update app entity end");
                            paManager.removeEntity(oldEntity, false);
                        }
                        else {
                            paManager.insertEntity(entity);
                        }
                        // Permissions from the zip, when present, are applied before success is
                        // reported.
                        PermissionConfig config = parser.getPermissionConfig();
                        if(config != null) {
                            LogUtil.debug("PAManager", "setDefaultPermission() enter.");
                            paManager.updatePermissions(name, uid, config);
                        }
                        resultCallback.onInstallSucceeded(entity.toPAInfo());
                    }
                }
            }
        }
        catch(Exception e) {
            LogUtil.logException("PAManager", e);
            // Any exception during these steps is logged and reported as 65539 with the
            // exception's message.
            resultCallback.onInstallFailed(65539, e.getMessage());
        }
    }
}
