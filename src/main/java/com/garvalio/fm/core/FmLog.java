/*
 * Writes error and info lines to Android's log under one tag, which stays "fm" until init replaces
 * it with the host's package name.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.util.Log;

/**
 * Log for the framework and its plugins, tagged with the host's package.
 */
public final class FmLog {

    private static String tag = "fm";

    public static void init(Activity context) {
        tag = context.getPackageName();
    }

    public static void e(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(tag, String.valueOf(message));
    }
}
