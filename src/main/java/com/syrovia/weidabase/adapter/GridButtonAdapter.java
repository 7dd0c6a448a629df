/*
 * Shows barcode types as a grid of text buttons, labelling each with its enum name and drawing the
 * current type with a filled base-colour drawable and white text. A tap hands the tapped type to
 * the listener given at construction. The adapter does not move the highlight itself, so setData
 * must be called again with the new current type to change it.
 */
package com.syrovia.weidabase.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;

import java.util.List;

public class GridButtonAdapter extends RecyclerView.Adapter<GridButtonAdapter.GridButtonViewHolder> {
    protected List<BarcodeControl.BarcodeType> mDataList;

    protected BarcodeControl.BarcodeType mCurrBarcodeType;

    protected OnGridButtonItemClickListener mListener;


    public GridButtonAdapter(OnGridButtonItemClickListener listener) {
        mListener = listener;
    }

    /**
     * A null or empty list is ignored completely. The previous list and current type stay, and no
     * refresh happens, so this method cannot clear the grid.
     */
    public void setData(
            List<BarcodeControl.BarcodeType> dataList,
            BarcodeControl.BarcodeType currBarcodeType) {
        if (dataList != null && dataList.size() != 0) {
            mDataList = dataList;
            mCurrBarcodeType = currBarcodeType;
            notifyDataSetChanged();
        }

    }

    @Override
    public GridButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_button_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(GridButtonViewHolder holder, int position) {
        final BarcodeControl.BarcodeType barcodeType = mDataList.get(position);

        holder.mTextView.setText(barcodeType.name());
        // Types are matched by enum name through DzString.equals. A null current type means no
        // button is highlighted.
        if (null != mCurrBarcodeType &&
                DzString.equals(mCurrBarcodeType.name(), barcodeType.name())) {
            holder.mTextView.setTextColor(DzResource.getColor(R.color.DZ_WHITE_COLOR));
            // A new rounded drawable is built on every bind, and the colour is reset in both
            // branches, so recycled buttons never keep a stale highlight.
            holder.mTextView.setBackground(getSelectedDrawable());
        } else {
            holder.mTextView.setTextColor(DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
            holder.mTextView.setBackground(getNormaDrawable());
        }

        // barcodeType is captured per bind, and the listener is null-checked when the tap happens
        // rather than when the row is bound.
        holder.mTextView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onItemClick(barcodeType);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (null == mDataList) return 0;
        return mDataList.size();
    }

    static class GridButtonViewHolder extends RecyclerView.ViewHolder {
        public IOSTextView mTextView;

        public GridButtonViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.gird_button_text);
        }
    }

    private GradientDrawable getNormaDrawable() {
        // Both drawables use an 8.0F corner radius and differ only in fill colour.
        return DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_BACKGROUND_COLOR), true, true,
                8.0F);
    }

    private GradientDrawable getSelectedDrawable() {
        return DzBackgroundDrawable.createRectangleWithCorner(DzResource.getColor(R.color.DZ_BASE_COLOR), true, true,
                8.0F);
    }

    public interface OnGridButtonItemClickListener {
        void onItemClick(BarcodeControl.BarcodeType type);
    }
}
