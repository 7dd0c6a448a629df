/*
 * Draws up to three bitmaps as squares one, two and three units wide, side by side along a shared
 * bottom edge. A touch-down reports which of three horizontal bands it falls in. onMeasure sets
 * the unit and margin from the screen width and density, and both onDraw and onTouchEvent rely on
 * them, so nothing sized is drawn or hit-tested before the first measure.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzHelp;

import java.util.List;

/**
 * 边框选择的view
 */
public class BorderItemView extends View {
    /**
     * Replaced in onMeasure by 16 dp in pixels, rounded up.
     */
    private int mMargin = 16 * 3;
    private List<Bitmap> mBitmaps;
    private int mFirstBitmapWidth;
    private int mSecondBitmapWidth;
    private int mThirdBitmapWidth;

    public void setBitmaps(List<Bitmap> bitmaps) {
        mBitmaps = bitmaps;
        // postInvalidate lets this be called off the UI thread; the list is kept by reference.
        postInvalidate();

    }

    public BorderItemView(Context context) {
        super(context);
    }

    public BorderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view always takes the full screen width, ignoring the measure specs. Example: a 1080
        // px screen at density 3 gives a 48 px margin and a unit of (1080 - 4 × 48) / 6 = 148. The
        // squares are then 148, 296 and 444, and the height is 444 + 96 = 540.
        int screenWidth = DzHelp.getWidth(DzApplication.getContext());
        int mDpWidth = (int) Math.ceil(16 * DzHelp.getDensity(DzApplication.getContext()));
        mMargin = mDpWidth;
        int mOneWidth = (screenWidth - mDpWidth * 4) / 6;//除去两侧的宽度和每个cell之间的宽度
        mFirstBitmapWidth = mOneWidth*1;
        mSecondBitmapWidth = mOneWidth*2;
        mThirdBitmapWidth = mOneWidth*3;
        setMeasuredDimension(screenWidth, mThirdBitmapWidth + mDpWidth * 2);
    }

    private OnBorderSelectListener mListener;

    public void setOnBorderSelectListener(OnBorderSelectListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int xPos = (int) event.getX();
            // Bands split halfway through each gap. Example above: cell 0 covers x below 48 * 1.5
            // + 148 = 220. x below 0 falls to index 2.
            if (xPos >= 0 && xPos < mMargin * 1.5 + mFirstBitmapWidth) {
                if (mListener != null) {
                    mListener.onSelect(0);
                }
            } else if (xPos >= mMargin * 1.5 + mFirstBitmapWidth && xPos < mMargin * 2.5 + mFirstBitmapWidth + mSecondBitmapWidth) {
                if (mListener != null) {
                    mListener.onSelect(1);
                }
            } else {
                if (mListener != null) {
                    mListener.onSelect(2);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A shorter list draws only the squares it has, and entries past the third are ignored.
        if (mBitmaps == null) {
            return;
        }
        Paint paint = new Paint();
        //绘制
        int size = mBitmaps.size();
        // Each square's top is the shared bottom (margin plus three units) minus its own size,
        // which lines up all three bottoms.
        if (size > 0) {
            //绘制第一个

            canvas.drawBitmap(mBitmaps.get(0), null, new Rect(mMargin, mSecondBitmapWidth + mMargin, mFirstBitmapWidth + mMargin, mThirdBitmapWidth + mMargin), paint);
        }
        if (size > 1) {
            //绘制第二个
            canvas.drawBitmap(mBitmaps.get(1), null, new Rect(mMargin * 2 + mFirstBitmapWidth, mMargin + mFirstBitmapWidth, mMargin * 2 + mFirstBitmapWidth + mSecondBitmapWidth, mMargin + mThirdBitmapWidth), paint);
        }
        if (size > 2) {
            //绘制第三个
            canvas.drawBitmap(mBitmaps.get(2), null, new Rect(mMargin * 3 + mFirstBitmapWidth + mSecondBitmapWidth, mMargin, mMargin * 3 + mFirstBitmapWidth + mSecondBitmapWidth + mThirdBitmapWidth, mMargin + mThirdBitmapWidth), paint);
        }
    }

    public interface OnBorderSelectListener {
        void onSelect(int index);
    }
}
