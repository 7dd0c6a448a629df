package com.syrovia.view.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.view.DzResource;
import com.syrovia.view.DzView;
import com.syrovia.view.R;

/**
 * 分组头部项（可带标题）。组内没有项时，autoHide 的头部项会被 {@link ItemsBuilder} 移除。
 */
public class ItemListHeader extends ItemBase {
    /**
     * 是否在组内各项之间显示分割线。
     */
    protected final boolean withDivider;

    public ItemListHeader(Object title) {
        this(title, true);
    }

    public ItemListHeader(Object title, boolean withDivider) {
        super(null, title);
        this.withDivider = withDivider;
    }

    public ItemListHeader(ItemMode itemMode, Object title, boolean withDivider) {
        this(title, withDivider);
        setItemMode(itemMode);
    }

    /**
     * 组内没有项时是否自动移除。
     */
    public boolean autoHide() {
        return true;
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        return newTitleView(parent, getShownName(), 8);
    }

    /**
     * 分组标题、提示或留白的文本视图；没有文本时只保留 minHeightDp 的高度。
     */
    static View newTitleView(ViewGroup parent, String text, int minHeightDp) {
        Context context = parent.getContext();
        TextView view = new TextView(context);
        int padding = dp(context, 16);
        boolean hasText = DzView.setViewContent(view, text);
        view.setPadding(padding, hasText ? dp(context, 8) : 0, padding, hasText ? dp(context, 4) : 0);
        view.setMinHeight(dp(context, minHeightDp));
        view.setTextSize(13);
        view.setTextColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
        return view;
    }

    /**
     * 组内没有项时仍保留显示的头部项。
     */
    public static class KeepShownHeader extends ItemListHeader {
        public KeepShownHeader(Object title) {
            super(title);
        }

        public KeepShownHeader(Object title, boolean withDivider) {
            super(title, withDivider);
        }

        public KeepShownHeader(ItemMode itemMode, Object title, boolean withDivider) {
            super(itemMode, title, withDivider);
        }

        @Override
        public boolean autoHide() {
            return false;
        }
    }
}
