/*
 * Stand-in for the content provider of the secure-pay app (authority
 * com.oplus.securepay.SampleProvider), another app that owns the sample PA. Each call is kept in
 * calls as "method arg". method_start_sample starts the app's sample and answers when it is
 * ready: on the app's own worker thread, as the app (its uid from the package that declares the
 * provider), it gets the sandbox's ISandbox from the sandbox's provider (getSdk) and installs its
 * sample PA archive (the bytes a run puts in archive) through installPA, unless that archive is
 * installed already, and waits for the install's result.
 * Runs register it with Robolectric.setupContentProvider(SampleProvider.class, AUTHORITY) and
 * install a package that declares it with ShadowPackageManager.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.oplus.privacysandbox.IInstallCallback;
import com.oplus.privacysandbox.ISandbox;
import com.oplus.privacysandbox.PAInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBinder;

public class SampleProvider extends ContentProvider {
    public static final String AUTHORITY = "com.oplus.securepay.SampleProvider";
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile byte[] archive;
    /** What the last install reported: the PA's "appId/PAId/versionCode" or the error. */
    public volatile String installResult;
    private byte[] installed;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "securepay");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        calls.add(method + " " + arg);
        if (method.equals("method_start_sample")) {
            try {
                worker.submit(this::startSample).get();
            } catch (Exception e) {
                installResult = "error " + e;
            }
        }
        return null;
    }

    private void startSample() {
        byte[] sample = archive;
        if (sample == null || sample == installed) {
            return;
        }
        ProviderInfo self = getContext().getPackageManager().resolveContentProvider(AUTHORITY, 0);
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(self.applicationInfo.uid).setPid(Process.myPid() + 1)
                .setUserHandle(Process.myUserHandle()).build());
        CountDownLatch done = new CountDownLatch(1);
        try {
            ISandbox sandbox = ISandbox.Stub.asInterface(getContext().getContentResolver()
                    .call("com.oplus.privacysandbox", "getSdk", null, null).getBinder("sdk"));
            File file = File.createTempFile("sample", ".zip", getContext().getCacheDir());
            Files.write(file.toPath(), sample);
            sandbox.installPA(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    new IInstallCallback.Stub() {
                        @Override
                        public void onSuccess(PAInfo info) {
                            installResult = info.appId + "/" + info.PAId + "/" + info.versionCode;
                            installed = sample;
                            done.countDown();
                        }

                        @Override
                        public void onError(int code, String message) {
                            installResult = "error " + code + " " + message;
                            done.countDown();
                        }
                    });
            done.await(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            installResult = "error " + e;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
