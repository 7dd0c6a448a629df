package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;

/**
 * 不属于分组的提示项。
 */
public class ItemListHinter extends ItemBase {
    public ItemListHinter(Object hint) {
        super(null, hint);
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        return ItemListHeader.newTitleView(parent, getShownName(), 0);
    }
}
