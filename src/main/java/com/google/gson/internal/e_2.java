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
 * The app's log and helper functions: u info, e debug, f error, n verbose and p exception logs,
 * d stores a big-data event, t bumps a counter, and the small helpers that the storage, the remote
 * config and the caller checks share.
 */
public final class e_2 {
    /** The application context, set by PrivacySandboxProvider.onCreate. */
    public static Context b_3;
    /** The holder of the bigdataDB database that d writes to and BigDataUploadTask drains. */
    public static ContextHolder c;

    private static final Map<Integer, Integer> COUNTERS = new ConcurrentHashMap<>();

    public static void u(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void n(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void p(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    /**
     * Stores the event's entity in the bigdata table, to be uploaded at the next start; an event
     * that cannot be written is logged and dropped, so the job that records it goes on.
     */
    public static void d(BigDataEvent event) {
        BigDataEntity entity = event.getEntity();
        try {
            new PaEntityDao(((PaZipParser) c.value).findEntry("bigdata")).table.update(entity, null, BigDataEntity.class);
        } catch (UncheckedIOException e) {
            f("BigData", "Store the event failed: " + e.getMessage());
        }
    }

    /** Counts one more occurrence of the counter id and logs the count. */
    public static void t(int id) {
        u("Counter", Integer.toHexString(id) + " = " + COUNTERS.merge(id, 1, Integer::sum));
    }

    /** The error code that the client callbacks receive for an internal one: the same code. */
    public static int q(int code) {
        return code;
    }

    /** Lower-case hex of the bytes. */
    public static String r(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The remote-config cache file in the cache directory. */
    public static File j(File cacheDir) {
        return new File(cacheDir, "rus_config");
    }

    /** The built-in grant list: empty, the grants come from the remote config. */
    public static ArrayList k(Context context) {
        return new ArrayList();
    }

    /** Absolute paths of the csv files of a table directory; empty when there are none. */
    public static ArrayList<String> v(String dir) {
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
