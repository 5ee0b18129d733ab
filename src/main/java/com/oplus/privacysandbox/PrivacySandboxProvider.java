/*
 * Serves the sandbox to other apps through ContentProvider.call and sets up process-wide state
 * when created. onCreate registers an activity lifecycle tracker once and records the app code for
 * the application. It also creates one TrackContext per app code, lazily builds the ErrorLogger
 * over a bigdataDB database, runs a one-off BigDataUploadTask and creates the privacy_sandbox
 * notification channel. call checks the caller, starts SandboxService once when the notification
 * permission is held and the caller has a visible window, handles root-only VM start and stop
 * requests, and returns the sandbox binder for getSdk.
 */
package com.oplus.privacysandbox;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.OplusWindowManager;

import com.google.gson.ContextHolder;
import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.app.OplusWindowInfo;

import appcode.AppCodeResolver;
import lifecycle.ActivityLifecycleTracker;
import lifecycle.LifecycleTrackerHolder;
import app.logging.ErrorLogger;
import app.sandbox.BigDataUploadTask;
import app.sandbox.PackageSignatureUtils;
import csv.StorageConfig;
import csv.StorageDatabase;
import track.TrackContext;
import track.TrackDefaults;
import trackconfig.TrackerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrivacySandboxProvider extends ContentProvider {
    private static final String TAG = "PrivacySandboxProvider";
    public final AtomicBoolean startRequested = new AtomicBoolean(false);

    @Override
    public final boolean onCreate() {
        LogUtil.debug(TAG, "onCreate() In");
        Context ct = getContext();
        LogUtil.appContext = ct;
        TrackerConfig trackerConfig = TrackDefaults.config;
        String appCode = AppCodeResolver.getAppCode(ct);
        Context applicationContext = ct.getApplicationContext();
        if (applicationContext != null) {
            ActivityLifecycleTracker tracker = LifecycleTrackerHolder.tracker;
            Application application = (Application) applicationContext;
            // The registered flag, read and set under the tracker's lock, stops repeated onCreate
            // runs in one process from registering the same callbacks twice.
            synchronized (tracker) {
                if (!tracker.registered) {
                    application.registerActivityLifecycleCallbacks(tracker);
                    tracker.registered = true;
                }
            }
        }
        // An empty app code only logs a warning; it is still stored and used as a TrackContext key
        // below.
        if (TextUtils.isEmpty(appCode)) {
            Log.w("OplusTrack-OplusTrack", "AppCode is empty.");
        }
        AppCodeResolver.appCodes.put((Application) ct.getApplicationContext(), appCode);
        HashMap trackContexts = TrackContext.instances;
        // one tracking context per app code
        synchronized (TrackContext.class) {
            // The inner lock is on the same class and is reentrant; lookup and insert both run
            // under the outer lock, so two providers cannot create two contexts for one app code.
            TrackContext trackContext;
            synchronized (TrackContext.class) {
                trackContext = TrackContext.instances.get(appCode);
            }
            if (trackContext == null) {
                TrackContext newTrackContext = new TrackContext(ct);
                TrackContext.instances.put(appCode, newTrackContext);
            }
        }
        Context storageContext = LogUtil.appContext;
        // Double-checked creation: the second null test under the class lock stops a racing thread
        // from building a second database-backed logger.
        if (ErrorLogger.trackerInstance == null) {
            synchronized (ErrorLogger.class) {
                if (ErrorLogger.trackerInstance == null) {
                    StorageConfig storageConfig = new StorageConfig();
                    storageConfig.name = "bigdataDB";
                    storageConfig.version = 1;
                    storageConfig.tables = new StorageDatabase[]{new StorageDatabase("bigdata")};
                    PaZipParser database = storageConfig.build(storageContext);
                    ErrorLogger.trackerInstance = new ContextHolder(6, database);
                }
            }
        }
        LogUtil.bigdataHolder = ErrorLogger.trackerInstance;
        // A single-thread executor runs the upload task once off the calling thread; shutdown lets
        // it finish but accepts no further tasks.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new BigDataUploadTask());
        executorService.shutdown();
        final String name = getContext().getResources().getString(R.string.app_name);
        // The channel is created at every start, before call can start the foreground service.
        NotificationChannel channel = new NotificationChannel("privacy_sandbox", name, NotificationManager.IMPORTANCE_MIN);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return false;
    }

    @Override
    public final synchronized Bundle call(String method, String arg, Bundle extras) {
        final Context context = getContext();
        if (context == null) {
            LogUtil.error(TAG, "getContext() null.");
            return null;
        }

        /* check caller */
        if (Binder.getCallingUid() != Process.ROOT_UID) {
            // Root callers skip the grant check; every other caller goes through
            // PackageSignatureUtils before caller information is built.
            PackageSignatureUtils.checkGrantedAccess(context);
        }

        final CallerInfo caller = PackageSignatureUtils.buildCallerInfo(context);
        LogUtil.info(TAG, "gitVersion = 17.0.1-b600ebe");
        LogUtil.info(TAG, "call by " + caller.name + "[" + caller.finger + "] " + PrivacySandboxProvider.this);

        // Checks the notification permission of this package itself, not of the caller.
        int res = getContext().getPackageManager().checkPermission("android.permission.POST_NOTIFICATIONS", "com.oplus.privacysandbox");
        LogUtil.debug(TAG, "permission granted " + (res == PackageManager.PERMISSION_GRANTED));
        if (res != PackageManager.PERMISSION_GRANTED) {
            // Jump to MainActivity for getting notification permission
            Intent intent = new Intent(getContext(), MainActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context. On this path
            // startRequested stays false, so a call after the permission is granted can still
            // start the service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            LogUtil.info(TAG, "jump to permission request activity");
        } else {
            OplusWindowManager oplusWindowManager = new OplusWindowManager();
            boolean callerVisible = false;
            try {
                // Any failure here is swallowed and leaves callerVisible false, so the service is
                // not started on this call.
                List<OplusWindowInfo> windowInfoList = oplusWindowManager.getAllVisibleWindowInfo();
                if (windowInfoList != null) {
                    for (OplusWindowInfo info : windowInfoList) {
                        if (info != null) {
                            if (info.packageName.equals(caller.name)) {
                                callerVisible = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // window query failed: the service is not started
            }
            // compareAndSet lets only the first qualifying call start SandboxService, and nothing
            // shown resets the flag.
            if (callerVisible && startRequested.compareAndSet(false, true)) {
                final Intent intent = new Intent();
                intent.setClass(getContext(), SandboxService.class);
                intent.putExtra("caller", caller);
                getContext().startForegroundService(intent);
                LogUtil.info(TAG, "success startForegroundService");
            }
        }
        // VM control is accepted only from root. arg is compared case-insensitively, so "StartVM"
        // matches, and the two checks run independently.
        if (Binder.getCallingUid() == Process.ROOT_UID && arg != null) {
            LogUtil.info(TAG, "call uid = " + Binder.getCallingUid() + " arg: " + arg);
            if (arg.equalsIgnoreCase("startVM")) {
                Sandbox.tryStartVm(getContext(), caller.name);
            }

            if (arg.equalsIgnoreCase("stopVM")) {
                Sandbox.tryStopVm(getContext());
            }
        }

        // getSdk returns a Bundle holding the sandbox binder under "sdk"; any other method name
        // yields null.
        if ("getSdk".equals(method)) {
            final Bundle result = new Bundle();
            final IBinder vm = Sandbox.getInstance(context);
            result.putBinder("sdk", vm);
            return result;
        }
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
