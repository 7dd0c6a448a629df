/*
 * Paints a list of colors as equal-width vertical stripes across the view, clipped to a rounded
 * rectangle. The clip path is rebuilt from the bounds and cornerRadius only in onSizeChanged.
 * onDraw applies it between save and restore, so the clip ends with this draw. The list can be
 * replaced, appended to, trimmed or cleared, and each change is followed by invalidate.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorStripView extends View {
    private Paint paint;
    private List<Integer> colorList = new ArrayList<>();
    private Path clipPath; // 用于裁剪的 Path
    private float cornerRadius = 20; // 圆角半径，可以根据需要调整
    private RectF boundsRect; // 用于裁剪的矩形

    public ColorStripView(Context context) {
        super(context);
        init();
    }

    public ColorStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        clipPath = new Path();
        boundsRect = new RectF();
    }

    public void setColorList(List<Integer> colors) {
        if (colors != null && !colors.isEmpty()) {
            // Stores a copy, so later changes to the caller's list do not reach the view; null or
            // empty gives an empty list.
            colorList = new ArrayList<>(colors);
        } else {
            colorList = new ArrayList<>();
        }
        invalidate();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidate();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath(w, h);
    }

    private void updateClipPath(int width, int height) {
        boundsRect.set(0, 0, width, height);
        clipPath.reset();
        // 添加圆角矩形到 clipPath
        clipPath.addRoundRect(boundsRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorList.isEmpty()) {
            return;
        }

        canvas.save(); // 保存当前的画布状态

        // 应用裁剪路径
        canvas.clipPath(clipPath);

        int width = getWidth();
        int height = getHeight();
        int colorCount = colorList.size();
        // Example: 300 px wide with 3 colors gives 100 px stripes.
        float itemWidth = width / (float) colorCount;
        for (int i = 0; i < colorCount; i++) {
            paint.setColor(colorList.get(i));
            float left = i * itemWidth;
            float right = (i + 1) * itemWidth;

            // 如果是第一个或最后一个色块，适当延伸裁剪区域
            if (i == 0) {
                // The first stripe starts cornerRadius left of the view and the last ends
                // cornerRadius past it, for example -20 to 100 and 200 to 320 with a radius of 20;
                // the clip trims the overhang. With one color only the left edge is extended.
                left = -cornerRadius;
            } else if (i == colorCount - 1) {
                right = width + cornerRadius;
            }

            canvas.drawRect(left, 0, right, height, paint);
        }

        canvas.restore(); // 恢复画布状态
    }

    // 清空所有颜色并重绘
    public void clearColors() {
        colorList.clear();
        invalidate();
    }

    /**
     * 添加一个新颜色并重绘
     *
     * @param color 新的颜色
     */
    public void addColor(int color) {
        colorList.add(color);
        invalidate();
    }

    /**
     * 移除指定位置的颜色并重绘
     *
     * @param index 要移除颜色的索引
     */
    public void removeColor(int index) {
        // Out-of-range indices are ignored and cause no redraw.
        if (index >= 0 && index < colorList.size()) {
            colorList.remove(index);
            invalidate();
        }
    }
}
