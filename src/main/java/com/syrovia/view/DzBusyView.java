/*
 * Builds a FrameLayout with a translucent black background and a spinner centred in it, and passes
 * it as the root view to the PopupView constructor.
 */
package com.syrovia.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 忙碌遮罩：盖住界面并显示转圈，push 到 Activity 上，完成后 pop()。
 */
public class DzBusyView extends DzPopupViews.PopupView {

    public DzBusyView(Context context) {
        super(createRoot(context));
    }

    private static FrameLayout createRoot(Context context) {
        FrameLayout root = new FrameLayout(context);
        // ARGB colour with alpha 0x40 out of 0xFF, which is roughly 25% opaque black over the
        // content beneath.
        root.setBackgroundColor(0x40000000);
        root.addView(new ProgressBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
