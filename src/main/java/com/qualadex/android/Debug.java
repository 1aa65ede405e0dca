/*
 * Writes logcat messages tagged with the simple name of the calling class and prefixed with the
 * calling method, which it finds by walking the current thread's stack trace. Throwables are
 * logged with their full stack trace.
 */
package com.qualadex.android;

import android.util.Log;

import java.util.Locale;

/**
 * Logging helper. The tag is the calling class, the message starts with the calling method.
 */
public final class Debug {

    private Debug() { }

    /** Traces entry into the calling method. */
    public static void v() {
        log(Log.VERBOSE, null);
    }

    public static void v(Object message) {
        log(Log.VERBOSE, message);
    }

    public static void v(String format, Object... args) {
        log(Log.VERBOSE, format(format, args));
    }

    public static void w(Object message) {
        log(Log.WARN, message);
    }

    public static void e(Object message) {
        log(Log.ERROR, message);
    }

    public static void e(String format, Object... args) {
        log(Log.ERROR, format(format, args));
    }

    private static String format(String format, Object... args) {
        try {
            // Locale.US keeps number formatting the same whatever the device language.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // an argument's toString() failed: logging never stops the app
            return format + " (" + e + ")";
        }
    }

    private static void log(int priority, Object message) {
        // Runtime frames come first, then this method, the public overload and its caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 0;
        // The loop stops at the first frame of this class, which is log itself, so i + 2 skips the
        // public overload and lands on its caller; format has already returned by then and adds no
        // frame.
        while (i < stack.length && !stack[i].getClassName().equals(Debug.class.getName())) {
            i++;
        }
        // Without that frame the message is logged under the tag Debug with no method prefix.
        StackTraceElement caller = stack.length > i + 2 ? stack[i + 2] : null;
        String tag = "Debug";
        String text = "";
        if (caller != null) {
            String className = caller.getClassName();
            // Keeps only the text after the last dot, so an anonymous class in PurchaseHelper is
            // tagged PurchaseHelper$1.
            tag = className.substring(className.lastIndexOf('.') + 1);
            text = caller.getMethodName() + "()";
        }
        if (message instanceof Throwable) {
            text += "\n" + Log.getStackTraceString((Throwable) message);
        } else if (message != null) {
            text += ": " + message;
        }
        Log.println(priority, tag, text);
    }
}
