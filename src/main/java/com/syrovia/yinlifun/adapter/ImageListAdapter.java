/*
 * Shows image URIs as square thumbnails, three per row, loaded with Glide, and reports a tapped
 * URI to a listener. The cell side is computed once in the constructor from the screen width, so
 * every cell shares it. setData ignores null or empty input and keeps the previous list; otherwise
 * it rebinds all rows. A null listener makes taps do nothing.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzHelp;
import com.syrovia.view.ios.IOSImageView;

import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.BorderViewHolder> {

    /**
     * Number of columns the usable width is split into. It is read once by initData during
     * construction.
     */
    protected int colNum = 3;
    protected int imageWidth;
    protected OnImageItemClickListener mListener;
    private final Context mContext;
    protected List<Uri> mImagePathList;

    public ImageListAdapter(Context context, OnImageItemClickListener onImageItemClickListener) {
        mContext = context;
        mListener = onImageItemClickListener;
        initData();
    }

    private void initData() {
        // The inner cast truncates the usable width before the float division and floor. For
        // example, 1080 px at density 2.75 gives 1080 - 44 = 1036, then 1036 / 3 = 345.33, so 345
        // px.
        imageWidth = (int) Math.floor((float) (int) (DzHelp.getWidth(mContext) - DzHelp.getDensity(mContext) * 16) / colNum);
    }

    public void setData(List<Uri> data) {
        // The list cannot be cleared through this method, because an empty list returns before
        // assignment.
        if (data == null || data.size() == 0) {
            return;
        }
        mImagePathList = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BorderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_item, parent, false);
        return new BorderViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull BorderViewHolder holder, int position) {
        Uri imagePath = mImagePathList.get(position);

        // Overrides the layout's own size so each cell is an imageWidth square.
        ViewGroup.LayoutParams layoutParams = holder.mLinearLayout.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageWidth;
        holder.mLinearLayout.setLayoutParams(layoutParams);
        // Glide shows the placeholder until the image arrives. DiskCacheStrategy.ALL caches both
        // the source data and the resized result on disk.
        Glide.with(mContext)
                .load(imagePath)
                .placeholder(R.drawable.label_null_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.mImageView);

        // Each bind replaces the listener, so a recycled cell reports only its current URI.
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onImageItemClick(imagePath);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero cells.
        return mImagePathList == null ? 0 : mImagePathList.size();
    }


    static class BorderViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout mLinearLayout;
        public IOSImageView mImageView;

        public BorderViewHolder(@NonNull View itemView) {
            super(itemView);
            mLinearLayout = itemView.findViewById(R.id.linear_item_image);
            mImageView = itemView.findViewById(R.id.image_image);
        }
    }

    public interface OnImageItemClickListener {
        void onImageItemClick(Uri imagePath);
    }

}
