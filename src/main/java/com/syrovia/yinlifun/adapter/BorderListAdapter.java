/*
 * Shows border choices as square cells in a RecyclerView grid and reports a tapped border to a
 * listener. Each cell's bitmap is drawn at bind time, sized to the cell. The cell side is computed
 * once in the constructor from the screen width, so every cell shares it. setData swaps the list
 * and rebinds all rows, and a null listener makes taps do nothing.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzHelp;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.yinlifun.cloud.Border;
import com.syrovia.yinlifun.cloud.BorderManager;

import java.util.List;

public class BorderListAdapter extends RecyclerView.Adapter<BorderListAdapter.BorderViewHolder> {

    /**
     * Number of columns the usable width is split into. It is read only by initData during
     * construction, so a later change does not resize cells.
     */
    protected int colNum = 4;
    protected int imageWidth;
    protected OnBorderItemClickListener mListener;
    private final Context mContext;
    protected List<Border.BorderInfo> borderList;

    public BorderListAdapter(Context context, OnBorderItemClickListener onBorderItemClickListener) {
        mContext = context;
        mListener = onBorderItemClickListener;
        initData();
    }

    /**
     * The list is stored by reference and not copied, so later changes the caller makes to it
     * appear on the next bind.
     */
    public void setData(List<Border.BorderInfo> data) {
        borderList = data;
        notifyDataSetChanged();
    }

    private void initData() {
        // Screen width minus 16 density-scaled units, divided by colNum and floored. For example,
        // 1080 px at density 3 gives (1080 - 48) / 4 = 258 px per cell.
        imageWidth = (int) Math.floor((DzHelp.getWidth(mContext) - DzHelp.getDensity(mContext) * 16) / colNum);
    }

    @NonNull
    @Override
    public BorderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_border_item, parent, false);
        return new BorderViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull BorderViewHolder holder, int position) {
        Border.BorderInfo borderInfo = borderList.get(position);
        // A null entry returns early, so the recycled cell keeps the image and click handler from
        // its previous binding.
        if (borderInfo == null) {
            return;
        }

        // 设置每个边框和边框文字的高度宽度
        LinearLayout mLinearLayout = holder.mLinearLayout;
        // Overrides the layout's own size so the cell is always an imageWidth square.
        ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageWidth;
        mLinearLayout.setLayoutParams(layoutParams);

        // 创建边框图片
        Bitmap bitmap = BorderManager.getBorderImage(borderInfo, imageWidth, imageWidth, Color.BLACK);
        holder.mImageView.setImageBitmap(bitmap);

        // The lambda captures this row's BorderInfo, and the listener is checked at click time.
        holder.mImageView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onBorderItemClick(borderInfo);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return borderList == null ? 0 : borderList.size();
    }

    static public class BorderViewHolder extends RecyclerView.ViewHolder {

        public IOSImageView mImageView;
        public LinearLayout mLinearLayout;

        public BorderViewHolder(@NonNull View itemView) {
            super(itemView);
            mLinearLayout = itemView.findViewById(R.id.linear_item_border);
            mImageView = itemView.findViewById(R.id.border_image);
        }
    }

    public interface OnBorderItemClickListener {
        void onBorderItemClick(Border.BorderInfo border);
    }

}
