package com.syrovia.weidabase.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrovia.weidabase.R;
import com.syrovia.yinlifun.view.ItemIosScanValue;

/**
 * A name/value row with an action icon at its end, e.g. a scan icon next to an element's content.
 * A tap on the row calls onClick, a tap on the icon onIconClick.
 */
public class ItemIosValueIcon extends ItemIosScanValue {
    private final int mIconResId;

    /**
     * @param iconResId   drawable of the end icon
     * @param iconVisible whether the end icon is shown
     */
    public ItemIosValueIcon(Object beginIcon, Object itemName, Object itemValue, int iconResId, boolean iconVisible) {
        super(beginIcon, itemName, itemValue, iconVisible);
        mIconResId = iconResId;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        View view = super.initView(convertView, parent);
        ImageView icon = view.findViewById(R.id.listitem_icon_scan);
        if (icon != null && mIconResId != 0) {
            icon.setImageResource(mIconResId);
        }
        return view;
    }

    @Override
    protected final void onScanned() {
        onIconClick();
    }

    /**
     * Called when the end icon is tapped.
     */
    protected void onIconClick() {
    }
}
