/*
 * Closes the given Activity after five minutes with no reported activity, using one finish task
 * posted on a main-thread Handler. Each onActivity or onResume call cancels and reposts that task,
 * while onPause and shutdown only cancel it.
 */
package com.syrovia.scanner.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面长时间（5 分钟）无操作时关闭界面，以免一直占用相机。
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so that removeCallbacks matches exactly what postDelayed posted.
     */
    private final Runnable finishRunnable;

    InactivityTimer(Activity activity) {
        this.activity = activity;
        this.finishRunnable = activity::finish;
    }

    /**
     * 有操作时重新计时。
     */
    void onActivity() {
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
    }

    void onResume() {
        onActivity();
    }

    void onPause() {
        handler.removeCallbacks(finishRunnable);
    }

    void shutdown() {
        handler.removeCallbacks(finishRunnable);
    }
}
