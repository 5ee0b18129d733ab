/*
 * Identifies the binder caller by package name and a SHA-256 digest of its signing certificates,
 * and checks that pair against a grant list. The first checkGrantedAccess loads the list and
 * registers a config updater under double-checked locking on the class. Later reads of the list
 * take the same lock. The package name comes from the caller's uid, falling back to the
 * running-process table when several packages share that uid.
 */
package app.sandbox;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.RusConfigUpdater;

import rus.RusConfigRegistry;
import check.PaCheckFlags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PackageSignatureUtils {
  /**
   * Entries are compared as "packageName|fingerprint" strings; the whole list is replaced at
   * initialization.
   */
  public static ArrayList grantedList = new ArrayList();
  public static volatile long grantVersion = 0;
  public static volatile boolean initialized = false;

  /**
   * The digest covers all signers in array order, so the same certificates in a different order
   * give a different hex string; it returns null if SHA-256 is unavailable.
   */
  public static String digestSignatures(Signature[] signatures) {
    String digestStr;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (Signature signature : signatures) {
        md.update(signature.toByteArray());
      }
      digestStr = LogUtil.toHexString(md.digest());
    } catch (NoSuchAlgorithmException e) {
      LogUtil.logException("PackageUtils", e);
      return null;
    }

    return digestStr;
  }

  public static CallerInfo buildCallerInfo(Context context) {
    CallerInfo callerInfo = new CallerInfo();
    // Both name and finger depend on Binder calling identity, so they describe the remote caller
    // only while an incoming binder call is being handled.
    callerInfo.name = getCallingPackageName(context);
    callerInfo.finger = getCallingPackageFingerprint(context);
    callerInfo.pid = Binder.getCallingPid();
    callerInfo.uid = Binder.getCallingUid();
    return callerInfo;
  }

  /**
   * Returns null when the caller's package cannot be resolved or found, or when it has no signing
   * info.
   */
  public static String getCallingPackageFingerprint(Context context) {
    String packageName = getCallingPackageName(context);
    if (packageName != null) {
      PackageManager packageManager = context.getPackageManager();
      try {
        PackageInfo packageInfo =
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (packageInfo != null && packageInfo.signingInfo != null) {
          Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
          if (signatures != null) {
            return digestSignatures(signatures);
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        LogUtil.logException("PackageUtils", e);
      }
    }
    return null;
  }

  public static String getCallingPackageName(Context context) {
    String[] packagesForUid;
    int pid = Binder.getCallingPid();
    int uid = Binder.getCallingUid();
    PackageManager packageMgr = context.getPackageManager();
    String packageName = null;
    if ((packagesForUid = packageMgr.getPackagesForUid(uid)) != null
        && packagesForUid.length != 0) {
      // A single package for the uid is unambiguous and is returned without a process lookup.
      if (1 == packagesForUid.length) {
        return packagesForUid[0];
      }
      // When several packages share the uid, the running process with the caller's pid and uid
      // decides.
      ActivityManager am = (ActivityManager) context.getSystemService("activity");
      List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList =
          am.getRunningAppProcesses();
      if (runningAppProcessInfoList == null) {
        return null;
      }
      // Only the first process matching the caller's pid and uid is considered.
      for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfoList) {
        if (info.pid == pid && info.uid == uid) {
          String[] pkgArr = info.pkgList;
          // A process that hosts more than one package is still ambiguous, so the loop logs its
          // package list, stops and returns null.
          if (pkgArr != null && pkgArr.length == 1) {
            return pkgArr[0];
          }
          LogUtil.verbose("PackageUtils", "info.pkgList :" + Arrays.toString(pkgArr));
          break;
        }
      }
    }
    // packageName is never reassigned, so every path that falls through returns null.
    return packageName;
  }

  /**
   * Does the same lookup for a named package instead of the caller; a missing package gives null
   * without logging.
   */
  public static String getPackageFingerprint(Context context, String packageName) {
    PackageManager packageManager = context.getPackageManager();
    try {
      PackageInfo packageInfo =
          packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      if (packageInfo != null && packageInfo.signingInfo != null) {
        Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
        if (signatures != null) {
          return digestSignatures(signatures);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    return null;
  }

  public static void checkGrantedAccess(Context context) {
    String packageName = getCallingPackageName(context);
    String fingerprint = getCallingPackageFingerprint(context);
    // The volatile flag lets later calls skip the lock, and the second check inside stops two
    // threads from both loading.
    if (!initialized) {
      synchronized (PackageSignatureUtils.class) {
        if (!initialized) {
          grantedList = LogUtil.builtInGrants(context);
          RusConfigRegistry.register(context, new RusConfigUpdater(1, context));
          // The flag is set last, so other threads see true only after the list and the updater
          // are in place.
          initialized = true;
        }
      }
    }
    // When both flags are true, the grant check is skipped entirely.
    if (PaCheckFlags.enabled.get() && PaCheckFlags.allowed.get()) {
      LogUtil.debug("PackageUtils", "granted list check disable, skip granted list check");
      return;
    }
    synchronized (PackageSignatureUtils.class) {
      // A package "com.x" with fingerprint "ab12" must appear exactly as "com.x|ab12"; a null name
      // or fingerprint becomes the text "null" in the key.
      if (!grantedList.contains(packageName + '|' + fingerprint)) {
        throw new SecurityException(packageName + '[' + fingerprint + "] Denied: acme privacy sandbox");
      }
    }
  }
}
