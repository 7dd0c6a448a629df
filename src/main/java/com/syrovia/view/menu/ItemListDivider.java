package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;

/**
 * 组内两项之间的分割线。
 */
public class ItemListDivider extends ItemBase {
    public ItemListDivider() {
        super(null, null);
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(parent.getContext(), 0.5f))));
        view.setBackgroundColor(DzResource.getColor(R.color.DZ_SYSTEM_LINE_COLOR));
        return view;
    }
}
