/*
 * A list row for one font. Its trailing cell shows exactly one of these: download progress, a
 * download button, a delete button, or nothing, chosen from the stored font status. setFontStatus
 * stores the status and redraws the row, so progress updates reach the screen. Taps are routed to
 * the onDownLoad, onDeleteButtonClick and onSelect hooks, which are empty here and act only when
 * overridden.
 */
package com.syrovia.weidabase.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.cloud.font.Font;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.weidabase.R;
import com.syrovia.yinlifun.view.ProgressBarLinearLayout;

import java.util.List;

/**
 * A font of the font list: its shown name and what can be done with it. A font that is not on
 * the phone offers a download, one being downloaded shows its progress, and in edit mode a font
 * on the phone offers delete. Tapping an available font selects it when
 * selecting is supported.
 */
public class ItemFontInfo extends ItemBase {
    /**
     * Null until setFontStatus is called; null counts as not available and carries no font info,
     * so the row then shows no action.
     */
    protected FontManager.FontStatusInfo mFontStatus;
    /**
     * Compared case-insensitively with itemName; on a match the font name is drawn in the base
     * colour.
     */
    protected String mCurrFontName;
    protected boolean mIsOtherFont;
    protected boolean mSupportSelectFont;
    protected boolean mEditStatus;
    protected List<String> mImageFileNameList;

    /**
     * @param beginIcon the position of the font in the list
     */
    public ItemFontInfo(Object beginIcon, Object itemName) {
        super(beginIcon, itemName);
    }

    /**
     * Returns -1 when beginIcon is not an Integer.
     */
    public int getItemPosition() {
        return beginIcon instanceof Integer ? (Integer) beginIcon : -1;
    }

    public void setCurrFontName(String currFontName) {
        mCurrFontName = currFontName;
    }

    public void setIsOtherFont(boolean isOtherFont) {
        mIsOtherFont = isOtherFont;
    }

    public void setSupportSelectFont(boolean supportSelectFont) {
        mSupportSelectFont = supportSelectFont;
    }

    public void setImageFileNameList(List<String> imageFileNameList) {
        mImageFileNameList = imageFileNameList;
    }

    public void setEditStatus(boolean editStatus) {
        mEditStatus = editStatus;
    }

    public void setFontStatus(FontManager.FontStatusInfo fontStatus) {
        mFontStatus = fontStatus;
        refreshView();
    }

    private Font.FontInfo getFontInfo() {
        return mFontStatus == null ? null : mFontStatus.fontInfo;
    }

    private boolean isAvailable() {
        return mFontStatus != null && mFontStatus.fontStatus == FontManager.FontStatus.IsAvailable;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh layout is inflated each time.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_fontinfo_ios, parent, false);
        ProgressBarLinearLayout layout = view.findViewById(R.id.ll_font_layout);
        TextView name = view.findViewById(R.id.listitem_name);
        TextView value = view.findViewById(R.id.listitem_value);

        Font.FontInfo info = getFontInfo();
        // Uses the font's fontNameL when it is set, and falls back to the row's shown name when
        // there is no info or the name is empty.
        name.setText(info != null && !DzString.isEmpty(info.fontNameL) ? info.fontNameL : getShownName());
        if (DzString.equalsIgnoreCase(mCurrFontName, (String) itemName)) {
            name.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        }

        // Clears the text, the listener and the progress first, so that at most one branch below
        // sets them.
        value.setText("");
        value.setOnClickListener(null);
        layout.setProgress(0);
        // Checked first, so a font being downloaded shows only the bar and no button. The percent
        // is scaled from 0 to 100 down to 0 to 1, e.g. 45 becomes 0.45.
        if (mFontStatus instanceof FontManager.DownloadingInfo) {
            layout.setProgress(((FontManager.DownloadingInfo) mFontStatus).percent / 100f);
        } else if (!isAvailable() && info != null) {
            value.setText(DzResource.getString(R.string.DzDataController_str_download));
            value.setOnClickListener(v -> onDownLoad(mFontStatus));
        } else if (mEditStatus && info != null) {
            value.setText(DzResource.getString(R.string.DzCommon_delete));
            value.setOnClickListener(v -> onDeleteButtonClick(info));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Font.FontInfo info = getFontInfo();
        // Selecting needs all three conditions; otherwise the tap does nothing.
        if (mSupportSelectFont && isAvailable() && info != null) {
            onSelect(info);
        }
    }

    public void onDownLoad(FontManager.FontStatusInfo fontStatusInfo) {
    }

    public void onDeleteButtonClick(Font.FontInfo fontInfo) {
    }

    public void onSelect(Font.FontInfo fontInfo) {
    }
}
