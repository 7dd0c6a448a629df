/*
 * Abstract menu row showing an optional leading icon, a name, a value and an optional scan icon.
 * Subclasses implement onScanned, which runs when the visible scan icon is tapped. setValue
 * changes the value and redraws only on a real change, and initView rebinds every view on each
 * call, reusing a converted view without a holder.
 */
package com.syrovia.yinlifun.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.android.yinlifun.R;
import com.syrovia.view.DzView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.view.menu.ItemBase;

/**
 * ItemIosScanValue 类，用于展示带 扫码 图标的菜单项等功能。<p>
 *
 */
public abstract class ItemIosScanValue extends ItemBase {
    /**
     * 当前参数项要显示的内容或者内容的获取方式。
     */
    private Object itemValue;

    /**
     * Set once in the constructor; there is no setter, so the icon's visibility is fixed per item.
     */
    private boolean endIconVisible;

    /**
     * 构造函数，创建一个普通菜单项。
     *
     * @param beginIcon    起始图标
     * @param itemName     该菜单项要显示的字符串或者其他对象。
     * @param itemValue    该菜单项要显示的字符串或者其他对象。
     * @param endIconVisible 是否显示扫码图标。
     */
    protected ItemIosScanValue(Object beginIcon, Object itemName, Object itemValue, boolean endIconVisible) {
        super(beginIcon, itemName);

        this.itemValue = itemValue;
        this.endIconVisible = endIconVisible;
    }

    /**
     * 设置当前该菜单项显示的字符串或者其他对象。
     *
     * @param itemValue 设置该菜单项要显示的字符串或者其他对象。
     * @return 返回当前菜单项对象。
     */
    public ItemIosScanValue setValue(Object itemValue) {
        // Null is handled on its own so equals is never called on null; the view refreshes only on
        // a change, e.g. setting "A" twice refreshes once.
        if (itemValue == null) {
            if (this.itemValue != null) {
                this.itemValue = null;
                refreshView();
            }
        } else if (!itemValue.equals(this.itemValue)) {
            this.itemValue = itemValue;
            refreshView();
        }
        return this;
    }

    /**
     * 获取当前该菜单项要显示的内容的字符串表示。
     *
     * @return 返回当前该菜单项要显示的内容的字符串表示。
     */
    protected Object getShownValue() {
        return itemValue;
    }

    /**
     * Subclasses may return another layout, but initView still looks up the same view ids in it.
     */
    protected int getLayoutResID() {
        return R.layout.layout_item_scanvalue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResID(), null);
        }

        IOSImageView beginIcon = (IOSImageView) convertView.findViewById(R.id.listitem_icon_begin);
        IOSTextView itemName = (IOSTextView) convertView.findViewById(R.id.listitem_name);
        IOSTextView itemValue = (IOSTextView) convertView.findViewById(R.id.listitem_value);
        IOSImageView scanIcon = (IOSImageView) convertView.findViewById(R.id.listitem_icon_scan);

        // setViewContent reports whether content was set; without it the icon is GONE so it takes
        // no space.
        if (DzView.setViewContent(beginIcon, this.beginIcon)) {
            beginIcon.setVisibility(View.VISIBLE);
        } else {
            beginIcon.setVisibility(View.GONE);
        }

        DzView.setViewContent(itemName, this.getShownName());
        DzView.setViewContent(itemValue, this.getShownValue());

        // A layout without the scan icon view ignores endIconVisible.
        if (scanIcon != null) {
            if (endIconVisible) {
                scanIcon.setVisibility(View.VISIBLE);
                scanIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onScanned();
                    }
                });
            } else {
                scanIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Called from the scan icon's click listener; only reachable when endIconVisible is true.
     */
    protected abstract void onScanned();
}
