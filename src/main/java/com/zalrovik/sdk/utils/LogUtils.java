/*
 * Gates info, error and debug logging behind one static switch, writing every message under the
 * tag "LogController" with a level prefix.
 */
package com.zalrovik.sdk.utils;

import android.util.Log;

/**
 * LogUtils - A utility class for managing application logs.
 */

public class LogUtils {
    /**
     * Defaults to false, so nothing is logged until setLogEnabled(true) is called; the switch
     * applies to the whole process.
     */
    private static boolean isLogEnabled;

    public static void setLogEnabled(boolean enabled) {
        isLogEnabled = enabled;
    }


    public static void logInfo(String message) {
        if (isLogEnabled) {
            // Example: logInfo("start") writes "INFO: start" at info level.
            Log.i("LogController", "INFO: " + message);
        }
    }

    public static void logError(String message) {
        if (isLogEnabled) {
            Log.e("LogController", "ERROR: " + message);
        }
    }


    public static void logDebug(String message) {
        if (isLogEnabled) {
            Log.d("LogController", "DEBUG: " + message);
        }
    }
}
