/*
 * Shows font group titles as rounded white buttons and highlights the one at the selected index.
 * The highlighted button gets a 2-unit base-colour stroke and base-colour text; the others get a
 * 1.5-unit gray stroke and gray text. Neither setData nor setSelectGroupIndex notifies the
 * adapter, so the caller must refresh it. Taps go to onFontGroupClick, which is empty here, so the
 * hook must be overridden to react.
 */
package com.syrovia.yinlifun.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.common.DzHelp;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

import java.util.List;

public class FontTitleAdapter extends RecyclerView.Adapter<FontTitleAdapter.FontTitleViewHolder> {

    private List<String> mGroupList;
    private int mSelectedIndex;

    /**
     * The list is stored by reference, and rows change only after the caller notifies the adapter.
     */
    public void setData(List<String> data) {
        mGroupList = data;
    }

    /**
     * The index is only compared with row positions, so an out-of-range value such as -1
     * highlights no row.
     */
    public void setSelectGroupIndex(int selectGroupIndex) {
        mSelectedIndex = selectGroupIndex;
    }

    @NonNull
    @Override
    public FontTitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_logo_title_item, parent, false);
        return new FontTitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FontTitleViewHolder holder, int position) {
        String groupName = mGroupList.get(position);
        holder.mFontGroupView.setText(groupName);

        // The position and name are captured at bind time and passed to the overridable hook.
        holder.mConvertView.setOnClickListener(v -> onFontGroupClick(position, groupName));

        if (position == mSelectedIndex) {
            holder.mConvertView.setBackground(getHighLightDrawable());
            holder.mFontGroupView.setTextColor(DzResource.getColor(R.color.YLF_BASE_COLOR));
        } else {
            holder.mConvertView.setBackground(getNormalDrawable());
            holder.mFontGroupView.setTextColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
        }
    }

    /**
     * 字体分类选中样式
     */
    private GradientDrawable getHighLightDrawable() {
        // A new drawable is built on each call. The stroke is twice the density, truncated, for
        // example 6 px at density 3.
        GradientDrawable backgroundDrawable = DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_WHITE_COLOR),
                true, true,
                100);
        backgroundDrawable.setStroke((int) (DzHelp.getDensity(DzApplication.getContext()) * 2) , DzResource.getColor(R.color.YLF_BASE_COLOR));
        return backgroundDrawable;
    }

    /**
     * 字体分类非选中样式
     */
    private GradientDrawable getNormalDrawable() {
        GradientDrawable backgroundDrawable = DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_WHITE_COLOR),
                true, true,
                100);
        // 1.5 times density, truncated: 4 px at density 3 and 2 px at density 1.5 (from 2.25).
        backgroundDrawable.setStroke((int) (DzHelp.getDensity(DzApplication.getContext()) * 1.5) , DzResource.getColor(R.color.YLF_GARY_COLOR));
        return backgroundDrawable;
    }

    @Override
    public int getItemCount() {
        return mGroupList == null ? 0 : mGroupList.size();
    }

    static class FontTitleViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mConvertView;
        AutoScaleTextView mFontGroupView;

        public FontTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            mConvertView = itemView.findViewById(R.id.ll_logo_title_view);
            mFontGroupView = itemView.findViewById(R.id.logo_title_text);
        }
    }

    /**
     * Empty and public, so a subclass, often anonymous, overrides it to handle a group tap.
     */
    public void onFontGroupClick(int position, String groupName) {

    }

}
