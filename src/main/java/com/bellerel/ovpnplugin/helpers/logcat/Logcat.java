/*
 * Forwards debug, info and error messages, with or without a throwable, to android.util.Log under
 * the caller's tag.
 */
package com.bellerel.ovpnplugin.helpers.logcat;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class Logcat {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
