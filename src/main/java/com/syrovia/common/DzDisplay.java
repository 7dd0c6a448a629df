/*
 * Conversions between dp, sp and pixels using the display metrics of the given context, plus
 * reading a fixed layout_height from XML attributes.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * dp、sp 与像素的换算。
 */
public final class DzDisplay {

    private DzDisplay() {
    }

    public static float dip2px(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 像素换算为 dp（四舍五入）。
     */
    public static int px2dip(Context context, int px) {
        // For example, 45 px at density 2.0 gives 22.5, which rounds to 23 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static float px2sp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 布局属性 android:layout_height 的像素值；不是具体的尺寸（如 wrap_content、match_parent）或没有时返回 0。
     */
    public static int getViewHeight(Context context, AttributeSet attrs) {
        if (attrs == null) return 0;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
        try {
            // match_parent and wrap_content come back as negative constants, which max turns into
            // 0; the default 0 covers a missing attribute.
            int height = a.getLayoutDimension(0, 0);
            return Math.max(height, 0);
        } finally {
            a.recycle();
        }
    }
}
