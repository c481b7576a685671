/*
 * Forwards info and error messages, with an optional throwable, unchanged to android.util.Log
 * under the caller's tag.
 */
package com.obmevo.util;

/**
 * The app's log calls, handed to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
