/*
 * A title text view that scrolls its text as a marquee and can re-center compound drawables. The
 * constructor turns the marquee on through the selected state and reads whether drawable
 * adjustment is wanted. With adjustment on, text changes request a layout. Each layout compares
 * compound padding with plain padding to find drawables, measures the natural content size, and
 * adds the spare width and height to the padding on the sides the gravity leaves open.
 * getWrapContentSize supplies that natural size without changing the view's measured size.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * 自定义系统TextView控件，调整 drawableLeft/drawableRight 属性居中，适合用于标题。
 */
@SuppressWarnings("unused")
public class DzMarqueeView extends DzTextView {
    public DzMarqueeView(Context context) {
        this(context, null);
    }

    public DzMarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DzMarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DzMarqueeView);
        // TextView scrolls marquee text only while selected or focused, so the attribute, true by
        // default, sets the selected state.
        setSelected(ta.getBoolean(R.styleable.DzMarqueeView_marqueeEnabled, true));
        adjustDrawablePadding = ta.getBoolean(R.styleable.DzMarqueeView_adjustDrawablePadding, true);
        ta.recycle();
    }

    /**
     * This initializer runs after the superclass constructor, so any callback made from there sees
     * false. The constructor body then sets the attribute's value.
     */
    protected boolean adjustDrawablePadding = true;

    /**
     * 判断是否调整 drawable 边界，即使其在 View 中居中。
     *
     * @return - 是否调整 drawable 边界。
     */
    public boolean getAdjustDrawablePadding() {
        return adjustDrawablePadding;
    }

    /**
     * 设置是否调整 drawable 边界，即使其在 View 中居中。
     *
     * @param adjust - 是否修正 drawable 边界。
     */
    public void setAdjustDrawablePadding(boolean adjust) {
        if (adjustDrawablePadding != adjust) {
            adjustDrawablePadding = adjust;
            requestLayout();
        }
    }

    public Point getWrapContentSize() {
        // Measures again for the natural size, then restores the saved measured width and height
        // with their state bits, so the view's current measured size is left as it was.
        final int measuredWidthAndState = getMeasuredWidthAndState();
        final int measuredHeightAndState = getMeasuredHeightAndState();
        measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Point wrapContentSize = new Point(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(measuredWidthAndState, measuredHeightAndState);
        return wrapContentSize;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (adjustDrawablePadding && isPaddingOffsetRequired()) {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adjustDrawablePadding && isPaddingOffsetRequired()) {
            // 检测 compoundPadding 不等于 padding 时，说明有 drawable。
            // 此时需要检测 drawable 的边界是否在 Text 居中（取决于 gravity 属性）
            try {
                // A non-zero offset means a drawable, plus its padding, occupies that side.
                int leftOff = getCompoundPaddingLeft() - getPaddingLeft();
                int rightOff = getCompoundPaddingRight() - getPaddingRight();
                int topOff = getCompoundPaddingTop() - getPaddingTop();
                int bottomOff = getCompoundPaddingBottom() - getPaddingBottom();

                if (leftOff != 0 || rightOff != 0 || topOff != 0 || bottomOff != 0) {
                    final Point wrapContentSize = getWrapContentSize();

                    // 水平方向多余的宽度，按 gravity 分配到左右边距
                    int extraWidth = getWidth() - wrapContentSize.x;
                    // The spare width is the view width minus the natural width; it is negative
                    // when the view is narrower, which shrinks padding instead. With left gravity
                    // it goes to the right padding only if a right drawable exists, and right
                    // gravity mirrors that. Centered, it is split with the odd pixel on the left:
                    // 101 spare pixels give addRight 50 and addLeft 51.
                    int addLeft, addRight;
                    switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.LEFT:
                            addLeft = 0;
                            addRight = rightOff != 0 ? extraWidth : 0;
                            break;
                        case Gravity.RIGHT:
                            addLeft = leftOff != 0 ? extraWidth : 0;
                            addRight = 0;
                            break;
                        case Gravity.CENTER_HORIZONTAL:
                        default:
                            if (leftOff != 0 || rightOff != 0) {
                                addRight = extraWidth / 2;
                                addLeft = extraWidth - addRight;
                            } else {
                                addLeft = 0;
                                addRight = 0;
                            }
                            break;
                    }

                    // 垂直方向多余的高度，按 gravity 分配到上下边距
                    int extraHeight = getHeight() - wrapContentSize.y;
                    int addTop, addBottom;
                    // The same rule applies vertically: top gravity feeds the bottom padding,
                    // bottom gravity the top, and centering splits the spare height with the extra
                    // pixel on top.
                    switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                        case Gravity.TOP:
                            addTop = 0;
                            addBottom = bottomOff != 0 ? extraHeight : 0;
                            break;
                        case Gravity.BOTTOM:
                            addTop = topOff != 0 ? extraHeight : 0;
                            addBottom = 0;
                            break;
                        case Gravity.CENTER_VERTICAL:
                        default:
                            if (topOff != 0 || bottomOff != 0) {
                                addBottom = extraHeight / 2;
                                addTop = extraHeight - addBottom;
                            } else {
                                addTop = 0;
                                addBottom = 0;
                            }
                            break;
                    }

                    // setPadding requests another layout. Once the spare space is zero, every add
                    // is zero and this is skipped, which ends the cycle. Each side is clamped at
                    // zero.
                    if (addLeft != 0 || addTop != 0 || addRight != 0 || addBottom != 0) {
                        setPadding(
                                Math.max(0, addLeft + getPaddingLeft()),
                                Math.max(0, addTop + getPaddingTop()),
                                Math.max(0, addRight + getPaddingRight()),
                                Math.max(0, addBottom + getPaddingBottom()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
