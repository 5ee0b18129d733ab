package com.google.gson.internal;

import android.content.Context;
import android.util.Log;

import com.google.gson.ContextHolder;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.bigdata.BigDataEvent;
import pa.storage.query.PaEntityDao;

/**
 * The app's log and helper functions: the log levels and logException, report stores a big-data
 * event, count bumps a counter, and the small helpers that the storage, the remote config and the
 * caller checks share.
 */
public final class LogUtil {
    /** The application context, set by PrivacySandboxProvider.onCreate. */
    public static Context appContext;
    /** The holder of the bigdataDB database that report writes to and BigDataUploadTask drains. */
    public static ContextHolder bigdataHolder;

    private static final Map<Integer, Integer> COUNTERS = new ConcurrentHashMap<>();

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    /**
     * Stores the event's entity in the bigdata table, to be uploaded at the next start; an event
     * that cannot be written is logged and dropped, so the job that records it goes on.
     */
    public static void report(BigDataEvent event) {
        BigDataEntity entity = event.getEntity();
        try {
            new PaEntityDao(((PaZipParser) bigdataHolder.value).findEntry("bigdata")).table.update(entity, null, BigDataEntity.class);
        } catch (UncheckedIOException e) {
            error("BigData", "Store the event failed: " + e.getMessage());
        }
    }

    /** Counts one more occurrence of the counter id and logs the count. */
    public static void count(int id) {
        info("Counter", Integer.toHexString(id) + " = " + COUNTERS.merge(id, 1, Integer::sum));
    }

    /** The error code that the client callbacks receive for an internal one: the same code. */
    public static int toErrorCode(int code) {
        return code;
    }

    /** Lower-case hex of the bytes. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The remote-config cache file in the cache directory. */
    public static File rusConfigCache(File cacheDir) {
        return new File(cacheDir, "rus_config");
    }

    /** The built-in grant list: empty, the grants come from the remote config. */
    public static ArrayList builtInGrants(Context context) {
        return new ArrayList();
    }

    /** Absolute paths of the csv files of a table directory; empty when there are none. */
    public static ArrayList<String> csvFiles(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".csv"));
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
