/*
 * Static helpers that pass each message, and an optional Throwable whose stack trace is then
 * logged with it, to android.util.Log at debug, verbose, info, warning or error level.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log: every message goes to the system log under one tag.
 */
public class Logger {
    /**
     * Every level shares this one tag, so filtering logcat on it shows all of the app's messages.
     */
    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logW(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
