package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 名称-值一行，可点击。
 */
public class ItemNameValue extends ItemBase {
    /**
     * 值：字符串资源 ID、其他对象（取 toString()）或 null。
     */
    public Object itemValue;

    public ItemNameValue(Object beginIcon, int nameResId, Object itemValue) {
        super(beginIcon, nameResId);
        this.itemValue = itemValue;
    }

    protected Object getShownValue() {
        return itemValue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout row = newRow(parent);
        addValueView(row, getShownValue());
        addArrowView(row);
        return row;
    }
}
