/*
 * Wraps another drawable and draws it everywhere except inside a cut-out path. Bounds, alpha and
 * color filter go straight to the inner drawable. setSrcPath stores the path and asks for a
 * redraw, and draw then clips that path out around the inner drawing.
 */
package com.syrovia.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 包装另一个背景，并在给定路径处挖空（不绘制）。
 */
public class DzCustomDrawable extends Drawable {
    private final Drawable mInner;
    private Path mSrcPath;

    public DzCustomDrawable(Drawable inner) {
        mInner = inner;
    }

    /**
     * 设置挖空的区域（视图坐标）。
     */
    public void setSrcPath(Path path) {
        mSrcPath = path;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mInner == null) {
            return;
        }
        // Saving first lets restoreToCount undo the clip, so the hole does not carry over to
        // whatever the canvas draws next.
        int save = canvas.save();
        // A null or empty path means no hole, and the inner drawable is drawn in full.
        if (mSrcPath != null && !mSrcPath.isEmpty()) {
            canvas.clipOutPath(mSrcPath);
        }
        mInner.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mInner != null) {
            mInner.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mInner != null) {
            mInner.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mInner != null) {
            mInner.setColorFilter(colorFilter);
        }
    }

    /**
     * Reported as translucent because the hole leaves pixels undrawn, even when the inner drawable
     * is opaque.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
