/*
 * Keeps security-check configuration in static collections shared by the whole class and exposes
 * native probes for instrumentation, breakpoints and tracing. Loading the class runs the static
 * block, which loads the native library "secheck" and creates the collections, so that library
 * must be present before any member is used. loadSecurityConfig fills in the expected property
 * values and parses the bundled XML resource into the whitelist and blacklist maps; until it runs,
 * those maps are empty. getSystemProperty reads properties through reflection and caches the
 * lookup in a static field.
 */
package com.oplus.secstatuschecks;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.privacysandbox.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 安全检测：加载检测配置（系统属性期望值、白名单和黑名单），并提供本地检测方法。
 */
public abstract class SecurityChecks {
    /**
     * 系统属性及其期望值
     */
    public static final HashMap systemPropertyExpectations;

    /**
     * 白名单列表
     */
    public static final HashMap whitelistLists;

    /**
     * 黑名单列表
     */
    public static final HashMap blacklistLists;

    public static final ArrayList checkItems;

    public static final ArrayList reportedErrors;

    /**
     * 模块日志默认标签
     */
    public static final String logTag;

    public static final String falseMarker;

    /**
     * 反射缓存
     */
    public static Method systemPropertyGetter;

    static {
        // 加载本地检测库
        System.loadLibrary("secheck");
        systemPropertyExpectations = new HashMap<>();
        whitelistLists = new HashMap<>();
        blacklistLists = new HashMap<>();
        checkItems = new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        reportedErrors = new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        logTag = "SecurityChecks";
        falseMarker = ":false";
        systemPropertyGetter = null;
    }

    public native static boolean isFridaConnected();

    public native static boolean hasBreakpoint();

    public native static boolean isTracePid();

    /**
     * Adds three fixed property expectations and then walks the security_checks_list resource
     * once, event by event. A repeated call overwrites entries that have the same key rather than
     * adding duplicates.
     */
    public static void loadSecurityConfig(final Context context) {
        // 系统属性
        systemPropertyExpectations.put("ro.boot.vbmeta.device_state", "locked");
        systemPropertyExpectations.put("ro.adb.secure", "1");
        systemPropertyExpectations.put("ro.debuggable", "0");

        final Resources resources = context.getResources();
        final XmlResourceParser xml = resources.getXml(R.xml.security_checks_list);
        try {
            String type = "";
            String typeValue = "";

            List<String> names = new ArrayList<String>();
            // type, typeValue and names build up while the parser is inside a List element; they
            // are committed and reset at that element's END_TAG.
            int eventType = xml.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("List")) {
                            // Attributes are read by position, not by name: the first gives the
                            // list's key and the second picks whitelist or blacklist, so attribute
                            // order in the XML matters.
                            type = xml.getAttributeValue(0);
                            typeValue = xml.getAttributeValue(1);
                        } else if (xml.getName().equals("other")) {
                            if (xml.getAttributeValue(0).equals("ThirdPartyPackageNum")) {
                                xml.getAttributeIntValue(1, 5);
                            } else if (xml.getAttributeValue(0).equals("SensorNum")) {
                                xml.getAttributeIntValue(1, 7);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Each TEXT event becomes one entry, so a List whose children hold "a" and
                        // "b" yields ["a", "b"]. Text seen outside a List since the last one
                        // closed is also collected into the next List.
                        String content = xml.getText();
                        names.add(content);
                        break;
                    case XmlPullParser.END_TAG:
                        if (xml.getName().equals("List")) {
                            // A List with an empty key, an empty selector or no text is dropped;
                            // any other List is stored under its key and replaces an earlier List
                            // with the same key.
                            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(typeValue) && !names.isEmpty()) {
                                // Only the exact value "whitelist" goes to whitelistLists, and any
                                // other non-empty value lands in blacklistLists. For example, key
                                // "pkg" with "whitelist" and texts "a","b" gives {"pkg":
                                // ["a","b"]}.
                                if (typeValue.equals("whitelist")) {
                                    whitelistLists.put(type, names);
                                } else {
                                    blacklistLists.put(type, names);
                                }
                            }

                            // A fresh list is needed because the map now owns the previous one;
                            // clearing it instead would empty the stored entry.
                            names = new ArrayList<String>();
                            type = "";
                            typeValue = "";
                        }
                        break;
                }
                eventType = xml.next();
            }
        } catch (final XmlPullParserException | IOException exception) {
            // A parse error is only logged: Lists committed before the error stay in the maps, and
            // the rest of the resource is skipped.
            Log.e(logTag, "loadXmlData: ".concat(exception.getClass().getSimpleName()));
        } finally {
            xml.close();
        }

        try {
            getSystemProperty("ro.build.characteristics").contains("tablet");
        } catch (final ClassNotFoundException | InvocationTargetException | NoSuchMethodException
                | IllegalAccessException exception) {
            Log.e(logTag, "checkDeviceType: ".concat(exception.getClass().getSimpleName()));
        }
    }

    /**
     * 反射拿属性
     */
    public static String getSystemProperty(final String key) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The Method is looked up once and then reused; if the lookup throws, the field stays null
        // and the next call tries again.
        if (systemPropertyGetter == null) {
            systemPropertyGetter = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
        }
        // The call uses a null receiver because get is static, and the "" argument is the value
        // returned for an unset key.
        return (String) systemPropertyGetter.invoke(null, key, "");
    }

    public enum ErrorCode {
        EXCEPTION,
        RO_BOOT_VBMETA_DEVICE_STATE,
        RO_ADB_SECURE,
        RO_DEBUGGABLE,
        PARTITION_RO,
        PARTITION_NOSUID,
        HOSTS,
        PROXY,
        RO_BUILD_FALVOR,
        RO_PRODUCT_BOARD,
        RO_PRODUCT_BRAND,
        RO_BOARD_PLATFORM,
        RO_BUILD_PRODUCT,
        RO_HARDWARE,
        CAMERA_FLASH,
        RO_BUILD_TAGS,
        GSM_VERSION_BASEBAND,
        THIRD_PACKAGE_NUM,
        SENSOR_NUM,
        RO_PRODUCT_CPU_ABI,
        RO_BUILD_FINGERPRINT,
        RO_PRODUCT_DEVICE,
        RO_PRODUCT_MANUFACTURER,
        BOOT_CLASSPATH_OPLUS,
        TRACEPID,
        FRIDA,
        RTLD_DB_DLACTIVITY,
        DEBUGGER_CONNECTED,
        SECURITY_PATCH
    }
}
