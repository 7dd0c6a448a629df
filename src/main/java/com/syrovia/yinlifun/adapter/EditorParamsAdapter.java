/*
 * Shows editor tool buttons, each built from a string resource id and an image resource taken from
 * two parallel lists at the same index. Every cell has a fixed width set in the constructor, so
 * the given dimension holds five and a half cells. Item count comes from the image list alone.
 * Clicks report the holder's current adapter position to the listener. That listener is called
 * without a null check, so it must be non-null.
 */
package com.syrovia.yinlifun.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

import java.util.List;

public class EditorParamsAdapter extends RecyclerView.Adapter<EditorParamsAdapter.EditorParamsViewHolder> {

    private final OnEditorParamsItemClickListener mListener;
    private List<Integer> mTextList;
    private final int mCellWidth;
    private List<Integer> mImageList;

    public EditorParamsAdapter(float dimension, OnEditorParamsItemClickListener listener) {
        this.mListener = listener;
        // The fraction is truncated by the cast, for example 1100 / 5.5 = 200 px.
        this.mCellWidth = (int) (dimension / 5.5);
    }

    /**
     * The text list must be at least as long as the image list, because rows are counted from the
     * images.
     */
    public void setData(List<Integer> text, List<Integer> images) {
        this.mTextList = text;
        this.mImageList = images;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EditorParamsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_editor_params_item, parent, false);
        return new EditorParamsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EditorParamsViewHolder holder, int position) {

        ViewGroup.LayoutParams layoutParams = holder.mEditorParamsView.getLayoutParams();
        layoutParams.width = mCellWidth;
        holder.mEditorParamsView.setLayoutParams(layoutParams);

        // If mTextList is shorter than mImageList, this get throws for the extra positions.
        Integer text = mTextList.get(position);
        Integer image = mImageList.get(position);

        // The id is resolved to a string and then capitalized before it is shown.
        String value = DzResource.getString(text);
        value = DzString.toCapitalize(value);
        DzView.setViewContent(holder.mTextView, value);
        DzView.setViewContent(holder.mImageView, image);
        // The position is read when the click happens, not at bind time, so it reflects later
        // moves. It can be RecyclerView.NO_POSITION if the row was removed.
        holder.mEditorParamsView.setOnClickListener(v -> mListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // A null image list gives zero items even when a text list is set.
        return mImageList == null ? 0 : mImageList.size();
    }

    static class EditorParamsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mEditorParamsView;
        AutoScaleTextView mTextView;
        ImageView mImageView;

        public EditorParamsViewHolder(@NonNull View itemView) {
            super(itemView);
            mEditorParamsView = itemView.findViewById(R.id.ll_editor_params_view);
            mTextView = itemView.findViewById(R.id.btn_text);
            mImageView = itemView.findViewById(R.id.btn_img);
        }
    }

    public interface OnEditorParamsItemClickListener {
        void onItemClick(int position);
    }

}
