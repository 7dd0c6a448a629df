/*
 * Draws a vertical wheel of text items five rows tall and turns touches into item changes. The
 * current index is normalized whenever it is set: wrapped when cyclic, clamped otherwise, and 0
 * for an empty list. While a finger moves, mOffsetY shifts the drawing without changing the index.
 * On release, the drag is rounded to whole rows (or, for a tap, its distance from the middle is),
 * and selectItem applies the step. The listener is notified only on a real change, and
 * setCurrentItem never notifies it.
 */
package com.syrovia.view.wheelView.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.pickerView.adapter.ArrayWheelAdapter;

/**
 * 滚轮选择器：显示 5 行，中间一行为当前项。上下拖动后停在最近的一项；点中间以外的一行则滚到该行。
 * 当前项因用户操作而改变时，回调 {@link OnItemSelectedListener}。
 */
public class WheelView extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int VisibleCount = 5;

    private ArrayWheelAdapter<?> mAdapter;
    private OnItemSelectedListener mListener;
    private int mCurrentItem;
    private boolean mCyclic = true;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final float mItemHeight;
    private final float mTouchSlop;
    private float mDownY;
    /**
     * Finger movement in pixels since the last down, positive when the finger moved down; it is
     * reset to 0 on up and on cancel.
     */
    private float mOffsetY;
    private boolean mDragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mItemHeight = 40 * density;
        mTouchSlop = 8 * density;
        mTextPaint.setTextSize(18 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(DzResource.getColor(R.color.DZ_SYSTEM_LINE_COLOR));
        mLinePaint.setStrokeWidth(Math.max(1, density));
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        // The current index is normalized again because the new list may be shorter, or empty.
        mCurrentItem = normalize(mCurrentItem);
        invalidate();
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setCurrentItem(int index) {
        mCurrentItem = normalize(index);
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * 循环时绕回，否则限制在首末项之间。
     */
    private int normalize(int index) {
        int count = count();
        if (count == 0) {
            return 0;
        }
        if (mCyclic) {
            // For example, with five items and cycling on, -1 becomes 4 and 7 becomes 2; without
            // cycling they become 0 and 4.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of 40 dp, 200 dp in all, unless the parent's spec fixes or caps the
        // height.
        int height = resolveSize((int) (mItemHeight * VisibleCount), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - mItemHeight / 2, getWidth(), centerY - mItemHeight / 2, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mLinePaint);
        if (count == 0) {
            return;
        }
        // shift is the whole number of rows the drag has passed and rest is the leftover pixel
        // offset; with 40 px rows, a drag up of 50 px gives shift 1 and rest -10, so the next item
        // is drawn 10 px above the middle.
        int shift = Math.round(-mOffsetY / mItemHeight);
        float rest = mOffsetY + shift * mItemHeight;
        // Three rows are drawn on each side, one more than the visible half, so a row sliding in
        // at an edge is drawn too.
        int half = VisibleCount / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + shift + i;
            if (!mCyclic && (index < 0 || index >= count)) {
                continue;
            }
            Object item = mAdapter.getItem(normalize(index));
            float y = centerY + i * mItemHeight + rest;
            boolean center = Math.abs(y - centerY) < mItemHeight / 2;
            mTextPaint.setColor(DzResource.getColor(center ? R.color.DZ_DARK_GRAY_COLOR : R.color.DZ_GRAY_COLOR));
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centers the glyphs vertically on y.
            canvas.drawText(String.valueOf(item), centerX, y - (fm.ascent + fm.descent) / 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            // With no items the touch is not consumed, so it goes on to the views behind.
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            mOffsetY = 0;
            mDragging = false;
            // Keeps scrolling parents from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            mOffsetY = event.getY() - mDownY;
            if (Math.abs(mOffsetY) > mTouchSlop) {
                // Once set, mDragging stays true until the next down, even if the finger comes
                // back.
                mDragging = true;
            }
            invalidate();
            return true;
        case MotionEvent.ACTION_UP: {
            int steps;
            if (mDragging) {
                // Dragging up makes the offset negative and moves forward; for example, -50 px
                // over 40 px rows rounds to one step.
                steps = Math.round(-mOffsetY / mItemHeight);
            } else {
                // 点击：中间以上的行向上，以下的行向下
                steps = Math.round((event.getY() - getHeight() / 2f) / mItemHeight);
                // For a 200 px tall wheel with 40 px rows, a tap at y 180 gives (180 - 100) / 40 =
                // 2 steps forward.
                performClick();
            }
            // The offset is cleared before selectItem so that the redraw it triggers shows the row
            // settled in the middle.
            mOffsetY = 0;
            selectItem(mCurrentItem + steps);
            return true;
        }
        case MotionEvent.ACTION_CANCEL:
            // A canceled gesture snaps back without changing the item.
            mOffsetY = 0;
            invalidate();
            return true;
        default:
            return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 选中一项（用户操作），改变时回调监听。
     */
    protected void selectItem(int index) {
        int newIndex = normalize(index);
        boolean changed = newIndex != mCurrentItem;
        mCurrentItem = newIndex;
        invalidate();
        if (changed && mListener != null) {
            mListener.onItemSelected(newIndex);
        }
    }
}
