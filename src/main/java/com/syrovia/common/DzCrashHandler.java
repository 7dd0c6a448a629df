package com.syrovia.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常的处理：把异常的详细信息交给回调（如上传到服务器），再交给原来的处理者。
 */
public final class DzCrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 崩溃信息回调。
     */
    public interface Handler {
        /**
         * @param detailInfo 线程名、时间和异常堆栈
         * @param flag       0 为主线程的崩溃，1 为其它线程的崩溃
         */
        void onCrashInfo(String detailInfo, int flag);
    }

    private static DzCrashHandler sInstance;

    private final Thread.UncaughtExceptionHandler mPrevious;
    private volatile Handler mHandler;

    private DzCrashHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * 安装为默认的未捕获异常处理者。重复调用只安装一次；handler 不为 null 时替换回调。
     */
    public static synchronized void install(Handler handler) {
        if (sInstance == null) {
            sInstance = new DzCrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
        if (handler != null) sInstance.mHandler = handler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Handler handler = mHandler;
        if (handler != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("Thread: " + (t == null ? "" : t.getName()));
                pw.println("Time: " + DzTime.getShownNowTime());
                e.printStackTrace(pw);
                pw.flush();
                boolean isMain = t != null && t == android.os.Looper.getMainLooper().getThread();
                handler.onCrashInfo(sw.toString(), isMain ? 0 : 1);
                // The callback's upload runs on its own thread: it gets time to leave before the
                // previous handler ends the process.
                Thread.sleep(3000);
            } catch (Throwable ignored) {
                // the report must not hide the crash
            }
        }
        if (mPrevious != null) mPrevious.uncaughtException(t, e);
    }
}
