/*
 * A FrameLayout that reports its size to one optional listener, always through post(), so each
 * call runs later from the view's message queue rather than inside attach or layout. Three paths
 * feed that listener. Attaching to a window, or setting a listener while attached, reports the
 * current width and height as both old and new. onSizeChanged passes the real old and new sizes.
 * Every posted task reads the shared listener field again when it runs.
 */
package com.syrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 自定义系统FrameLayout控件，用于扩展接口。
 */
@SuppressWarnings("unused")
public class DzFrameLayout extends FrameLayout
{
    public interface OnSizeChangedListener
    {
        void onSizeChanged(FrameLayout frameLayout, int w, int h, int oldw, int oldh);
    }

    /**
     * Holds at most one listener. Setting a new one replaces the old, and null turns reporting
     * off, including for tasks already posted.
     */
    protected OnSizeChangedListener mListener = null;

    public DzFrameLayout(Context context)
    {
        this(context, null);
    }

    public DzFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DzFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (mListener != null)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mListener != null)
                    {
                        int w = getWidth();
                        int h = getHeight();
                        mListener.onSizeChanged(DzFrameLayout.this, w, h, w, h);
                    }
                }
            });
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        mListener = listener;
        // Skipped before attachment because onAttachedToWindow posts the same report then, so one
        // listener gets a single initial report from these two paths.
        if (mListener != null && isAttachedToWindow())
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mListener != null)
                    {
                        int w = getWidth();
                        int h = getHeight();
                        mListener.onSizeChanged(DzFrameLayout.this, w, h, w, h);
                    }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mListener != null)
                    {
                        mListener.onSizeChanged(DzFrameLayout.this, w, h, oldw, oldh);
                    }
                }
            });
        }
    }
}
