package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上的定时器：start(delay) 在 delay 毫秒后执行一次 runnable；postDelayed 可以在执行中再次安排；
 * cancel() 取消所有尚未执行的安排。
 */
public class DzTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRunnable;

    public DzTimer(Runnable runnable) {
        mRunnable = runnable;
    }

    /**
     * 取消已有的安排，在 delayMillis 毫秒后执行（0 时也在主线程的下一轮执行）。
     */
    public void start(int delayMillis) {
        cancel();
        if (mRunnable != null) mHandler.postDelayed(mRunnable, Math.max(delayMillis, 0));
    }

    /**
     * 在 delayMillis 毫秒后执行 r，可由 cancel() 取消。
     */
    public void postDelayed(Runnable r, int delayMillis) {
        if (r != null) mHandler.postDelayed(r, Math.max(delayMillis, 0));
    }

    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
