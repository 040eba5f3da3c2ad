/*
 * Writes debug messages to logcat under one fixed tag, only when the static switch is on.
 */
package com.quarolia.msheur.utils;

import android.util.Log;

public class DebugLog {

    private static boolean enabled = false;

    public static void log(String message) {
        if (enabled) {
            Log.e("hfSDK", message);
        }
    }
}
