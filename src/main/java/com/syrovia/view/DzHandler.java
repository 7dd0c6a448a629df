/*
 * Gives the app a main-thread Handler and helpers to create handlers or to run code on the main
 * thread. getMainHandler keeps one shared instance, and callRunnable uses it to post work that
 * arrives from other threads.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler，以及主线程 Handler 的获取和创建。
 */
public class DzHandler extends Handler {
    private static DzHandler sMainHandler;

    public DzHandler(Looper looper) {
        super(looper);
    }

    public DzHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    /**
     * 主线程的 Handler（共用一个）。
     */
    public static synchronized DzHandler getMainHandler() {
        // The shared instance is built when it is missing or not bound to the main looper; the
        // synchronized method keeps two threads from both creating one.
        if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
            sMainHandler = new DzHandler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * 在当前线程的 Looper 上创建 Handler；当前线程没有 Looper 时用主线程的。
     */
    public static Handler createHandler(Callback callback) {
        Looper looper = Looper.myLooper();
        // A thread without a looper, such as a plain worker thread, gets a handler on the main
        // looper instead.
        return new DzHandler(looper != null ? looper : Looper.getMainLooper(), callback);
    }

    /**
     * 在主线程上创建 Handler。
     */
    public static Handler createMainHandler(Callback callback) {
        return new DzHandler(Looper.getMainLooper(), callback);
    }

    /**
     * 在主线程中运行：当前就是主线程时立即运行，否则投递到主线程。null 不做任何事。
     */
    public static void callRunnable(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the main thread the runnable runs inline, before this call returns; from any other
        // thread it runs later, in order with other work posted to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
