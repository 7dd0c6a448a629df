/*
 * Lays children out left to right in rows, wrapping to a new row when the next child plus its
 * margins would pass the available width. onMeasure measures the children, then compute gives each
 * child a Rect stored in its tag and returns the total width and height. onLayout only reads those
 * tags back, so it depends on a measure pass having run with the current children.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // 对孩子测量，这样才能获取到宽高
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // 考虑内间距
        Map<String, Integer> map = compute(widthSpecSize - getPaddingRight());

        // 指定开发者的宽高
        int myWidth = 0, myHeight = 0;
        // In UNSPECIFIED width mode neither branch runs, so the width stays 0.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            myWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            myWidth = map.get("allChildWidth");
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            myHeight = heightSpecSize;
        } else {
            // Any height mode other than EXACTLY, including AT_MOST, takes the content height
            // without clamping it to the spec size.
            myHeight = map.get("allChildHeight");
        }

        // 设置容器测量宽高
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children need MarginLayoutParams because compute casts every child's params to that type
        // to read margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            Rect rect = (Rect) getChildAt(i).getTag();
            childView.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    private Map<String, Integer> compute(int widthSize) {

        // 当前行的顶部偏移，换行时累加
        int maxHeight = getPaddingTop();

        // 记录每行宽度和高度，用于换行时重置
        int lineWidth = getPaddingLeft();
        int lineHeight = 0;

        // 是否只有一行（未发生换行）的标识
        boolean isNewLine = true;

        // 外循环遍历所有孩子
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // 通过layoutParams获取外间距
            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int layoutParamsWidth = layoutParams.leftMargin + layoutParams.rightMargin + childWidth;
            int layoutParamsHeight = layoutParams.topMargin + layoutParams.bottomMargin + childHeight;

            // 关键,不换行时宽度累加，换行时高度累加
            if (lineWidth + layoutParamsWidth > widthSize) {
                // 换行时重置偏移量
                lineWidth = getPaddingLeft();

                // 记录累加高
                maxHeight += lineHeight;
                // 新行的最大高从当前孩子开始
                lineHeight = layoutParamsHeight;

                isNewLine = false;
            }
            // 记录当前行最大高
            lineHeight = Math.max(lineHeight, layoutParamsHeight);
            // 记录偏移量
            lineWidth += layoutParamsWidth;

            // 为当前孩子设置标记，考虑外间距和内间距，即在这里规定了整个容器的padding
            Rect rect = new Rect(lineWidth - layoutParamsWidth + layoutParams.leftMargin, maxHeight + layoutParams.topMargin, lineWidth - layoutParams.rightMargin, maxHeight + layoutParamsHeight - layoutParams.bottomMargin);
            childView.setTag(rect);
        }

        Map<String, Integer> map = new HashMap<>();
        // isNewLine stays true only when no wrap happened. In that case the width is the single
        // row's end offset; otherwise the full limit is reported.
        if (isNewLine) {
            map.put("allChildWidth", lineWidth);
        } else {
            map.put("allChildWidth", widthSize);
        }
        // 加上最下面的内间距
        map.put("allChildHeight", maxHeight + lineHeight + getPaddingBottom());

        return map;
    }
}
