/*
 * Thin wrappers that pass a tag, a message and an optional throwable straight to android.util.Log
 * at debug or error level.
 */
package com.syrovia.scanner.android;

import android.util.Log;

/**
 * 扫码模块日志。
 */
final class ScanLog {

    private ScanLog() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
