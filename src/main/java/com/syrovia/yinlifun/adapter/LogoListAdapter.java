/*
 * Shows a list of logos as a grid of equal square cells and reports which logo the user taps. The
 * cell size is worked out once from the screen width when the adapter is built, and each bind
 * applies it to the cell layout. It also asks LogoManager for a bitmap of that size. setData swaps
 * the list and refreshes every row. Taps go to the listener given at construction, together with
 * the bound position and the logo info.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzHelp;
import com.syrovia.yinlifun.cloud.Logo;
import com.syrovia.yinlifun.cloud.LogoManager;

import java.util.List;

public class LogoListAdapter extends RecyclerView.Adapter<LogoListAdapter.LogoViewHolder> {

    private final Context mContext;
    protected List<Logo.LogoInfo> logoList;
    /**
     * Number of columns the screen width is split into; it is only read in initData, so changing
     * it later has no effect on the cell size.
     */
    protected int colNum = 5;
    protected int logoWidth;

    protected OnLogoItemClickListener mListener;

    public interface OnLogoItemClickListener {
        void onLogoItemClick(int position, Logo.LogoInfo info);
    }

    public LogoListAdapter(Context context, OnLogoItemClickListener listener) {
        mContext = context;
        mListener = listener;
        initData();
    }

    private void initData() {
        int width = DzHelp.getWidth(mContext);
        // Screen width minus 16 density-scaled pixels, divided by colNum and floored. For example,
        // width 1080 at density 3 gives (1080 - 48) / 5 = 206.4, so each cell is 206 px.
        logoWidth = (int) Math.floor((float) (int) (width - DzHelp.getDensity(mContext) * 16.0F) / colNum);
    }

    public void setData(List<Logo.LogoInfo> logoList) {
        this.logoList = logoList;
        notifyDataSetChanged();
    }

    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_logo_item, parent, false);
        return new LogoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogoViewHolder holder, int position) {
        // Width and height both get logoWidth, so every cell is square no matter what size the
        // layout file gives.
        ViewGroup.LayoutParams layoutParams = holder.mLinearLayout.getLayoutParams();
        layoutParams.width = logoWidth;
        layoutParams.height = logoWidth;
        holder.mLinearLayout.setLayoutParams(layoutParams);
        Logo.LogoInfo info = logoList.get(position);

        // The bitmap is requested at the cell size, so the image fills the square cell.
        Bitmap bitmap = LogoManager.getLogoImage(info, logoWidth, logoWidth, 0xFF000000);
        holder.mImageView.setImageBitmap(bitmap);

        // The lambda keeps the position and info from this bind, and the listener may be null.
        holder.mImageView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onLogoItemClick(position, info);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty, so nothing binds before setData.
        return logoList == null ? 0 : logoList.size();
    }

    static class LogoViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;
        public ImageView mImageView;

        public LogoViewHolder(View itemView) {
            super(itemView);

            mLinearLayout = itemView.findViewById(R.id.ll_logo_view);
            mImageView = itemView.findViewById(R.id.img_logo);
        }
    }
}
