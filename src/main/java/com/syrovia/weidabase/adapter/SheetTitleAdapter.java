/*
 * Adapter for a row of sheet-name tabs. It binds each sheet's name into a text view and draws the
 * item at the selected position with a rounded filled background and white text. Taps report the
 * tapped position through the listener. The setters only store values, so after calling setData or
 * setSelectItem the caller must call notifyDataSetChanged itself.
 */
package com.syrovia.weidabase.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.common.DzHelp;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

import java.util.List;

public class SheetTitleAdapter extends RecyclerView.Adapter<SheetTitleAdapter.SheetTitleViewHolder> {

    private List<DzExcel.DzSheet> mSheetList;
    /**
     * Starts at 0, so the first tab is drawn as selected until the caller sets another index.
     */
    private int mSelectItem = 0;
    private final OnDataTitleItemClickListener mListener;

    public SheetTitleAdapter(OnDataTitleItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The list is kept by reference and is not copied; nothing is redrawn until the caller
     * notifies the adapter.
     */
    public void setData(List<DzExcel.DzSheet> sheetList) {
        mSheetList = sheetList;
    }

    public void setSelectItem(int selectItem) {
        mSelectItem = selectItem;
    }

    @NonNull
    @Override
    public SheetTitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SheetTitleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_data_file_title_sheet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SheetTitleViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        DzExcel.DzSheet sheet = mSheetList.get(position);
        // A null entry returns before any view is touched, so the holder keeps whatever a previous
        // bind set on it.
        if (sheet == null) {
            return;
        }

        String sheetTitle = sheet.sheetName;
        holder.mTitleView.setText(sheetTitle);
        // The lambda captures the position at bind time, which is why the lint warning is
        // suppressed; this holds because callers here rebind all items after each change.
        holder.mTitleView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(position);
            }
        });
        // The selected tab uses the action colour as fill with white text; other tabs have no
        // background and use the action colour for the text, so the selection looks inverted.
        if (mSelectItem == position) {
            holder.mTitleView.setBackground(getSelectedDrawable());
            holder.mTitleView.setTextColor(DzResource.getColor(R.color.DZ_WHITE_COLOR));
        } else {
            holder.mTitleView.setBackground(null);
            holder.mTitleView.setTextColor(DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR));
        }
    }

    public static class SheetTitleViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitleView;

        private SheetTitleViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(R.id.sheet_title_preview);
        }
    }

    private Drawable getSelectedDrawable() {
        // Converts an 8 dp radius to pixels; for example, a density of 2.75 gives (int) 22.0 = 22
        // px.
        int cornerSize = (int) (8 * DzHelp.getDensity(DzApplication.getContext()));
        return DzBackgroundDrawable.createRectangleWithCorner(
                DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR), true, true,
                cornerSize);
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero items, so binding is never reached before
        // setData.
        return mSheetList == null ? 0 : mSheetList.size();
    }

    public interface OnDataTitleItemClickListener {
        void onItemClick(int position);
    }
}
