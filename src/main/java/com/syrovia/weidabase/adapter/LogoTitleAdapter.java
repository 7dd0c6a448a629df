/*
 * Shows logo category titles as pill-shaped chips. The chip at mSelectedItemIndex is filled with
 * the base colour and white text, and the rest with the background colour and dark gray text. A
 * tap reports only the position to the listener. To move the highlight, the caller must call
 * setSelectedItemName and refresh the adapter, because neither setter notifies it.
 */
package com.syrovia.weidabase.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.weidabase.R;

import java.util.List;

public class LogoTitleAdapter extends RecyclerView.Adapter<LogoTitleAdapter.LogoTitleViewHolder> {
    private final OnLogoTitleItemClickListener mListener;
    private List<String> mData;
    /**
     * Defaults to 0, so the first title is highlighted until a selection is set.
     */
    private int mSelectedItemIndex;

    public LogoTitleAdapter(OnLogoTitleItemClickListener listener) {
        mListener = listener;
    }

    public void setData(List<String> data) {
        mData = data;
    }

    /**
     * Takes a position, not a name, and compares it with adapter positions in onBindViewHolder.
     */
    public void setSelectedItemName(int position) {
        mSelectedItemIndex = position;
    }

    @Override
    public LogoTitleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new LogoTitleViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_logo_title_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final LogoTitleViewHolder vh, final int position) {
        vh.mTitleTextView.setText(mData.get(position));
        // The position is captured at bind time. If the list changes without the rows being
        // rebound, taps report the old index.
        vh.mTitleItemView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onItemClick(position);
            }
        });

        //设置背景颜色
        if (position == mSelectedItemIndex) {
            vh.mTitleItemView.setBackground(getHighLightDrawable());
            vh.mTitleTextView.setTextColor(DzResource.getColor(R.color.DZ_WHITE_COLOR));
        } else {
            vh.mTitleItemView.setBackground(getNormalDrawable());
            vh.mTitleTextView.setTextColor(DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
        }
    }

    private GradientDrawable getHighLightDrawable() {
        // Both drawables use a 100.0F corner radius and differ only in fill colour. A new one is
        // built on every bind.
        return DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_BASE_COLOR), true, true, 100.0F);
    }

    private GradientDrawable getNormalDrawable() {
        return DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_BACKGROUND_COLOR), true, true, 100.0F);
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows, so setData must come before the list can show anything.
        if (null == mData) return 0;
        return mData.size();
    }

    static class LogoTitleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mTitleItemView;
        AutoScaleTextView mTitleTextView;

        public LogoTitleViewHolder(View itemView) {
            super(itemView);
            mTitleItemView = itemView.findViewById(R.id.ll_logo_title_view);
            mTitleTextView = itemView.findViewById(R.id.logo_title_text);
        }
    }

    public interface OnLogoTitleItemClickListener {
        void onItemClick(int position);
    }
}
