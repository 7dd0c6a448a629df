/*
 * Renders one list row for a font: the font's display name, a download prompt or a progress fill
 * that depends on the download status in fontStatus, and a rounded border whose width and colour
 * follow the selected flag. setFontStatus stores the status and asks for a redraw, while
 * setSelected only stores the flag, so the new border appears at the next redraw. Taps on the row
 * layout and the ItemBase onClick both go to the empty onFontClick hook that subclasses override.
 * When online, tapping the value text of a font that is not yet downloaded starts a download
 * through FontManager. The name is drawn in the font whose file matches the shown name, or else in
 * the default font.
 */
package com.syrovia.yinlifun.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import com.syrovia.view.menu.ItemBase;
import com.syrovia.yinlifun.utils.MyDrawable;

/**
 * ItemFontInfo 类，用于展示字库的下载状态。<p>
 *
 */
public class ItemFontInfo extends ItemBase {


    /**
     * Status read on every bind; when its status is IsDownloading the object is cast to
     * FontManager.DownloadingInfo to read the percent.
     */
    protected FontManager.FontStatusInfo fontStatus;

    /**
     * Read only in initView to choose between the highlighted and the plain border.
     */
    public boolean selected;

    public ItemFontInfo(Object beginIcon, Object itemName) {
        super(beginIcon, itemName);
    }

    public FontManager.FontStatusInfo getFontStatus() {
        return fontStatus;
    }

    /**
     * Replacing the status calls refreshView so initView runs again with the new state.
     */
    public void setFontStatus(FontManager.FontStatusInfo fontStatus) {
        this.fontStatus = fontStatus;
        refreshView();
    }
    /**
     * Does not redraw; the caller must trigger a refresh for the border to change.
     */
    public void setSelected(boolean f) {
        this.selected = f;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        ItemFontInfo.ViewHolder viewHolder = null;
        // Density converts dp to pixels below, e.g. the 48 dp row height becomes 96 px at density
        // 2.
        final Activity activity = DzApplication.getAppTopActivity();
        float density = DzHelp.getDensity(activity);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_fontinfo_ios, null);
            // Fixes the row height to 48 dp whatever height the layout file declares.
            convertView.findViewById(R.id.listview_item).setLayoutParams(new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
            viewHolder = new ItemFontInfo.ViewHolder();
            viewHolder.mItemLayout = convertView.findViewById(R.id.ll_font_layout);
            viewHolder.mItemName = convertView.findViewById(R.id.listitem_name);
            viewHolder.mItemValue =convertView.findViewById(R.id.listitem_value);
            // The holder is kept in the view tag so a recycled view skips the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemFontInfo.ViewHolder) convertView.getTag();
        }
        // If the inflated layout has no name view, no row view is returned.
        if (viewHolder.mItemName == null) {
            return null;
        }
        // Re-set on every bind so a recycled view reports this item's status, not an earlier one.
        viewHolder.mItemLayout.setOnClickListener((v) -> {
            onFontClick(fontStatus);
        });

        GradientDrawable drawable ;

        // Both borders use an 8 dp corner radius; selected is 2 dp in the base colour, plain is
        // 1.5 dp grey, e.g. density 3 gives a 24 px radius and 6 px versus (int) 4.5 = 4 px
        // borders.
        if (selected) {
            drawable = MyDrawable.getDrawable(8 * density, Color.WHITE, (int) (2 * density), DzResource.getColor(R.color.DZ_BASE_COLOR), Color.TRANSPARENT);
        }else {
            drawable = MyDrawable.getDrawable(8 * density, Color.WHITE, (int) (density * 1.5), DzResource.getColor(R.color.YLF_GARY_COLOR), Color.TRANSPARENT);
        }

        viewHolder.mItemLayout.setBackground(drawable);

        if (fontStatus != null) {
            DzView.setViewContent(viewHolder.mItemName, fontStatus.fontInfo.fontNameL);
        }
        // Only an available font shows empty grey text; any other status, or no status at all,
        // shows the download prompt in the base colour.
        if (fontStatus != null && fontStatus.fontStatus == FontManager.FontStatus.IsAvailable) {
            viewHolder.mItemValue.setText("");
            viewHolder.mItemValue.setTextColor(DzResource.getColor(R.color.YLF_GARY_COLOR));
        }else {
            viewHolder.mItemValue.setText(DzResource.getString(R.string.DzDataController_str_download));
            viewHolder.mItemValue.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        }

        // Offline the row stops here: the download prompt stays, no progress is shown, no download
        // listener is attached and the typeface step is skipped.
        if (!DzNetUtil.isNetworkAvailable(DzApplication.getContext())) {
            return convertView;
        }
        if (fontStatus != null && fontStatus.fontStatus != FontManager.FontStatus.NotAvailable) {
            // While downloading the text is cleared and the layout fills by percent / 100, e.g. 45
            // gives 0.45.
            if (fontStatus.fontStatus == FontManager.FontStatus.IsDownloading) {
                viewHolder.mItemValue.setText("");
                FontManager.DownloadingInfo info = (FontManager.DownloadingInfo) fontStatus;
                viewHolder.mItemLayout.setProgress(info.percent / 100.0f);
            } else {
                // Any other non-NotAvailable status resets the fill to zero so a recycled view
                // does not keep an earlier row's progress.
                viewHolder.mItemLayout.setProgress(0);
                viewHolder.mItemValue.setText("");
                viewHolder.mItemValue.setTextColor(DzResource.getColor(R.color.YLF_GARY_COLOR));
                final String fontFile = fontStatus.fontInfo.fontName;
            }
        } else{
            // NotAvailable or null status; the download listener is attached to the value text
            // only when a status exists to download from.
            if (fontStatus != null) {
                viewHolder.mItemValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontManager.downloadFont(fontStatus.fontInfo);
                    }
                });
            }

        }

        // The typeface step needs the default font's .ttf under sFontPath; if it exists, a file
        // named after the shown name is tried as .ttf, then .ttc, then .otf. If the default file
        // is missing, its download is requested and the name keeps its current typeface.
        Font.FontInfos fontInfos =  FontManager.getFontInfos();
        if (fontInfos != null) {
            String str = FilePathManager.sFontPath + fontInfos.defaultFontName +".ttf";
            if (DzFile.exists(str)) {
                String filePath = FilePathManager.sFontPath + this.getShownName()+".ttf";
                if (!DzFile.exists(filePath)) {
                    filePath = FilePathManager.sFontPath + this.getShownName() + ".ttc";
                }
                if (!DzFile.exists(filePath)) {
                    filePath = FilePathManager.sFontPath + this.getShownName() + ".otf";
                }
                Typeface typeface;
                if (DzFile.exists(filePath)) {
                    typeface = FontManager.getFontTypeface(this.getShownName());
                }else {
                    // No matching file for this font, so the default font's name without its
                    // extension is used.
                    typeface = FontManager.getFontTypeface(DzFile.fileNameWithoutExt(str));
                }
                viewHolder.mItemName.setTypeface(typeface);

            }else{
                FontManager.downloadFont(str);
            }

        }
        return convertView;
    }

    /**
     * Caches the three views found in the inflated layout.
     */
    static class ViewHolder {
        private ProgressBarLinearLayout mItemLayout;
        private IOSTextView mItemName;
        private IOSTextView mItemValue;
    }

    @Override
    public void onClick(View currentView) {
        // ItemBase clicks reach the same hook as the row layout listener.
        onFontClick(fontStatus);
    }

    /**
     * Reports the item as not clickable to ItemBase; row taps reach onFontClick through the
     * listener set on the row layout in initView.
     */
    @Override
    protected boolean isClickable() {
        return false;
    }

    /**
     * 点击字库项时触发该事件。
     *
     * @param o 被点击字库的状态信息。
     */
    public void onFontClick(FontManager.FontStatusInfo o) {
    }
}
