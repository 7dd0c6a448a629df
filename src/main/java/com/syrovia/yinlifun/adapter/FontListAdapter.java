/*
 * Builds font picker rows from FontManager's status for each font. Each row tries to draw its name
 * in its own typeface and shows a download label or progress. A row tap selects the font only if
 * the status is IsAvailable when tapped. With a network and a NotAvailable status, the value label
 * starts a download. The selected row gets a base-colour outline and the others a gray one.
 * setSelectedPosition stores the index without redrawing. Drawing a font's face needs the
 * catalogue's default font file on disk; while that file is absent, each bind requests its
 * download and the name keeps the layout's typeface.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.font.Font;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.net.DzNetUtil;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.yinlifun.utils.MyDrawable;
import com.syrovia.yinlifun.view.ProgressBarLinearLayout;

import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {

    /**
     * Density is cached to turn dp sizes into pixels: a 60 row height, a 6 corner radius and a 1.5
     * stroke.
     */
    private final float mDensity;
    private int mSelectedPosition;
    protected OnFontItemClickListener mListener;
    private final Context mContext;
    protected List<Font.FontInfo> mFontList;

    public FontListAdapter(Context context, OnFontItemClickListener onFontItemClickListener) {
        mContext = context;
        mListener = onFontItemClickListener;
        mDensity = DzHelp.getDensity(context);
    }

    public void setData(List<Font.FontInfo> data) {
        // Null or empty input is ignored, so an empty result cannot clear rows already shown.
        if (data == null || data.size() == 0) {
            return;
        }
        mFontList = data;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_fontinfo_ios, parent, false);
        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
        Font.FontInfo fontInfo = mFontList.get(position);

        // 设置每个font的高度
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (mDensity * 60));
        // The row is fixed at 60 dp, for example 180 px at density 3.
        holder.mItemView.setLayoutParams(layoutParams);

        // The height is applied before this early return, so even a row without a name view gets
        // sized.
        if (holder.mItemName == null) {
            return;
        }

        holder.mItemLayout.setOnClickListener(v -> {

            // Status is looked up at click time, so a font that finished downloading after binding
            // can be picked without a rebind.
            FontManager.FontStatusInfo fontInfo1 = FontManager.getFontStatus(fontInfo.fontName);
            if (fontInfo1 == null) {
                return;
            }

            if (fontInfo1.fontStatus == FontManager.FontStatus.IsAvailable) {
                if (mListener != null) {
                    mListener.onFontClick(fontInfo);
                }
            }
        });

        GradientDrawable drawable;
        if (mSelectedPosition == position) {
            // The stroke is truncated to int: 1.5 at density 3 gives 4 px, and at density 2 gives
            // 3 px.
            drawable = MyDrawable.getDrawable(6 * mDensity, Color.WHITE, (int) (1.5 * mDensity), DzResource.getColor(R.color.DZ_BASE_COLOR), 0);
        } else {
            drawable = MyDrawable.getDrawable(6 * mDensity, Color.WHITE, (int) (1.5 * mDensity), DzResource.getColor(R.color.YLF_GARY_COLOR), 0);
        }
        holder.mItemLayout.setBackground(drawable);

        DzView.setViewContent(holder.mItemName, fontInfo.fontNameL);
        // Resets the recycled row to the typeface captured at inflation. The font's own face is
        // applied further down only when its file is found.
        holder.mItemName.setTypeface(holder.mDefaultTypeface);
        // Clears a download handler left from an earlier binding. It is re-added below only for
        // NotAvailable fonts with a network.
        holder.mItemValue.setOnClickListener(null);

        // 字体状态改变了，需要更新字体状态
        FontManager.FontStatusInfo fontInfo2 = FontManager.getFontStatus(fontInfo.fontName);
        // A null status counts as not available, so the download label is shown.
        if (fontInfo2 != null && fontInfo2.fontStatus == FontManager.FontStatus.IsAvailable) {
            holder.mItemValue.setVisibility(View.GONE);
        } else {
            holder.mItemValue.setVisibility(View.VISIBLE);
            holder.mItemValue.setText(DzResource.getString(R.string.DzDataController_str_download));
            holder.mItemValue.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        }

        // When offline, the progress update, the download handler and the typeface lookup are all
        // skipped, so the name stays in the default face.
        if (!DzNetUtil.isNetworkAvailable(DzApplication.getContext())) {
            return;
        }

        // 更新字体状态
        if (fontInfo2 == null || fontInfo2.fontStatus == FontManager.FontStatus.NotAvailable) {
            // 添加点击事件
            if (fontInfo2 != null) {
                holder.mItemValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontManager.downloadFont(fontInfo2.fontInfo);
                    }
                });
            }
            holder.mItemLayout.setProgress(0);
        } else if (fontInfo2.fontStatus == FontManager.FontStatus.IsDownloading) {
            holder.mItemValue.setText("");
            // 显示下载进度
            FontManager.DownloadingInfo downloadingInfo = (FontManager.DownloadingInfo) fontInfo2;
            holder.mItemLayout.setProgress(downloadingInfo.percent / 100f);
        } else {
            // Any other status, such as IsAvailable, clears the label and uses gray text.
            holder.mItemLayout.setProgress(0);
            holder.mItemValue.setText("");
            holder.mItemValue.setTextColor(DzResource.getColor(R.color.YLF_GARY_COLOR));
        }

        // 获取字体文件，如果不存在需要下载
        Font.FontInfos fontInfos = FontManager.getFontInfos();
        // Without a font catalogue, the row keeps the default typeface.
        if (fontInfos == null) {
            return;
        }

        // The catalogue's default font must be on disk before any row tries a custom face.
        String defaultFontPath = FilePathManager.sFontPath + fontInfos.defaultFontName + ".ttf";
        if (DzFile.exists(defaultFontPath)) {
            // The name from the status info is preferred, falling back to the list entry when
            // there is no status.
            String fontFileName = fontInfo2 != null ? fontInfo2.fontInfo.fontNameL : fontInfo.fontNameL;
            String fontPath = FilePathManager.sFontPath + fontFileName + ".ttf";
            // Extensions are tried in order .ttf, .ttc, .otf, and the first existing file wins.
            if (!DzFile.exists(fontPath)) {
                fontPath = FilePathManager.sFontPath + fontFileName + ".ttc";
            }

            if (!DzFile.exists(fontPath)) {
                fontPath = FilePathManager.sFontPath + fontFileName + ".otf";
            }

            Typeface typeface;
            // When none of the three files exists, the name is drawn in the default font, looked
            // up by its file name without extension.
            if (!DzFile.exists(fontPath)) {// 没有字体文件时使用默认字体
                typeface = FontManager.getFontTypeface(DzFile.fileNameWithoutExt(defaultFontPath));
            } else {
                typeface = FontManager.getFontTypeface(fontFileName);
            }
            holder.mItemName.setTypeface(typeface);
        } else {
            // Runs on every bind while the default file is missing.
            FontManager.downloadFont(defaultFontPath);
        }

    }

    @Override
    public int getItemCount() {
        return mFontList == null ? 0 : mFontList.size();
    }

    static class FontViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBarLinearLayout mItemLayout;
        private final LinearLayout mItemView;
        private final IOSTextView mItemName;
        private final IOSTextView mItemValue;
        private final Typeface mDefaultTypeface;

        public FontViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemView = itemView.findViewById(R.id.listview_item);
            mItemLayout = itemView.findViewById(R.id.ll_font_layout);
            mItemName = itemView.findViewById(R.id.listitem_name);
            mItemValue = itemView.findViewById(R.id.listitem_value);
            // Captured once at inflation and used to reset recycled rows before a font-specific
            // face is applied.
            mDefaultTypeface = mItemName != null ? mItemName.getTypeface() : null;
        }
    }

    public interface OnFontItemClickListener {
        void onFontClick(Font.FontInfo fontInfo);
    }

}
