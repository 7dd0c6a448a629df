/*
 * Shows a row of category titles, one of which is drawn as selected. The list and the selected
 * index are set from outside. Each bind puts in the title text and a click handler that reports
 * the position to the listener. It also builds a new background drawable for that row. The row at
 * mSelectedItemIndex gets a 2dp border and DZ_BASE_COLOR text. Every other row gets a 1.5dp border
 * and DZ_GRAY_COLOR text.
 */
package com.syrovia.yinlifun.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.common.DzHelp;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

import java.util.List;

public class LogoTitleAdapter extends RecyclerView.Adapter<LogoTitleAdapter.LogoTitleViewHolder> {

    private List<String> mData;

    /**
     * Starts at 0, so the first title is shown as selected until setSelectedItemName is called.
     */
    private int mSelectedItemIndex;

    private final OnLogoTitleItemClickListener mListener;

    public interface OnLogoTitleItemClickListener {
        void onItemClick(int index);
    }

    public LogoTitleAdapter(OnLogoTitleItemClickListener listener) {
        mListener = listener;
    }

    public void setData(List<String> typeList) {
        // Only stores the reference. No notify call is made here, so the new titles show on the
        // next refresh the caller triggers.
        mData = typeList;
    }

    public void setSelectedItemName(int index) {
        // Only stores the index. Rows already on screen keep their old highlight until they are
        // bound again.
        mSelectedItemIndex = index;
    }

    @Override
    public LogoTitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_logo_title_item, parent, false);
        return new LogoTitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogoTitleViewHolder holder, int position) {
        holder.mTitleTextView.setText(mData.get(position));

        holder.mTitleItemView.setOnClickListener(view -> {
            if (mListener != null) {
                // Reports only the position. Moving the highlight is left to the listener, which
                // has to call setSelectedItemName and refresh.
                mListener.onItemClick(position);
            }
        });

        // Both branches set the background and the text colour, so a recycled holder never keeps
        // the look of the row it showed before.
        if (position == mSelectedItemIndex) {
            holder.mTitleItemView.setBackground(getHighLightDrawable());
            holder.mTitleTextView.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        } else {
            holder.mTitleItemView.setBackground(getNormalDrawable());
            holder.mTitleTextView.setTextColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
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

    private GradientDrawable getHighLightDrawable() {
        // A white rectangle with corner radius 100 from the shared helper. A new drawable is made
        // on each call, so rows never share stroke state.
        GradientDrawable bg = DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_WHITE_COLOR),
                true, true, 100);
        // The stroke width is 2dp in pixels, truncated. At density 3 that is 6 px.
        int borderWidth = (int) (2 * DzHelp.getDensity(DzApplication.getContext()));
        bg.setStroke(borderWidth, DzResource.getColor(R.color.YLF_BASE_COLOR));
        return bg;
    }

    private GradientDrawable getNormalDrawable() {
        GradientDrawable bg = DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_WHITE_COLOR),
                true, true, 100);
        // 1.5dp truncated to whole pixels. At density 2.5 that is 3.75, so 3 px.
        int borderWidth = (int) (1.5 * DzHelp.getDensity(DzApplication.getContext()));
        bg.setStroke(borderWidth, DzResource.getColor(R.color.YLF_GARY_COLOR));
        return bg;
    }

}
