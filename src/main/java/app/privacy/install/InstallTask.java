/*
 * Runs one of three jobs on the install handler, chosen by the task type: loading stored PA
 * records into the manager, installing pending PAs, or uninstalling deprecated ones. The install
 * and vacuum loops take entities one at a time from the manager's lists under the manager lock.
 * When a list is empty they clear the manager's matching running flag, so startInstallTask or
 * startVacuumTask can post a new task. Each install claims a key in the in-progress list, rechecks
 * the entity against storage, streams its zip over a newly opened transport channel and then asks
 * the sandbox control to install it.
 */
package app.privacy.install;

import android.os.Parcel;
import android.util.Log;
import android.util.Pair;

import app.privacy.internal.PaInstallManager;
import app.sandbox.PackageSignatureUtils;
import com.google.gson.ContextHolder;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.AvfFile;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.vsock.ApplicationType;
import pa.storage.query.PaEntityDao;
import pa.storage.query.PaAppUidPredicate;
import pa.storage.query.PaEntityPredicate;
import app.vm.DispatchTask;
import transport.PacketWriter;
import transport.Transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

/**
 * An {@code InstallTask} is a task posted to the install handler by {@link InstallManager}.
 */
public final class InstallTask implements Runnable {
    /**
     * The manager who builds this task.
     */
    public final InstallManager manager;

    /**
     * Task type.
     */
    public final int mTT;

    /**
     * Enumerate all task types.
     */
    public static final int TT_LOAD = 0;

    public static final int TT_INSTALL = 1;

    public static final int TT_VACUUM = 2;


    /**
     * Construct a {@link Runnable} task.
     *
     * @param manager The manager who builds this task.
     * @param tt The task type.
     */
    public InstallTask(InstallManager manager, int tt) {
        mTT = tt;
        this.manager = manager;
    }

    /**
     * Dispatch load, install and vacuum work by task type.
     */
    @Override
    public void run() {
        // Any value other than TT_LOAD and TT_INSTALL reaches the default branch and runs vacuum,
        // so TT_VACUUM needs no case of its own.
        switch (mTT) {
            case TT_LOAD -> loadEntities();
            case TT_INSTALL -> secAppZipFileInstall();
            default -> vacuum();
        }
    }

    /**
     * Pass the stored PA entities and deprecated PA entities to the manager.
     */
    private void loadEntities() {
        SandboxBinderCallback paStorage = manager.paStorage;
        // The store is cast to PaEntityDao to reach its table; the deprecated store below is read
        // the same way.
        PaEntityDao entityDao = (PaEntityDao) paStorage.paStore;
        // Results may be null and are then skipped; each stored entity is passed to an
        // EntityConsumer.
        List<PAEntity> entities = entityDao.table.query(new AvfNotInstalledFilter(1), PAEntity.class);
        if (entities != null) {
            entities.forEach(new EntityConsumer(manager, 2));
        }

        List<PADeprecatedEntity> deprecatedEntities =
                ((PaEntityDao) paStorage.paDeprecatedStore).table.query(null, PADeprecatedEntity.class);
        if (deprecatedEntities != null) {
            deprecatedEntities.forEach(new EntityConsumer(manager, 1));
        }
    }

    /**
     * Query all PA entities that you want to install and send install commands to hypervisor.
     */
    private void secAppZipFileInstall() {
        PAEntity entity;
        SandboxBinderCallback paStorage = manager.paStorage;
        // The list is checked again on each pass, so entities that recordPAEntity adds while this
        // loop runs are installed by this same task.
        while (true) {
            // Removing from the head under the manager lock matches the lock that recordPAEntity
            // and startInstallTask hold when they add to and check the list.
            synchronized (manager) {
                if (manager.pendingEntities.isEmpty()) {
                    entity = null;
                } else {
                    entity = manager.pendingEntities.remove(0);
                }
            }

            if (entity == null) {
                break;
            }

            LogUtil.debug("FileInstallManager", "secAppZipFileInstall() " + entity);
            InstallKey key = new InstallKey(entity.mAppId, entity.mPAId, entity.mVersionCode, entity.mUid,
                    entity.mAvfInstalled);
            // Locking the holder makes the contains check and the add a single step, so two tasks
            // cannot both claim the same key.
            synchronized (manager.installedSet) {
                // The holder keeps the list of keys whose installation is in progress
                List<InstallKey> installing = (List<InstallKey>) manager.installedSet.value;
                if (installing.contains(key)) {
                    LogUtil.warn("FileInstallManager", "Skip installation of " + entity);
                    // A key that is already in progress drops this entity from the pending list
                    // without a second install attempt.
                    continue;
                }
                installing.add(key);
            }

            // Re-reading the record by app id, uid and PA id catches records changed or removed
            // since they were queued. Any difference from the queued entity aborts the install.
            PAEntity currentEntity = ((PaEntityDao) paStorage.paStore)
                    .findByPaIdAppUid(entity.mAppId, entity.mUid, entity.mPAId);
            if (currentEntity == null || !currentEntity.equals(entity)) {
                LogUtil.warn("FileInstallManager", "PA entity{ " + entity + "} is not exist, abort installation");
                // From here on, each early exit calls remove with the key before moving to the
                // next entity, which pairs with the add made above.
                manager.installedSet.remove(key);
                continue;
            }

            // The fingerprint of the owning app package goes into the zip description; without it
            // the install cannot be described.
            String finger = PackageSignatureUtils.getPackageFingerprint(manager.context, entity.mAppId);
            if (finger == null) {
                LogUtil.error("FileInstallManager", "Get the finger of " + entity.mAppId + " failed.");
                manager.installedSet.remove(key);
                continue;
            }

            String appPackage = entity.mAppId;
            String secAppPackage = entity.mPAId;
            int uid = entity.mUid;
            String zipPath = entity.mZipFile;
            AvfSandboxControl sandboxControl = manager.sandboxControl;
            SecAppZipFileBuilder secAppZipFileBuilder = new SecAppZipFileBuilder();
            secAppZipFileBuilder.appPackage = appPackage;
            secAppZipFileBuilder.secAppPackage = secAppPackage;
            secAppZipFileBuilder.uid = uid;
            secAppZipFileBuilder.finger = finger;
            secAppZipFileBuilder.zipPath = zipPath;
            secAppZipFileBuilder.sandboxControl = sandboxControl;
            // The install callback carries the key and entity and is handed to installFile below.
            PaInstallManager paInstallManager = new PaInstallManager(manager, key, entity, 2);

            // A missing zip is skipped before any transport channel is opened.
            if (!new File(zipPath).exists()) {
                manager.installedSet.remove(key);
                continue;
            }

            ContextHolder avfFileContextHolder = secAppZipFileBuilder.buildAvfFile();
            // One description is streamed ahead of the zip bytes, and the other is passed to
            // installFile.
            ContextHolder zipFileContextHolder = secAppZipFileBuilder.buildAvfFile();
            TransferRequest zipRefreshRequest = new TransferRequest();
            // 16384 includes the 16-byte packet header, which leaves 16368 data bytes per
            // fragment, matching the block size that fileTransfer reads.
            zipRefreshRequest.chunkSize = 16384;
            zipRefreshRequest.zipPath = zipPath;
            zipRefreshRequest.avfFileHolder = zipFileContextHolder;
            zipRefreshRequest.transport = Transport.getInstance();
            if (!fileTransfer(ApplicationType.APPFILE, zipRefreshRequest)) {
                LogUtil.error("FileInstaller", "File transfer failure.");
                manager.installedSet.remove(key);
                continue;
            }

            // A non-zero result releases the key. On zero the key stays in the in-progress list,
            // and the callback passed here holds that key.
            if (secAppZipFileBuilder.sandboxControl.installFile((AvfFile) avfFileContextHolder.value,
                    paInstallManager) != 0) {
                manager.installedSet.remove(key);
            }
        }

        // The flag is cleared under the same lock that startInstallTask checks it with, so a later
        // call can post a fresh install task.
        synchronized (manager) {
            manager.installRunning = false;
        }
    }

    /**
     * Uninstall deprecated PAs that are still stored and delete their records.
     */
    private void vacuum() {
        PADeprecatedEntity entity;
        SandboxBinderCallback paStorage = manager.paStorage;
        // Drains deprecatedEntities the same way the install loop drains the pending list.
        while (true) {
            synchronized (manager) {
                if (manager.deprecatedEntities.isEmpty()) {
                    entity = null;
                } else {
                    entity = manager.deprecatedEntities.remove(0);
                }
            }

            if (entity == null) {
                break;
            }

            PaEntityDao deprecatedDao = (PaEntityDao) paStorage.paDeprecatedStore;
            List<PADeprecatedEntity> stored = deprecatedDao.table.query(
                    new PaAppUidPredicate(entity.mSecAppName, entity.mUid, 1, entity.mApkName),
                    PADeprecatedEntity.class);
            // Only the first match is compared; an empty result counts as a missing record.
            PADeprecatedEntity currentEntity = stored.isEmpty() ? null : stored.get(0);
            // Records removed or changed since loading are skipped without any uninstall call.
            if (currentEntity == null || !currentEntity.equals(entity)) {
                LogUtil.warn("FileInstallManager", "PA deprecated entity{ " + entity + "} is not exist, abort vacuum.");
                continue;
            }

            // The stored record is deleted only when uninstallSecApp returns 0; on any other
            // result it stays in storage.
            if (manager.sandboxControl.uninstallSecApp(entity.mApkName, entity.mSecAppName, entity.mUid) == 0) {
                PaEntityDao dao = (PaEntityDao) paStorage.paDeprecatedStore;
                dao.table.delete(new PaEntityPredicate(2, entity), PADeprecatedEntity.class);
            }
        }

        synchronized (manager) {
            // The flag is cleared under the manager lock, matching the check in startVacuumTask.
            manager.vacuumRunning = false;
        }
    }

    /**
     * Transfer the zip file of the request, preceded by its AvfFile description.
     *
     * @param appType application type
     * @param request file transfer request
     * @return {@code true} if the transfer did not fail
     */
    private static boolean fileTransfer(ApplicationType appType, TransferRequest request) {
        LogUtil.verbose("FileTransfer", "Transfer file{" + request.zipPath + "}");
        // A null sender (no channel opened) fails the transfer before anything is sent.
        request.sender = startTransport(request.transport, appType, request);

        // The stream is built even when no sender exists; the read loop then fails the transfer on
        // its first block.
        InputStream inputStream = buildInputStream(request);
        if (inputStream == null) {
            LogUtil.error("FileTransfer", "build input stream failed.");
            // Unregisters any channel opened above before reporting failure.
            release(request);
            return false;
        }

        boolean transferSuccess = true;
        // One chunk of 16384 bytes minus 16 bytes reserved for the packet header
        byte[] buf = new byte[16368];
        while (true) {
            int count = 0;
            try {
                // Fills the block completely unless the stream ends, so each block except the last
                // holds 16368 bytes. For example, 40000 bytes of stream are read as 16368, 16368
                // and 7264.
                while (count < buf.length) {
                    int i = inputStream.read(buf, count, buf.length - count);
                    // A negative read means end of stream; the partial count collected so far is
                    // still sent.
                    if (i < 0) {
                        break;
                    }
                    count += i;
                }
            } catch (IOException e) {
                LogUtil.error("FileTransfer",
                        "readfull() read input stream failed, because of " + e.getMessage());
                // A read failure ends the loop and fails the transfer, as the zip was not sent whole.
                transferSuccess = false;
                count = -1;
            }

            // End of stream or read failure
            if (count <= 0) {
                break;
            }

            // Without a transport nothing can be sent
            if (request.sender == null) {
                transferSuccess = false;
                break;
            }

            // send may split the block into smaller fragments if sends keep failing.
            if (!send(request, buf, count)) {
                LogUtil.error("FileTransfer", "send data failed.");
                transferSuccess = false;
                break;
            }
        }

        // The stream is closed after every loop exit, including failures. A close error is only
        // logged and does not change the result.
        try {
            inputStream.close();
        } catch (IOException e) {
            LogUtil.error("FileTransfer",
                    "read input stream failed, because of " + e.getMessage());
        }
        return transferSuccess;
    }

    /**
     * Open a transport channel for the request and announce it on the control channel.
     *
     * @return the data sender, or {@code null} if the channel could not be opened
     */
    private static PacketWriter startTransport(Transport transport, ApplicationType type,
                                               TransferRequest request) {
        // Locking the transport serialises the counter increment and the map registrations across
        // concurrent transfers.
        synchronized (transport) {
            // In any other connection state the method returns null and registers nothing.
            if (transport.connectionState.get() == 1) {
                LogUtil.verbose("TRANPORT", "enter startTransport");
                byte[] header = new byte[8];
                transport.counter.incrementAndGet();
                // The new counter value becomes the channel id in the top bits, with the type
                // ordinal in the low 16 bits. For example, counter 3 and ordinal 2 give
                // 0x00030002.
                int packed = transport.counter.get() << 16 | type.ordinal();
                int cid = transport.counter.get();
                Pair pair = (Pair) transport.streams.get(type);
                Objects.requireNonNull(pair);
                OutputStream outputStream = (OutputStream) pair.second;
                // The data writer sends on the output side of the stream pair for this application
                // type.
                PacketWriter writer = new PacketWriter(cid, outputStream);
                LogUtil.verbose("TRANPORT", "startTransport cid: " + transport.counter + " type:" + type);
                // Both maps are keyed by the channel id, and release removes the same two entries.
                transport.sessions.put(transport.counter.get(), writer);
                transport.listeners.put(transport.counter.get(), request);

                // Two little-endian ints: the start command and the channel id packed with the type
                byte zero = (byte) 0;
                header[3] = zero;
                header[2] = zero;
                header[1] = zero;
                header[0] = (byte) 1;
                // Bytes 4 to 7 hold packed low byte first, so 0x00030002 is written as 02 00 03
                // 00.
                header[7] = (byte) (packed >> 24 & 0xff);
                header[6] = (byte) (packed >> 16 & 0xff);
                header[5] = (byte) (packed >> 8 & 0xff);
                header[4] = (byte) (packed & 0xff);
                try {
                    // The start header goes out through the type's writer in responses, not
                    // through the new data writer.
                    PacketWriter controlWriter = (PacketWriter) transport.responses.get(type);
                    Objects.requireNonNull(controlWriter);
                    controlWriter.send(header);
                } catch (Exception e) {
                    LogUtil.verbose("TRANPORT", "Error startTransport" + e);
                    // The increment is undone so the failed id is not consumed, and null is
                    // returned to the caller.
                    transport.counter.decrementAndGet();
                    return null;
                }

                Pair inputPair = (Pair) transport.streams.get(type);
                Objects.requireNonNull(inputPair);
                InputStream inputStream = (InputStream) inputPair.first;
                // For each opened channel, a new thread is started to dispatch the input side of
                // the type's stream pair.
                new Thread(new DispatchTask(transport, inputStream, 1)).start();
                return writer;
            }
        }
        return null;
    }

    /**
     * Build the stream of the AvfFile description followed by the zip file, each part preceded by a
     * 12-byte header of a 4-byte tag and an 8-byte length.
     *
     * @return the stream, or {@code null} if the zip file could not be opened
     */
    private static InputStream buildInputStream(TransferRequest request) {
        ContextHolder holder = request.avfFileHolder;
        // The AvfFile is flattened through a Parcel, and the parcel is recycled once its bytes are
        // copied out.
        Parcel parcel = Parcel.obtain();
        ((AvfFile) holder.value).writeToParcel(parcel, 0);
        byte[] avfFileBytes = parcel.marshall();
        parcel.recycle();
        ByteArrayInputStream avfFileStream = new ByteArrayInputStream(avfFileBytes);
        // ByteBuffer writes big-endian by default, so the header is a 4-byte tag followed by an
        // 8-byte length. A 200-byte description gives a length field of 00 00 00 00 00 00 00 C8.
        byte[] header = ByteBuffer.allocate(12).putInt(1431655765).putLong(avfFileBytes.length)
                .order(ByteOrder.BIG_ENDIAN).array();
        ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
        // Builds an uppercase hex dump of the header, only for the verbose log.
        StringBuilder hex = new StringBuilder();
        for (byte b : header) {
            hex.append(String.format("%02X", Integer.valueOf(b & 0xff)));
        }
        Log.v("FileTransfer", "header tlv: " + hex);
        // Stream order is: description header, description bytes, zip header, zip bytes.
        List<InputStream> streams = new ArrayList<>();
        streams.add(headerStream);
        streams.add(avfFileStream);

        File file = new File(request.zipPath);
        List<InputStream> fileStreams;
        try {
            // An unreadable or missing zip throws FileNotFoundException, an IOException, which
            // makes the method return null.
            FileInputStream fileStream = new FileInputStream(file);
            byte[] fileHeader = ByteBuffer.allocate(12).putInt(-1515870811)
                    .putLong(file.length()).order(ByteOrder.BIG_ENDIAN).array();
            ByteArrayInputStream fileHeaderStream = new ByteArrayInputStream(fileHeader);
            fileStreams = new ArrayList<>();
            fileStreams.add(fileHeaderStream);
            fileStreams.add(fileStream);
        } catch (IOException e) {
            e.printStackTrace();
            fileStreams = null;
        }

        if (fileStreams == null) {
            return null;
        }
        streams.addAll(fileStreams);
        Enumeration<InputStream> enumeration = Collections.enumeration(streams);
        // SequenceInputStream reads the parts in list order and moves to the next one when the
        // current part is exhausted.
        return new SequenceInputStream(enumeration);
    }

    /**
     * Send {@code count} bytes of {@code buf} in fragments, halving the chunk size after repeated failures.
     *
     * @return {@code false} if the chunk size dropped to 16 or below, leaving no room for data
     */
    private static boolean send(TransferRequest request, byte[] buf, int count) {
        // With the default 16384 the fragment size is 16368, equal to one read block, so a full
        // block goes out as a single fragment.
        int fragmentSize = request.chunkSize - 16;
        byte[] buffer = buf;
        int remaining = count;
        int retry = 3;
        int i = 0;
        while (remaining > 0) {
            int send = Math.min(remaining, fragmentSize);
            // A block shorter than buf, or a fragment after halving, is copied into its own array;
            // a full-size block is sent as is.
            if (buf.length != send) {
                buffer = Arrays.copyOfRange(buf, i, i + send);
            }

            try {
                request.sender.send(buffer);
                // Offsets advance only after a successful send, so a failed fragment is resent
                // from the same position.
                i += send;
                remaining -= send;
            } catch (IOException e) {
                LogUtil.error("FileTransfer",
                        "send() send data failed, because of " + e.getMessage());
                // After three failures at the current size, chunkSize is halved and stays halved
                // for the rest of this request. The fragment sizes run 16368, 8176, 4080 and so on
                // down to 16; halving 32 gives 16, which ends the attempt.
                if (--retry <= 0) {
                    fragmentSize = (request.chunkSize /= 2) - 16;
                    LogUtil.error("FileTransfer",
                            "Attempt to send data in fragments, fragment size:" + request.chunkSize);
                    if (request.chunkSize <= 16) {
                        // chunkSize is restored to its default before returning false.
                        request.chunkSize = 16384;
                        return false;
                    }
                    retry = 3;
                }
                LogUtil.error("FileTransfer", "send() send data failed, retry it");
                try {
                    // Waits 100 ms between attempts, and an interrupt during the wait is ignored.
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                }
            }
        }
        return true;
    }

    /**
     * Unregister the transport channel of the request.
     */
    private static void release(TransferRequest request) {
        Log.v("FileTransfer", "release() enter.");
        // With no sender, no channel was registered, so there is nothing to remove.
        if (request.sender != null) {
            Log.v("FileTransfer", "release() endTransport.");
            PacketWriter sender = request.sender;
            Transport transport = request.transport;
            // Removes the session and listener entries that startTransport stored under this
            // channel id.
            transport.sessions.remove(Integer.valueOf(sender.channelId));
            transport.listeners.remove(Integer.valueOf(sender.channelId));
        }
    }
}
