package com.syrovia.yinlifun.utils;

import android.graphics.drawable.GradientDrawable;

/**
 * Rounded-rectangle backgrounds for list rows.
 */
public class MyDrawable {
    /**
     * A rounded rectangle with the given corner radius and fill, outlined by a stroke of the given
     * width and colour (in px). An endColor other than 0 (transparent) fades the fill into it
     * from top to bottom; with 0 the fill is plain.
     */
    public static GradientDrawable getDrawable(float radius, int fillColor, int strokeWidth, int strokeColor, int endColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        if (endColor != 0) {
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            drawable.setColors(new int[]{fillColor, endColor});
        } else {
            drawable.setColor(fillColor);
        }
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }
}
