package com.google.gson.internal;

/**
 * Logs a caught exception after the message that says what failed.
 */
public final class ExceptionLogger {
    public static void log(Throwable e, StringBuilder prefix, String tag) {
        LogUtil.error(tag, prefix.append(e.getMessage()).toString());
    }
}
