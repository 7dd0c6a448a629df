/*
 * Row showing an optional leading icon, a name, a value and, at the end, either an icon or a
 * spacer view. Unlike the scan row, the end icon gets no click listener, and the layout must
 * contain both the end icon and the spacer. itemValue is a public field and changing it does not
 * redraw.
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

public class ItemLanguageView extends ItemBase {

    /**
     * Fixed per item; exactly one of the end icon and the spacer is visible.
     */
    private final boolean endIconVisible;
    /**
     * 当前参数项要显示的内容或者内容的获取方式。
     */
    public Object itemValue;

    /**
     * 构造函数，创建一个普通菜单项。
     *
     * @param beginIcon    起始图标
     * @param itemName     该菜单项要显示的字符串或者其他对象。
     * @param itemValue    该菜单项要显示的字符串或者其他对象。
     * @param endIconVisible 是否显示结尾图标。
     */
    protected ItemLanguageView(Object beginIcon, Object itemName, Object itemValue, boolean endIconVisible) {
        // Protected, so only subclasses or classes in this package create these rows.
        super(beginIcon, itemName);

        this.itemValue = itemValue;
        this.endIconVisible = endIconVisible;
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
     * Subclasses may return another layout holding the same view ids.
     */
    protected int getLayoutResID() {
        return R.layout.layout_item_language_value;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResID(), null);
        }

        IOSImageView beginIcon = (IOSImageView) convertView.findViewById(R.id.listitem_icon_begin);
        View paddingLine = convertView.findViewById(R.id.padding_value_right);
        IOSTextView itemName = (IOSTextView) convertView.findViewById(R.id.listitem_name);
        IOSTextView itemValue = (IOSTextView) convertView.findViewById(R.id.listitem_value);
        IOSImageView scanIcon = (IOSImageView) convertView.findViewById(R.id.listitem_icon_end);

        // setViewContent reports whether content was set; without it the icon is GONE so it takes
        // no space.
        if (DzView.setViewContent(beginIcon, this.beginIcon)) {
            beginIcon.setVisibility(View.VISIBLE);
        } else {
            beginIcon.setVisibility(View.GONE);
        }

        DzView.setViewContent(itemName, this.getShownName());
        DzView.setViewContent(itemValue, this.getShownValue());

        // The spacer shows only when the icon is hidden, so one of the two always fills the end of
        // the row.
        if (endIconVisible) {
            scanIcon.setVisibility(View.VISIBLE);
            paddingLine.setVisibility(View.GONE);
        } else {
            scanIcon.setVisibility(View.GONE);
            paddingLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
