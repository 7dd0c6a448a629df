/*
 * Arranges child views left to right and wraps them into rows, with children supplied by a
 * StreamAdapter. setAdapter registers an observer, and each onChanged call rebuilds the children
 * from the adapter and empties mLineList. onMeasure groups the children into rows in mLineList and
 * sums mTotalHeight. onLayout places the children from that grouping, so it depends on a measure
 * pass having run first.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.DzDisplay;
import com.syrovia.view.adapter.StreamAdapter;
import com.syrovia.view.adapter.StreamObserver;

import java.util.ArrayList;
import java.util.List;

public class StreamLayout extends ViewGroup {

    /**
     * When the attribute is absent, the fallback for each spacing is DzDisplay.px2dip applied to
     * the initial value 5.
     */
    private int mHorizontalSpace = 5;
    private int mVerticalSpace = 5;
    /**
     * Running width of the current row: each child's width plus one horizontal space per child
     * already added.
     */
    private int mUseWidth;
    /**
     * Width spec size from the last measure pass, compared in the next pass to detect a width
     * change.
     */
    private int mTotalWidth;
    /**
     * Sum of the first child's height in each row, plus the vertical spaces and the padding.
     */
    private int mTotalHeight;

    /**
     * Row currently being filled; null until the first child of a regrouping is reached.
     */
    private List<View> mViewList;
    //用于存储每一行的view
    private List<List<View>> mLineList = new ArrayList<>();
    private StreamAdapter mStreamAdapter;
    private StreamObserver mStreamDataSetObserver;

    public StreamLayout(Context context) {
        this(context, null);
    }

    public StreamLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreamLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // ViewGroup skips onDraw by default; this enables it.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StreamLayout);
        mHorizontalSpace = a.getDimensionPixelSize(
                R.styleable.StreamLayout_horizontalSpace, DzDisplay.px2dip(context, mHorizontalSpace));

        mVerticalSpace = a.getDimensionPixelSize(
                R.styleable.StreamLayout_verticalSpace, DzDisplay.px2dip(context, mVerticalSpace));

        // TypedArray must be recycled after its values are read.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both sizes are for the content area, with padding already subtracted.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();

        // Lines and mTotalHeight are built anew while mLineList is empty (a data change empties it)
        // or when the width changes; other measure passes reuse the grouping.
        if (mLineList.size() == 0 || mTotalWidth != MeasureSpec.getSize(widthMeasureSpec)) {
            mLineList.clear();
            mViewList = null;
            mUseWidth = 0;
            mTotalHeight = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);

                // EXACTLY becomes AT_MOST so children size to their content, capped by the
                // container, instead of filling it.
                int containerWidthModel = widthModel == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthModel;
                int containerHeightModel = heightModel == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightModel;

                child.measure(MeasureSpec.makeMeasureSpec(widthSize, containerWidthModel),
                        MeasureSpec.makeMeasureSpec(heightSize, containerHeightModel));
                int contentWidth = child.getMeasuredWidth();
                int contentHeight = child.getMeasuredHeight();
                mUseWidth += contentWidth;

                //开始找到第一个view  作为第一个行的第一个元素
                if (mViewList == null) {
                    mViewList = new ArrayList<>();
                    mLineList.add(mViewList);

                    //第一行的高度需要加上paddingTop
                    mTotalHeight += contentHeight + getPaddingTop();
                }

                // Wrap once the running width, which includes spacing, reaches the content width.
                // With width 100, spacing 5 and 40-wide children: 45, then 90, then 130 >= 100, so
                // the third child starts a new line with width 40. An empty line takes a child
                // however wide.
                if (mUseWidth >= widthSize && !mViewList.isEmpty()) {
                    mViewList = new ArrayList<>();
                    mLineList.add(mViewList);
                    //换行之后，已用宽度直接设置成当前控件宽度，而不是累加
                    mUseWidth = contentWidth;

                    mTotalHeight += contentHeight + mVerticalSpace;
                }

                // Adds each child to the current row once and counts its trailing space.
                if (!mViewList.contains(child)) {
                    mViewList.add(child);
                    //在此处加上水平间距
                    mUseWidth += mHorizontalSpace;
                }

            }

            //只在计算行时加一次paddingBottom，避免多次测量时高度不断累加
            if (mLineList.size() > 0) {
                // Added only when at least one row exists, so an empty layout measures zero
                // height.
                mTotalHeight += getPaddingBottom();
            }
        }

        // Stored after grouping so the next pass regroups only if the width changed.
        mTotalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Width is always the spec size, whatever the mode; height comes from the row sums.
        setMeasuredDimension(mTotalWidth, mTotalHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();

        for (int i = 0; i < mLineList.size(); i++) {
            List<View> viewList = mLineList.get(i);

            //所有行的相同高度
            int divideHeight = (mTotalHeight - getPaddingBottom() - getPaddingTop() + mVerticalSpace) / mLineList.size();
            int lineHeight = paddingTop + divideHeight * i;
            int left = paddingLeft;

            for (int j = 0; j < viewList.size(); j++) {
                View view = viewList.get(j);
                //放置位置从paddingLeft开始，同一行内的控件依次往右移动
                view.layout(left, lineHeight, left + view.getMeasuredWidth(), lineHeight + view.getMeasuredHeight());
                //关键的一步，因为是循环调用，所以不断的让left跟着变化
                left += view.getMeasuredWidth() + mHorizontalSpace;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setAdapter(StreamAdapter adapter) {

        // Detaching from the old adapter stops its changes from rebuilding this view.
        if (mStreamAdapter != null && mStreamDataSetObserver != null) {
            mStreamAdapter.unregisterDataSetObserver(mStreamDataSetObserver);
        }
        mStreamAdapter = adapter;
        // A null adapter leaves the current children in place and requests no layout.
        if (adapter != null) {
            mStreamDataSetObserver = new AdapterDataSetObserver();
            mStreamAdapter.registerDataSetObserver(mStreamDataSetObserver);
            // Children are created only in onChanged; this call only schedules measure and layout.
            requestLayout();
        }
    }

    class AdapterDataSetObserver extends StreamObserver {

        @Override
        public void onChanged() {
            int itemCount = mStreamAdapter.getCount();
            // Each change replaces the children with getCount() new views and regroups them.
            removeAllViews();
            // Emptying the row list forces onMeasure to regroup even when the width is unchanged.
            mLineList.clear();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    // Passing null as the convertView means every change builds fresh views.
                    View view = mStreamAdapter.getView(i, null, StreamLayout.this);
                    // Null views are skipped, so the child count can be below getCount().
                    if (view != null) {
                        addView(view);
                    }
                }
            }
            requestLayout();
        }

    }

}
