/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): its log switch.
 */
package com.yanzhenjie.nohttp;

import android.util.Log;

public class Logger {
    private static boolean sDebug;
    private static String sTag = "NoHttp";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        if (tag != null) {
            sTag = tag;
        }
    }

    static void d(String msg) {
        if (sDebug) {
            Log.d(sTag, msg);
        }
    }
}
