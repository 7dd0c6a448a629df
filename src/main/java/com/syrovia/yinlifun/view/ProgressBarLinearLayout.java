package com.syrovia.yinlifun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrovia.android.yinlifun.R;
import com.syrovia.view.DzResource;

/**
 * A row that shows a download progress: the part done, from the left, is tinted behind its
 * children.
 */
public class ProgressBarLinearLayout extends LinearLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;

    public ProgressBarLinearLayout(Context context) {
        this(context, null);
    }

    public ProgressBarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        mPaint.setAlpha(64);
    }

    /**
     * @param progress part done, 0 to 1; values outside are clamped.
     */
    public void setProgress(float progress) {
        float value = Math.max(0f, Math.min(1f, progress));
        if (value != mProgress) {
            mProgress = value;
            invalidate();
        }
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress > 0) {
            canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);
        }
    }
}
