/*
 * Reports the current time once a second on the main thread through onDateTimeChanged, aligned to
 * whole-second boundaries. The constructor posts a Ticker that holds the owner only weakly. Each
 * run reports with refreshView true and fromUser false, then reposts itself. It stops once the
 * owner has been garbage-collected. updateDateTime reports immediately, marked as coming from the
 * user.
 */
package com.syrovia.editor.label.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * 日期时间的提供者：创建后每秒在主线程上报当前时刻，直到不再被引用。
 */
public abstract class DateTimeChanged {
    /**
     * 显示日期时间的对象。
     */
    public interface IDateTimeChangedObserver {
        void onDateTimeChanged(Date date, boolean refreshView, boolean fromUser);
    }

    protected static final long Interval = 1000;
    /**
     * One Handler on the main looper is shared by all instances, so every callback runs on the
     * main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** 只弱引用提供者，提供者不再被使用时停止 */
    private static class Ticker implements Runnable {
        private final WeakReference<DateTimeChanged> mOwner;

        Ticker(DateTimeChanged owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            DateTimeChanged owner = mOwner.get();
            // Once the owner is collected, the ticker returns without reposting, and the chain of
            // posts ends.
            if (owner == null) return;
            owner.onDateTimeChanged(new Date(), true, false);
            // The delay runs to the next whole second. At a clock reading ending in 678 ms the
            // next tick comes 322 ms later, so drift from slow runs does not build up.
            sHandler.postDelayed(this, Interval - System.currentTimeMillis() % Interval);
        }
    }

    public DateTimeChanged() {
        // The first report is posted for the next second boundary rather than made here, so it
        // arrives after construction has returned.
        sHandler.postDelayed(new Ticker(this), Interval - System.currentTimeMillis() % Interval);
    }

    public abstract void onDateTimeChanged(Date date, boolean refreshView, boolean fromUser);

    /**
     * 立即上报当前时刻。
     */
    public void updateDateTime(boolean refreshView) {
        onDateTimeChanged(new Date(), refreshView, true);
    }
}
