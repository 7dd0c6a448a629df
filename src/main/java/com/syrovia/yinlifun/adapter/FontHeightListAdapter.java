/*
 * Lists font size descriptions, shows an indicator image on the selected row only, and reports
 * taps by position. The selected position is only stored. setSelectedPosition triggers no redraw,
 * so the caller must notify the adapter before the indicator moves. setData ignores null and
 * otherwise rebinds every row.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.editor.label.utils.FontPoundList;
import com.syrovia.view.DzView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.ios.IOSTextView;

public class FontHeightListAdapter extends RecyclerView.Adapter<FontHeightListAdapter.FontHeightViewHolder> {

    private int mSelectedPosition;
    protected OnFontHeightItemClickListener mListener;
    private final Context mContext;
    protected FontPoundList.FontPoundDesc[] mFontHeightArray;

    public FontHeightListAdapter(Context context, OnFontHeightItemClickListener onFontHeightItemClickListener) {
        mContext = context;
        mListener = onFontHeightItemClickListener;
    }

    public void setData(FontPoundList.FontPoundDesc[] data) {
        // Null input leaves the previous array, and its row count, in place.
        if (data == null) {
            return;
        }
        mFontHeightArray = data;
        notifyDataSetChanged();
    }

    /**
     * No notify happens here, so rows show the new selection only after the caller makes them
     * rebind.
     */
    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public FontHeightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_font_height, parent, false);
        return new FontHeightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FontHeightViewHolder holder, int position) {
        FontPoundList.FontPoundDesc fontHeight = mFontHeightArray[position];
        // If the layout has no name view, the row is left unbound and keeps its old content and
        // indicator.
        if (holder.mItemName == null) {
            return;
        }

        DzView.setViewContent(holder.mItemName, fontHeight.getDesc());

        // Non-selected rows use GONE rather than INVISIBLE, so the indicator takes no space.
        if (mSelectedPosition == position) {
            holder.mItemValue.setVisibility(View.VISIBLE);
        } else {
            holder.mItemValue.setVisibility(View.GONE);
        }

        // The position is captured at bind time, so it can be stale if rows shift without a
        // rebind.
        holder.mItemName.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onFontHeightClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array yields zero rows.
        return mFontHeightArray == null ? 0 : mFontHeightArray.length;
    }

    static class FontHeightViewHolder extends RecyclerView.ViewHolder {

        private final IOSTextView mItemName;
        private final IOSImageView mItemValue;

        public FontHeightViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemName = itemView.findViewById(R.id.listitem_name);
            mItemValue = itemView.findViewById(R.id.listitem_value);

        }
    }

    public interface OnFontHeightItemClickListener {
        void onFontHeightClick(int position);
    }

}
