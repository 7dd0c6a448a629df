/*
 * Builds a list row made of the usual name row with a single-choice segmented strip of text
 * options below it. A tap on a segment goes through the strip's change listener to onChanged,
 * which does nothing here. A subclass decides whether to accept the choice by calling
 * setSelectedIndex, which stores the index and refreshes the view. The stored index is read again
 * each time the view is built.
 */
package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrovia.view.ios.IOSSeparateView;
import com.syrovia.view.ios.IOSStyleView;

import java.util.List;

/**
 * 名称和一组文字选项（单选）的一行。点击选项调用
 * {@link #onChanged(View, int, int, IOSStyleView.OnChangeType)}，由它决定是否 {@link #setSelectedIndex(int)}。
 */
public class ItemSeparateSValue extends ItemBase {
    protected final List<String> items;
    protected int selectedIndex;

    public ItemSeparateSValue(int nameResId, int selectedIndex, List<String> items) {
        super(null, nameResId);
        this.selectedIndex = selectedIndex;
        this.items = items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        refreshView();
    }

    protected void onChanged(View v, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
    }

    @Override
    protected boolean isClickable() {
        // Returning false keeps ItemsAdapter from putting a click listener on the whole row, so
        // only the segments react to taps.
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = newRow(parent);
        // The column copies the name row's background so the row and the strip look like one cell.
        column.setBackground(row.getBackground());
        column.addView(row);

        IOSSeparateView separateView = new IOSSeparateView(parent.getContext());
        separateView.setSeparates(items);
        separateView.selectSeparate(selectedIndex);
        separateView.setOpeProgressListener(getOpeProgressListener());
        separateView.setOnChangedListener(new IOSStyleView.OnSelectionChanged() {
            @Override
            public void onChanged(View v, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
                ItemSeparateSValue.this.onChanged(v, oldIndex, newIndex, type);
            }
        });
        // This gives 16 dp on both sides and half of that, 8 dp, below the strip.
        int padding = dp(parent.getContext(), 16);
        separateView.setPadding(padding, 0, padding, padding / 2);
        column.addView(separateView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return column;
    }
}
