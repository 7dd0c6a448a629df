/*
 * Builds solid-color rectangle drawables whose top and bottom corner pairs can be rounded
 * independently.
 */
package com.syrovia.common;

import android.graphics.drawable.GradientDrawable;

/**
 * 背景图形。
 */
public final class DzBackgroundDrawable {

    private DzBackgroundDrawable() {
    }

    /**
     * 填充颜色为 color 的矩形，上边或下边的两个角为半径 radius 像素的圆角。
     *
     * @param topCorner    上边的两个角是否为圆角
     * @param bottomCorner 下边的两个角是否为圆角
     */
    public static GradientDrawable createRectangleWithCorner(int color, boolean topCorner, boolean bottomCorner, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        float t = topCorner ? radius : 0, b = bottomCorner ? radius : 0;
        // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so the first
        // four values set the top corners and the last four the bottom corners.
        drawable.setCornerRadii(new float[]{t, t, t, t, b, b, b, b});
        return drawable;
    }
}
