/*
 * Shows one page of a help guide at a time, an icon plus a description taken from a list of
 * HelpInfo entries. Inflation finds the icon and text views and shows page 0, and callers then
 * switch pages through setPageNo. HelpInfo carries the text, icon resource and a title that
 * defaults to a shared tutorial string.
 */
package com.syrovia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.ios.IOSImageView;

import java.util.List;

public class GuideFragment extends DzBaseFragment {

    private final List<HelpInfo> mDataList;
    /**
     * Null until onCreateView runs; setPageNo checks for that.
     */
    private IOSImageView mIconView;
    private AutoScaleTextView messageView;

    public GuideFragment(List<HelpInfo> mDataList) {
        this.mDataList = mDataList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.layout_guide_dialog, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        mIconView = view.findViewById(R.id.tip_dialog_icon);
        messageView = view.findViewById(R.id.tip_dialog_desc);
        // Shows the first entry as soon as the views exist.
        setPageNo(0);
    }

    /**
     * Displays entry pageNo; negative or too-large numbers leave the current page unchanged. With
     * three entries, setPageNo(2) shows the last one and setPageNo(3) returns at once. If it is
     * called before the view exists, the page is not recorded, and inflation later shows page 0.
     */
    public void setPageNo(int pageNo) {
        // 输入pageNo值过小，超出第0页
        if (pageNo < 0) {
            return;
        }
        // 数据列表出现问题或者输入pageNo值过大，超出数组上限
        if (mDataList == null || pageNo >= mDataList.size()) {
            return;
        }
        HelpInfo helpInfo = mDataList.get(pageNo);
        if (messageView != null) {
            messageView.setText(helpInfo.desc);
        }
        if (mIconView != null) {
            mIconView.setImageResource(helpInfo.iconRes);
        }
    }

    @Override
    public void refreshContentWidthLanguage() {
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnButtonClickListener {

        void onCancel();

        void onConfirm();
    }


    /**
     * Immutable record for one guide page.
     */
    public static class HelpInfo {

        /**
         * Filled in by the constructors but never read in this class.
         */
        public final String title;

        public final String desc;

        public final int iconRes;

        public HelpInfo(String desc, int iconRes) {
            // Falls back to the R.string.DzCommon_tutorial text as the title.
            this(desc, iconRes, DzResource.getString(R.string.DzCommon_tutorial));
        }

        public HelpInfo(String desc, int iconRes, String title) {
            this.desc = desc;
            this.iconRes = iconRes;
            this.title = title;
        }

        /**
         * Resolves the string resource id through DzResource first, then takes the default-title
         * path.
         */
        public HelpInfo(int desc, int iconRes) {
            this(DzResource.getString(desc), iconRes);
        }
    }
}
