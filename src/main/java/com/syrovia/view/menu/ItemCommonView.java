package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 通用的一行：起始图标、名称、值，可带结尾箭头。
 */
public class ItemCommonView extends ItemBase {
    public Object itemValue;
    protected final boolean showArrow;

    public ItemCommonView(Object beginIcon, Object itemName, Object itemValue, boolean showArrow) {
        super(beginIcon, itemName);
        this.itemValue = itemValue;
        this.showArrow = showArrow;
    }

    /**
     * 设置值并刷新显示。
     */
    public void setValue(Object itemValue) {
        this.itemValue = itemValue;
        refreshView();
    }

    protected Object getShownValue() {
        return itemValue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout row = newRow(parent);
        addValueView(row, getShownValue());
        if (showArrow) {
            addArrowView(row);
        }
        return row;
    }
}
