package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;

/**
 * 分组尾部项（可带提示文字）。
 */
public class ItemListFooter extends ItemBase {
    protected final boolean withDivider;

    public ItemListFooter(Object hint) {
        this(hint, true);
    }

    public ItemListFooter(Object hint, boolean withDivider) {
        super(null, hint);
        this.withDivider = withDivider;
    }

    public ItemListFooter(ItemMode itemMode, Object hint, boolean withDivider) {
        this(hint, withDivider);
        setItemMode(itemMode);
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        return ItemListHeader.newTitleView(parent, getShownName(), 8);
    }
}
