/*
 * Manages the stored PA entities, their permission rows and the VM connection lifecycle. Removal
 * deletes the entity row and its permissions, then the zip file; it records a deprecated row first
 * when the PA was installed in the VM. Insertion writes the entity and clears any matching
 * deprecated row. Permission updates turn a config into permission entities per ability and flag.
 * PermissionSaver saves only the new or newer ones, and PermissionCodeUpdater then raises each
 * PA's permission version. VM callbacks connect one vsock stream per application type into the
 * shared Transport on start, delete zip files on data corruption, and reset control and transport
 * on stop.
 */
package com.oplus.privacysandbox.pa;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.virtualmachine.VirtualMachine;
import android.system.virtualmachine.VirtualMachineException;
import android.util.Pair;

import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.SandboxFunction;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;
import com.oplus.privacysandbox.vsock.ApplicationType;
import com.oplus.privacysandbox.zip.PermissionAbility;
import com.oplus.privacysandbox.zip.PermissionConfig;

import pa.storage.query.PaAppOrCategoryPredicate;
import pa.storage.query.PaCategoryAppPredicate;
import pa.storage.query.PaEntityDao;
import pa.storage.query.PaEntityPredicate;
import app.privacy.internal.BinderOrCertFilter;
import session.tracker.TrackerSessionStore;
import remote.ListenerAction;
import transport.PacketWriter;
import transport.Transport;
import app.vm.VmEventListener;
import com.google.gson.ContextHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class PAManager implements AbilityCallback, VmEventListener {

    /**
     * Receives the VM payload after the transport connect attempt in onVmStarted, and is reset in
     * onVmStopped.
     */
    public AvfSandboxControl avfControl;

    /**
     * Supplies the PA store and the deprecated-PA store, each cast to PaEntityDao where it is
     * used.
     */
    public SandboxBinderCallback storageHolder;

    public PermissionManager permissionManager;
    public Context context;

    /*
     * 删除PA：先删除数据库记录和权限，再删除文件
     */
    public final int removeEntity(PAEntity info, final boolean entire) {
        // With entire false, only the zip file is deleted and every row stays; onVmDataCorruption
        // uses that mode.
        if (entire) {
            LogUtil.info("PAManager", "record deprecated entity.");
            SandboxBinderCallback storageHolder = this.storageHolder;
            // A deprecated row is written only for PAs already installed in the VM. It is keyed by
            // uid, app id and PA id, with its entire flag set to true.
            if (info.mAvfInstalled) {
                PADeprecatedEntity deprecatedEntity = new PADeprecatedEntity();
                deprecatedEntity.mUid = info.mUid;
                deprecatedEntity.mApkName = info.mAppId;
                deprecatedEntity.mSecAppName = info.mPAId;
                deprecatedEntity.mEntire = entire;
                ((PaEntityDao) storageHolder.paDeprecatedStore).table.update(deprecatedEntity, null, PADeprecatedEntity.class);
            }
            ((PaEntityDao) storageHolder.paStore).table.delete(new PaEntityPredicate(1, info), PAEntity.class);
            String appId = info.mAppId;
            String paId = info.mPAId;
            PermissionManager permissionManager = this.permissionManager;
            LogUtil.info("PAPermission", "Clear the permissions of " + appId + "/" + paId);
            PaEntityDao permissionStore = (PaEntityDao) permissionManager.storageHolder.paPermissionStore;
            // Every permission row matching this app id and PA id is handed to a DispatchConsumer
            // built on the permission store.
            permissionStore.table.query(new PaCategoryAppPredicate(appId, 2, paId), PAPermissionEntity.class)
                    .forEach(new DispatchConsumer(2, permissionStore));
        }
        // The file deletion result is returned in both modes, so uninstall reports that code even
        // after the rows were removed.
        return PaZipParser.deleteFile(info.mZipFile);
    }

    public final void insertEntity(PAEntity deprecatedEntity) {
        LogUtil.debug("PAManager", "Insert app entity");
        SandboxBinderCallback storageHolder = this.storageHolder;
        ((PaEntityDao) storageHolder.paStore).table.update(deprecatedEntity, null, PAEntity.class);
        LogUtil.debug("PAManager", "Insert app entity end");
        // Storing a PA again deletes the deprecated row that removeEntity records for the same
        // uid, app id and PA id.
        PADeprecatedEntity deletedEntity = new PADeprecatedEntity();
        deletedEntity.mUid = deprecatedEntity.mUid;
        deletedEntity.mApkName = deprecatedEntity.mAppId;
        deletedEntity.mSecAppName = deprecatedEntity.mPAId;
        ((PaEntityDao) storageHolder.paDeprecatedStore).table.delete(new PaEntityPredicate(2, deletedEntity), PADeprecatedEntity.class);
    }

    /*
     * 查询所有的PA信息
     */
    public final List<PAEntity> queryAllEntities() {
        // Returns null instead of an empty list when the store has no rows, so callers must
        // null-check the result.
        List<PAEntity> appInfos = ((PaEntityDao) this.storageHolder.paStore).table.query(null, PAEntity.class);
        if (Objects.isNull(appInfos) || appInfos.isEmpty()) {
            LogUtil.info("PAManager", "queryAllPaInfo,There is not sec app info");
            return null;
        }
        return appInfos;
    }

    /*
     * 根据传入主App的包名查询出PA信息列表
     */
    public final List<PAEntity> queryEntitiesByAppId(String appId) {
        // Matches by app id only, so all PAs of that app are returned regardless of uid; an empty
        // result becomes null.
        List<PAEntity> appInfos = ((PaEntityDao) this.storageHolder.paStore).table.query(new PaAppOrCategoryPredicate(appId, 0), PAEntity.class);
        if (Objects.isNull(appInfos) || appInfos.isEmpty()) {
            LogUtil.info("PAManager", "queryPaInfoByAppId,There is not sec app info");
            return null;
        }
        return appInfos;
    }

    /*
     * 卸载PA功能，根据应用包名、uid、paId删除指定pa应用
     */
    public final int uninstall(String appId, int uid, String paId) {
        // The lookup needs app id, uid and PA id together. A missing entity returns 65543 without
        // touching any file or row.
        PAEntity entity = ((PaEntityDao) this.storageHolder.paStore).findByPaIdAppUid(appId, uid, paId);
        if (Objects.isNull(entity)) {
            LogUtil.verbose("PAManager", "Failed to uninsall PA, error code: 65543, error msg: " + appId + "/" + paId + " is not exist.");
            return 65543;
        }
        return removeEntity(entity, true);
    }

    //更新权限配置文件
    public final int updatePermissions(String appId, int uid, PermissionConfig config) {
        // The config's PA id must belong to a stored entity of this app; otherwise 65543 is
        // returned and nothing is saved.
        List<PAEntity> infos = queryEntitiesByAppId(appId);
        if (Objects.isNull(infos) || infos.isEmpty()) {
            LogUtil.error("PAManager", appId + " has no PaInfo");
            return 65543;
        }
        if (infos.stream().noneMatch(t -> t.mPAId.equals(config.paId))) {
            LogUtil.error("PAManager", appId + "[" + config.paId + "] has no PaInfo");
            return 65543;
        }

        PaEntityDao storage = ((PaEntityDao) this.storageHolder.paStore);
        // Both parameter objects carry the same store, app id and uid. target serves
        // PermissionSaver's existence check, and update serves PermissionCodeUpdater's version
        // bump.
        QueryParams target = new QueryParams(storage, appId, uid);
        QueryParams update = new QueryParams(storage, appId, uid);
        PermissionManager permissionManager = this.permissionManager;
        TrackerSessionStore permissionList = new TrackerSessionStore();
        permissionList.permissions = new ArrayList<>();
        // The config version is kept in the builder's lastExitTime field before any permission
        // entity is created from it.
        permissionList.lastExitTime = config.version;
        for (PermissionAbility ability : config.abilities) {
            // flags 形如 "android|microdroid"：android 对应 1，microdroid 对应 2
            int flags = 0;
            for (String flag : ability.flags.split("\\|")) {
                if (flag.equals("android")) {
                    flags |= 1;
                } else if (flag.equals("microdroid")) {
                    flags |= 2;
                }
            }
            LogUtil.info("PAPermissionEntity", "flag: " + flags + "(" + ability.flags + ") certs: " + ability.certs);
            // For example, "android|microdroid" yields flags 3 and both blocks below run. An
            // unknown token adds no bit, so flags 0 creates no permission for that ability.
            if ((flags & 1) != 0) {
                // Duplicate certs are removed before mapping. BinderOrCertFilter is applied before adding,
                // which presumably avoids repeats already held by the entity.
                Collection certs = (List) ability.certs.stream().distinct()
                        .map(new SandboxFunction(3)).collect(Collectors.toList());
                PAPermissionEntity entity = permissionList.findOrCreatePermission(appId, config.paId, ability.name, 1);
                entity.mCerts.addAll((Collection) certs.stream().filter(new BinderOrCertFilter(1, entity))
                        .collect(Collectors.toList()));
            }
            // The microdroid branch maps certs through SandboxFunction(4) rather than (3), and it
            // asks for a separate entity with flag 2.
            if ((flags & 2) != 0) {
                Collection certs = (List) ability.certs.stream().distinct()
                        .map(new SandboxFunction(4)).collect(Collectors.toList());
                PAPermissionEntity entity = permissionList.findOrCreatePermission(appId, config.paId, ability.name, 2);
                entity.mCerts.addAll((Collection) certs.stream().filter(new BinderOrCertFilter(1, entity))
                        .collect(Collectors.toList()));
            }
        }
        Iterable permissions = (List) permissionList.permissions;
        PaEntityDao permissionStore = (PaEntityDao) permissionManager.storageHolder.paPermissionStore;
        // PermissionSaver fills obsolete with entities not newer than the stored rows, and fills
        // versions with PA id to saved version. The obsolete entries then go to ListenerAction(1),
        // and each version is passed to the PA entity.
        ArrayList obsolete = new ArrayList<>();
        HashMap versions = new HashMap<>();
        permissions.forEach(new PermissionSaver(permissionManager, target, permissionStore, versions, obsolete));
        obsolete.forEach(new ListenerAction(1));
        versions.forEach(new PermissionCodeUpdater(update));
        // Returns 0 even when every permission was skipped or found obsolete.
        return 0;
    }

    /**
     * 收到虚拟机开启成功后回调
     */
    @Override
    public final void onVmStarted(ContextHolder payload) {
        LogUtil.error("PAManager", "The VM is successfully started");
        synchronized (this) {
        }
        Transport transport = Transport.getInstance();
        AtomicInteger state = transport.connectionState;
        boolean connected = false;
        // A transport already in state 1 is left as is, and no new streams are opened.
        if (state.get() != 1) {
            try {
                // 每种应用类型依次占用一个 vsock 端口，从 6767 开始
                int port = 6767;
                boolean established = true;
                // Ports follow ApplicationType.values() order: the first type uses 6767, the
                // second 6768, the third 6769.
                for (ApplicationType type : ApplicationType.values()) {
                    VirtualMachine vm = (VirtualMachine) payload.value;
                    ParcelFileDescriptor descriptor = null;
                    if (vm != null) {
                        try {
                            descriptor = vm.connectVsock(port);
                        } catch (VirtualMachineException e) {
                            LogUtil.logException("VMConnectCallbackImpl", e);
                            descriptor = null;
                        }
                    }
                    LogUtil.debug("TRANPORT", "enter connectToMicrodroid " + type + " port: " + port);
                    // A null descriptor, or a state that has left 0 during the loop, resets the
                    // transport and abandons the remaining types. State is therefore set to 1 only
                    // after every type has its streams.
                    if (descriptor == null || state.get() != 0) {
                        transport.reset();
                        LogUtil.debug("TRANPORT", "Error establish connectToMicrodroid " + type + " port: " + port);
                        established = false;
                        break;
                    }
                    // The input and output streams wrap the same descriptor, and the PacketWriter
                    // writes responses through the output side.
                    ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                    ParcelFileDescriptor.AutoCloseOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                    transport.streams.put(type, new Pair<>(input, output));
                    transport.responses.put(type, new PacketWriter(0, output));
                    port++;
                }
                if (established) {
                    state.set(1);
                    LogUtil.debug("TRANPORT", "connectToMicrodroid OK");
                    transport.notifyListeners();
                    connected = true;
                }
            } catch (Exception e) {
                LogUtil.debug("TRANPORT", "Error connectToMicrodroid" + e);
                state.set(0);
                throw new RuntimeException(e);
            }
        }
        if (!connected) {
            LogUtil.error("PAManager", "Transfer transport connect to microdroid failed.");
        }
        // Runs whether or not the transport connected.
        this.avfControl.connect(payload);
    }

    /**
     * 收到虚拟机数据损坏回调
     */
    @Override
    public final void onVmDataCorruption() {
        List<PAEntity> entities = queryAllEntities();
        if (Objects.nonNull(entities) && !entities.isEmpty()) {
            // Passing false deletes only each PA's zip file and keeps its entity and permission
            // rows.
            Consumer<PAEntity> consumer = t -> removeEntity(t, false);
            entities.forEach(consumer);
        }
    }

    /**
     * 收到 VM 被杀后的虚拟机回调
     */
    @Override
    public final void onVmStopped() {
        synchronized (this) {
        }
        // Both the sandbox control and the singleton transport are reset, so the next onVmStarted
        // begins from a reset transport.
        this.avfControl.reset();
        Transport.getInstance().reset();
    }

}
