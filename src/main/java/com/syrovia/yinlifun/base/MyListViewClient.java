/*
 * Base for clients that fill a MyListViewActivity. The activity sets mActivity and mListView in
 * onCreate, and the title option hooks do nothing unless overridden. The first ItemsAdapter passed
 * in is kept and later ones only replace its items, while a plain ListAdapter drops it.
 */
package com.syrovia.yinlifun.base;

import android.view.View;
import android.widget.ListAdapter;

import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemListMargin;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;

import java.util.List;

public abstract class MyListViewClient extends DzActivity.ListProgressListener {

    protected MyListViewActivity mActivity;
    protected DzListView mListView;

    protected ItemsAdapter mAdapter;

    protected MyListViewClient(DzActivity.OnProgressListener onProgressListener) {
        super(onProgressListener);
    }

    protected void onTitleOptionClick(View v) {
    }

    protected void onTitleOption2Click(View v) {
    }

    protected void onTitleOption3Click(View v) {
    }

    protected void onTitleOption4Click(View v) {
    }

    public void setTitle(String title) {
        mActivity.setTitle(title);
    }

    protected void setAdapter(ItemsBuilder builder) {
        setAdapter(builder.getAdapter());
    }

    /**
     * Pads a non-empty list in place with margin items at both ends. Example: [A, B] becomes
     * [Margin, A, B, Margin]. An empty list is left unpadded.
     */
    protected void setAdapter(List<ItemBase> itemList) {
        if (itemList.size() > 0) {
            if (!(itemList.get(0) instanceof ItemListMargin)) {
                itemList.add(0, new ItemListMargin());
            }
            if (!(itemList.get(itemList.size() - 1) instanceof ItemListMargin)) {
                itemList.add(new ItemListMargin());
            }
        }
        setAdapter(new ItemsAdapter(itemList));
    }

    protected void setAdapter(ItemsAdapter adapter) {
        // Returns silently if called before the activity has set the list view.
        if (mListView == null) return;
        if (mAdapter == null) {
            mAdapter = adapter;
            mListView.setAdapter(adapter);
        } else {
            mAdapter.setItemList(adapter);
            mListView.notifyDataSetChanged();
        }
    }

    protected void setAdapter(ListAdapter adapter) {
        // Cleared so that the next ItemsAdapter call installs itself instead of updating a stale
        // adapter.
        mAdapter = null;
        if (mListView == null) return;
        mListView.setAdapter(adapter);
    }

}
