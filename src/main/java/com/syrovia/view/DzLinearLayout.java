/*
 * A LinearLayout that reports its size to one optional listener, using the same pattern as
 * DzFrameLayout. Every report is posted to the view's queue. On attach, and on setting a listener
 * while attached, it reports the current size as both old and new; on a real size change it passes
 * both sizes. Each posted task rereads the listener, so clearing it also silences tasks already
 * queued.
 */
package com.syrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 自定义系统LinearLayout控件，用于扩展接口。
 */
public class DzLinearLayout extends LinearLayout {
    public interface OnSizeChangedListener {
        void onSizeChanged(LinearLayout linearLayout, int w, int h, int oldw, int oldh);
    }

    protected OnSizeChangedListener mListener = null;

    public DzLinearLayout(Context context) {
        this(context, null);
    }

    public DzLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DzLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        int w = getWidth();
                        int h = getHeight();
                        mListener.onSizeChanged(DzLinearLayout.this, w, h, w, h);
                    }
                }
            });
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
        // Skipped before attachment because onAttachedToWindow posts the initial report then.
        if (mListener != null && isAttachedToWindow()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        int w = getWidth();
                        int h = getHeight();
                        mListener.onSizeChanged(DzLinearLayout.this, w, h, w, h);
                    }
                }
            });
        }
    }

    /**
     * The parameters are final so the posted task can capture them. It reports the sizes of this
     * change even if another change happens before it runs.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSizeChanged(DzLinearLayout.this, w, h, oldw, oldh);
                    }
                }
            });
        }
    }
}
