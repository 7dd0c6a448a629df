/*
 * Feeds an AdapterView with rows built by each ItemBase. The adapter keeps its own copy of the
 * item list and a shared progress listener, and the setItemList overloads replace that list.
 * Changing either the list or the listener notifies the list. getView points each item at this
 * adapter, builds a fresh view from it, and wires a row click only for items that report
 * themselves clickable.
 */
package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syrovia.view.OnOpeProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表项（{@link ItemBase}）的适配器。
 */
public class ItemsAdapter extends BaseAdapter {
    private final List<ItemBase> mItems = new ArrayList<ItemBase>();
    private OnOpeProgressListener mOpeProgressListener;

    public ItemsAdapter() {
    }

    public ItemsAdapter(List<ItemBase> items) {
        setItemList(items);
    }

    public void setItemList(List<ItemBase> items) {
        // The given list is copied into mItems, so later changes to the caller's list are not
        // seen; null just empties the adapter.
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * 复制另一个适配器的项（及其长按进度监听）。
     */
    public void setItemList(ItemsAdapter adapter) {
        // The other adapter's listener replaces this one only when it is set; otherwise the
        // current listener is kept.
        if (adapter != null && adapter.mOpeProgressListener != null) {
            mOpeProgressListener = adapter.mOpeProgressListener;
        }
        setItemList(adapter == null ? null : adapter.mItems);
    }

    public void setItemList(ItemsBuilder builder) {
        setItemList(builder == null ? null : builder.getItems());
    }

    public List<ItemBase> getItemList() {
        return mItems;
    }

    /**
     * 设置列表中各项的长按连续操作（如步进器）的进度监听。
     */
    public void setOpeProgressListenerForItemList(OnOpeProgressListener listener) {
        mOpeProgressListener = listener;
        notifyDataSetChanged();
    }

    public OnOpeProgressListener getOpeProgressListener() {
        return mOpeProgressListener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemBase getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemBase item = mItems.get(position);
        // This is set on every call, so an item shown by several adapters points at the last one
        // that built its view.
        item.mAdapter = this;
        // 各项的视图类型不同，不复用 convertView
        View view = item.initView(null, parent);
        if (view == null) {
            // A null view is replaced by an empty View, since getView must return one.
            view = new View(parent.getContext());
        }
        if (item.isClickable()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(v);
                }
            });
        }
        return view;
    }
}
