package com.prinolor.live.app.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class WCYLog {

    private static final String TAG = "WCYLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void printStackTrace(Throwable e) {
        // The whole stack trace goes out as a single error entry under the shared tag.
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
