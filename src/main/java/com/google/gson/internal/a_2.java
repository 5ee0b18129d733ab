package com.google.gson.internal;

/**
 * Logs a caught exception after the message that says what failed.
 */
public final class a_2 {
    public static void a(Throwable e, StringBuilder prefix, String tag) {
        e_2.f(tag, prefix.append(e.getMessage()).toString());
    }
}
