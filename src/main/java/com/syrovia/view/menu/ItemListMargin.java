package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * 空白的留白项，高度以 dp 计。
 */
public class ItemListMargin extends ItemBase {
    public static final int DefaultHeight = 12;
    protected final int height;

    public ItemListMargin() {
        this(DefaultHeight);
    }

    public ItemListMargin(int height) {
        super(null, null);
        this.height = height;
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(parent.getContext(), height)));
        return view;
    }
}
