/*
 * Turns press-and-hold into repeated clicks. Touch-down clicks once and schedules mRepeater on the
 * shared main handler, and each repeater run clicks and reschedules itself. Release, cancel or a
 * disabled view calls stop, which removes the pending run and reports the end. For example,
 * holding for 800 ms gives clicks at 0, 500, 600, 700 and 800 ms, with the start reported at 500
 * ms.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按住连续点击：按下即点击一次，按住超过 500 毫秒后每 100 毫秒再点击一次，直到抬起。
 * 构造时即挂到目标视图上。
 */
public class DzRepeatClickListener implements View.OnTouchListener {
    public static final long FirstDelayMillis = 500;
    public static final long RepeatDelayMillis = 100;

    /**
     * 连续点击的开始与结束；p 为已连续点击的次数（开始时为 1）。
     */
    public interface RepeatClickProgressListener {
        void onRepeatClickStart(View view, long p);

        void onRepeatClickEnd(View view, long p);
    }

    private final View.OnClickListener mClickListener;
    private final RepeatClickProgressListener mProgressListener;
    /**
     * The view being held, or null when no hold is in progress; a stray repeater run that finds
     * null stops itself.
     */
    private View mTouchedView;
    /**
     * Counts only the repeater's clicks, not the touch-down click, so it stays 0 for a short tap
     * and no start or end is reported.
     */
    private long mRepeatCount;

    private final Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            View view = mTouchedView;
            if (view == null || !view.isEnabled()) {
                stop();
                return;
            }
            ++mRepeatCount;
            if (mRepeatCount == 1 && mProgressListener != null) {
                mProgressListener.onRepeatClickStart(view, mRepeatCount);
            }
            mClickListener.onClick(view);
            DzHandler.getMainHandler().postDelayed(this, RepeatDelayMillis);
        }
    };

    public DzRepeatClickListener(View.OnClickListener clickListener, View target, RepeatClickProgressListener progressListener) {
        mClickListener = clickListener;
        mProgressListener = progressListener;
        if (target != null) {
            // The touch listener consumes every event, so touches never reach the view's own click
            // handling. The click listener handles clicks that do not come from touch, such as
            // performClick calls.
            target.setOnTouchListener(this);
            target.setOnClickListener(clickListener);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!view.isEnabled()) {
                return false;
            }
            mTouchedView = view;
            mRepeatCount = 0;
            view.setPressed(true);
            mClickListener.onClick(view);
            DzHandler.getMainHandler().postDelayed(mRepeater, FirstDelayMillis);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            view.setPressed(false);
            stop();
            return true;
        default:
            return true;
        }
    }

    private void stop() {
        DzHandler.getMainHandler().removeCallbacks(mRepeater);
        View view = mTouchedView;
        mTouchedView = null;
        if (mRepeatCount > 0 && mProgressListener != null) {
            mProgressListener.onRepeatClickEnd(view, mRepeatCount);
        }
        mRepeatCount = 0;
    }
}
