/*
 * Shows a list of strings as RecyclerView rows from the same item layout as the alert list
 * adapter, but each row takes its own text color from a parallel color list. A null color at a
 * position falls back to the DZ_SYSTEM_ACTION_COLOR resource. Clicking a row's text calls
 * onItemClick with its position, which is empty here so a subclass can override it.
 */
package com.syrovia.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

import java.util.List;

public class ConfirmCancelDialogAdapter extends RecyclerView.Adapter<ConfirmCancelDialogAdapter.DataItemViewHolder> {
    private final List<String> mDataList;
    private final List<Integer> mColorList;

    public ConfirmCancelDialogAdapter(List<String> dataList, List<Integer> colorList) {
        this.mDataList = dataList;
        this.mColorList = colorList;
    }

    @Override
    public DataItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_alert_list_dialog_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(DataItemViewHolder holder, int position) {
        final String data = mDataList.get(position);
        // The color list is read at the same index as the data list, so it needs at least as many
        // entries; a shorter list throws IndexOutOfBoundsException when that row binds.
        final Integer color = mColorList.get(position);
        int selectColor = color != null ? color :
                DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR);
        holder.mTextView.setText(data);
        holder.mTextView.setTextColor(selectColor);
        holder.mTextView.setOnClickListener((view) -> onItemClick(position));
    }

    @Override
    public int getItemCount() {
        // The row count comes from the data list alone, so a null data list gives zero rows.
        return mDataList == null ? 0 : mDataList.size();
    }

    public void onItemClick(int position) {

    }

    public static class DataItemViewHolder extends RecyclerView.ViewHolder {
        private final AutoScaleTextView mTextView;

        private DataItemViewHolder(View itemView) {
            super(itemView);
            mTextView = (AutoScaleTextView) itemView.findViewById(R.id.ast_alert_item);
        }
    }
}
