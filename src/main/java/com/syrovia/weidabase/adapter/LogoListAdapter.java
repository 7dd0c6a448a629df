/*
 * Renders a list of LogoData entries. Each entry's type selects either a header row showing a leaf
 * name or a tile showing a logo image. Tiles are squared to the itemWidth given at construction
 * and start with a placeholder. The logo file is then located through LogoManager, and its image
 * is drawn only if the tile's tag still names that file. initData derives cell and image sizes
 * from the screen width, density and the column count supplied by setData. Only imageWidth and
 * imageHeight are used later, as the decode size for each bitmap.
 */
package com.syrovia.weidabase.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.logo.Logo;
import com.syrovia.cloud.logo.LogoManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.main.LogoListActivity;

import java.util.List;
import java.util.Objects;

public class LogoListAdapter extends RecyclerView.Adapter {

    protected List<LogoListActivity.LogoData> logoList;
    protected float density;
    protected int screenWidth;

    protected int frameLayoutHeight;
    protected int frameLayoutWidth;
    protected int imageWidth;
    protected int imageHeight;
    protected float totalWidth;

    protected OnLogoItemClickListener mListener;

    /**
     * Starts at 0, so the initData call in the constructor leaves every size at 0 until setData
     * supplies a positive column count.
     */
    protected int colNum;
    protected int mItemWidth;

    public LogoListAdapter(Context context,
                           int itemWidth,
                           OnLogoItemClickListener listener) {
        mItemWidth = itemWidth;
        mListener = listener;

        screenWidth = DzHelp.getWidth(context);
        density = DzHelp.getDensity(context);

        initData();
    }

    /**
     * Example: a 1080 px screen at density 3 with 4 columns gives totalWidth 1080 - 48 = 1032.
     * Each cell is floor(258) = 258 px square, and each image is 258 - 3*8*2 = 210 px square.
     */
    private void initData() {
        float topDimens = 16;
        totalWidth = screenWidth - density * topDimens;
        float cellLayoutDimens = 8;
        // A zero or negative column count skips the calculation, keeping whatever sizes were
        // computed before, or 0.
        if (colNum > 0) {
            float cellAreaWidth = totalWidth / (float) colNum;
            frameLayoutWidth = (int) Math.floor(cellAreaWidth);
            frameLayoutHeight = frameLayoutWidth;
            imageWidth = (int) (frameLayoutWidth - density * cellLayoutDimens * 2);
            imageHeight = imageWidth;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // View type 0 (from getItemViewType) gets the header layout. Any other value gets a logo
        // tile.
        if (i == 0) {
            return new LogoHeaderViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_logo_header_view, viewGroup, false));
        } else {
            return new LogoViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_logo_item, viewGroup, false));
        }
    }

    public void setData(List<LogoListActivity.LogoData> logoList, int col) {
        this.logoList = logoList;
        colNum = col;
        initData();
        notifyDataSetChanged();
    }

    public interface OnLogoItemClickListener {
        void onLogoItemClick(Logo.LogoInfo logoInfo);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LogoListActivity.LogoData data = logoList.get(position);
        if (holder instanceof LogoHeaderViewHolder) {
            ((LogoHeaderViewHolder) holder).mTextView.setText(data.leafName);
        } else if (holder instanceof LogoViewHolder) {
            Logo.LogoInfo logoInfo = data.logoInfo;

            LogoViewHolder itemHolder = ((LogoViewHolder) holder);
            // The existing layout params are changed and set back so the tile is re-laid out as an
            // mItemWidth square on every bind.
            ViewGroup.LayoutParams layoutParams = itemHolder.mImageLayout.getLayoutParams();
            layoutParams.width = mItemWidth;
            layoutParams.height = mItemWidth;
            itemHolder.mImageLayout.setLayoutParams(layoutParams);

            // The click listener is set before the null check below, so a tile without logo info
            // still reports null to the listener.
            itemHolder.mImageLayout.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onLogoItemClick(logoInfo);
                }
            });

            // The placeholder is restored on every bind so a recycled tile does not show the
            // previous logo while the new one loads.
            itemHolder.mImageView.setImageDrawable(DzResource.getDrawable(R.drawable.label_null_image));
            if (logoInfo == null) {
                // Clearing the tag makes a still-pending callback from an earlier bind of this
                // holder fail its file match, unless that file value was null as well.
                itemHolder.mImageView.setTag(null);
                itemHolder.mSvgView.setVisibility(View.GONE);
                return;
            }

            itemHolder.mImageView.setTag(logoInfo.getLogoFile());
            LogoManager.refreshLogoDownloadState(logoInfo, (downloadState, logoPath) -> {
                // An empty path leaves the placeholder in place.
                if (DzString.isEmpty(logoPath)) {
                    return;
                }
                // 视图可能已被复用，仅当标签仍对应该文件时才显示
                LogoViewHolder viewHolder = ((LogoViewHolder) holder);
                // The match requires the tag to still equal the file this bind requested.
                if (Objects.equals(logoInfo.getLogoFile(), viewHolder.mImageView.getTag())) {
                    // imageWidth and imageHeight come from initData and stay 0 until setData has
                    // supplied a positive column count.
                    Bitmap bitmap = DzBitmap.loadFile(logoPath, imageWidth, imageHeight, Color.BLACK);
                    viewHolder.mImageView.setImageBitmap(bitmap);
                }
            });
            // The svg marker is shown only when DzApplication.hasZuoBi() is true and the file's
            // extension contains "svg" in any case. It is hidden in every other case, so recycled
            // tiles do not keep it.
            if (DzApplication.hasZuoBi() &&
                    DzString.containsIgnoreCase(DzFile.getExtName(logoInfo.getLogoFile()), "svg")) {
                itemHolder.mSvgView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mSvgView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (logoList == null) return 0;
        return logoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each entry's own type decides the row layout. The list must be set before the
        // RecyclerView asks for types, or this throws.
        return logoList.get(position).type;
    }


    static class LogoHeaderViewHolder extends RecyclerView.ViewHolder {
        public IOSTextView mTextView;

        public LogoHeaderViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.logo_title);
        }
    }

    static class LogoViewHolder extends RecyclerView.ViewHolder {
        public ImageView mSvgView;
        public LinearLayout mImageLayout;
        public ImageView mImageView;

        public LogoViewHolder(View itemView) {
            super(itemView);
            mImageLayout = itemView.findViewById(R.id.ll_logo_title_view);
            mImageView = itemView.findViewById(R.id.img_logo);
            mSvgView = itemView.findViewById(R.id.img_svg);
        }
    }
}
