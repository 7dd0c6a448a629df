/*
 * Reports the vertical scroll position to one listener, both while a finger moves and during the
 * fling after release. Every touch event reports the current scrollY; on ACTION_UP a main-looper
 * Handler starts polling getScrollY, re-queueing itself while the value keeps changing and
 * stopping once a read matches the previous one.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

@SuppressWarnings({"unused"})
public class DzScrollView extends ScrollView
{
    private OnScrollListener onScrollListener;
    // Last position seen; the handler compares each new read against it to decide whether
    // scrolling has stopped.
    private int lastScrollY;

    public DzScrollView(Context context)
    {
        super(context, null);
    }

    public DzScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.scrollViewStyle);
    }

    public DzScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    // 抬手后持续检测滚动位置，直到不再变化
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            int scrollY = getScrollY();
            if (lastScrollY != scrollY)
            {
                lastScrollY = scrollY;
                // Example: a read of 140 after 100 differs, so another check is queued 5 ms later;
                // once a read equals the last one nothing is queued and polling ends, though that
                // final value is still reported.
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
            }
            if (onScrollListener != null)
            {
                onScrollListener.onScroll(scrollY);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (onScrollListener != null)
        {
            // Set on every touch event, including ACTION_UP, so the first poll after release
            // compares against the position at release.
            this.lastScrollY = this.getScrollY();
            onScrollListener.onScroll(lastScrollY);
        }
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_UP:
                handler.sendMessageDelayed(handler.obtainMessage(), 20);
                // At the top, scrollY 0, the parent is asked not to intercept touches; anywhere
                // below, interception is allowed again.
                if (this.getScrollY() > 0)
                {
                    this.requestDisallowInterceptTouchEvent(false);
                }
                else
                {
                    this.requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnScrollListener
    {
        void onScroll(int scrollY);
    }
}
