/*
 * A ListView that remembers where scrolling stopped, rebuilds its rows on request, and grows to
 * full height inside a scrolling parent. A scroll listener records the first visible row and its
 * pixel offset when scrolling goes idle. notifyDataSetChanged refreshes the adapter, drops current
 * and recycled rows, and on Android 12 and later scrolls back to that saved spot. onMeasure checks
 * once per attachment whether an ancestor scrolls.
 */
package com.syrovia.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.syrovia.common.DzClass;
import com.syrovia.common.DzLog;

/**
 * 自定义系统ListView控件，用于扩展接口。
 */
@SuppressWarnings("unused")
public class DzListView extends ListView {
    public static final DzLog Log = DzLog.getLog("DzListView");

    /**
     * 获得列表视图的数据，自动过滤和{@link DzListView}一起使用的对象。
     *
     * @param listView - 列表视图
     * @return - 返回{@link ListView#getAdapter()}的结果，如果是{@link HeaderViewListAdapter}对象则继续调用{@link HeaderViewListAdapter#getWrappedAdapter()}。
     */
    public static ListAdapter getAdapter(ListView listView) {
        if (listView == null)
            return null;

        ListAdapter adapter = listView.getAdapter();
        // Header and footer views wrap the real adapter in a HeaderViewListAdapter, and unwrapping
        // returns the caller's own adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        return adapter;
    }

    public DzListView(Context context) {
        this(context, null);
    }

    public DzListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DzListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 滚动停止时记录当前位置，刷新后用于恢复
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saved only when scrolling settles. A caller's own setOnScrollListener replaces
                // this listener and stops the tracking.
                if (scrollState == SCROLL_STATE_IDLE) {
                    try {
                        scrolledX = view.getFirstVisiblePosition();
                        // This is the first visible row's top offset from the top padding, zero or
                        // negative when that row is partly scrolled off. It pairs with scrolledX
                        // in setSelectionFromTop.
                        scrolledY = view.getChildAt(0).getTop() - view.getPaddingTop();
                    } catch (Exception ignored) {
                        // 列表为空时没有子视图，忽略
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private int scrolledX = 0, scrolledY = 0;

    /**
     * 获得当前被选中的列表项，避免需要到处强制转换。
     *
     * @return - 当前被选中的列表项，如果没有选中项则返回null。
     */
    public Object getCheckedItem() {
        int pos = getCheckedItemPosition();
        if (pos < 0)
            return null;
        // Uses the list's own adapter, headers included, because getCheckedItemPosition counts
        // header rows too.
        return getAdapter().getItem(pos);
    }

    /**
     * 确保列表显示正常。
     */
    public void notifyDataSetChanged() {
        ListAdapter adapter = getAdapter(this);
        if (adapter == null)
            return;
        if (adapter instanceof BaseAdapter)
            ((BaseAdapter) adapter).notifyDataSetChanged();
        this.removeAllViewsInLayout();
        // When the recycler cannot be cleared, setting the adapter again resets the list and
        // discards recycled views instead.
        if (!clearRecycleBin())
            setAdapter(adapter);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setSelectionFromTop(scrolledX, scrolledY);
        }
    }

    /**
     * Reaches the ListView's internal recycler by reflection. Returns false if the field or either
     * method call fails. Returns true after clearing it and, for a BaseAdapter, resetting its view
     * type count.
     */
    public boolean clearRecycleBin() {
        Object recycler = DzClass.getFieldObject(this, "mRecycler");
        if (recycler == null)
            return false;
        try {
            DzClass.invokeMethod(DzClass.getMethod(recycler.getClass(), "clear"), recycler);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        ListAdapter adapter = getAdapter(this);
        if (adapter instanceof BaseAdapter) {
            try {
                DzClass.invokeMethod(DzClass.getMethod(recycler.getClass(), "setViewTypeCount", Integer.TYPE), recycler, ((BaseAdapter) adapter).getViewTypeCount());
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    // mHeightAtMost = 0表示未初始化，1表示必须计算完整高度，2表示默认不计算高度
    protected int mHeightAtMost = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set to 2 unless some ancestor is a ScrollView or another AbsListView, in which case it
        // becomes 1.
        if (mHeightAtMost == 0) {
            mHeightAtMost = 2;
            try {
                // 使用循环得到父控件，性能不好，因此用1或2保存
                ViewParent parent = getParent();
                while (parent != null) {
                    if (parent instanceof ScrollView || parent instanceof AbsListView) {
                        mHeightAtMost = 1;
                        break;
                    }
                    parent = parent.getParent();
                }
            } catch (Throwable ignored) {
            }
        }

        if (mHeightAtMost == 1) {
            // Integer.MAX_VALUE >> 2 is 536870911, which fits the 30-bit size field of a
            // MeasureSpec. Measuring AT_MOST this bound lets the list take the full height of its
            // items.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        // Reset so the ancestor check runs again, since the view may now sit under a different
        // parent.
        mHeightAtMost = 0;
        super.onAttachedToWindow();
    }
}
