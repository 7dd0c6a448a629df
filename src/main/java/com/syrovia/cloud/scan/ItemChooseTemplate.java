/*
 * One row of the template picker. It inflates listitem_choose_template and reuses its views
 * through a ViewHolder stored in the view tag. The selected or normal background and the tag icon
 * follow the label's isSelect flag. It also sizes and loads a preview of the label file and
 * chooses the label name for the current language. The preview is sized in a posted callback so
 * the view's measured width is available.
 */
package com.syrovia.cloud.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.wdcloud.R;

public class ItemChooseTemplate extends ItemBase {

    private LabelsManager.LabelInfo mLabelInfo;
    private String mFilePath;
    private Context mContext;
    private final LayoutInflater layoutInflater;

    /**
     * @param context       上下文
     */
    public ItemChooseTemplate(Context context, String filePath, LabelsManager.LabelInfo labelInfo) {
        // Passes nulls to ItemBase, so this item draws only from its own fields.
        super(null, null);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        mLabelInfo = labelInfo;
        mFilePath = filePath;
    }

    @Override
    protected View initView(View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view != null) {
            // A recycled row carries the ViewHolder set when it was first inflated, so the tag
            // must be this type.
            viewHolder = ((ViewHolder) view.getTag());
        } else {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.listitem_choose_template, parent, false);
            viewHolder.labelViewContainer = view.findViewById(R.id.choose_template_item_container);
            viewHolder.labelView = view.findViewById(R.id.labelView);
            viewHolder.labelName = view.findViewById(R.id.labelName);
            viewHolder.tagView = view.findViewById(R.id.choose_template_tag);
            view.setTag(viewHolder);
        }
        if (mLabelInfo != null) {
            if (mLabelInfo.isSelect) {
                viewHolder.labelViewContainer.setBackground(DzResource.getDrawable(R.drawable.choose_template_selected));
                viewHolder.tagView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.labelViewContainer.setBackground(DzResource.getDrawable(R.drawable.choose_template_normal));
                viewHolder.tagView.setVisibility(View.GONE);
            }

            viewHolder.labelView.post(() -> {
                int width = viewHolder.labelView.getMeasuredWidth();
                ViewGroup.LayoutParams layoutParams = viewHolder.labelView.getLayoutParams();
                int actualWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                // The height keeps the label's aspect ratio. For example, width 800 with a 50×30
                // label gives 480. On a 2000-pixel-tall screen the cap is 500, so a computed 600
                // becomes 500, and the width becomes 500×50/30 ≈ 833.
                int actualHeight = (int) (width * mLabelInfo.labelHeight / mLabelInfo.labelWidth);
                // 预览高度最多为屏幕高度的四分之一
                double maxHeight = DzHelp.getHeight(mContext) * 0.25;
                if (actualHeight > maxHeight) {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) (actualHeight * mLabelInfo.labelWidth / mLabelInfo.labelHeight);
                }
                layoutParams.height = actualHeight;
                layoutParams.width = actualWidth;
                viewHolder.labelView.setLayoutParams(layoutParams);
                viewHolder.labelView.setGlobalManager(GlobalManager.sGlobalManager);
                // The preview file is the label's fileName inside the folder given at
                // construction.
                viewHolder.labelView.loadFile(DzFile.getSafePath(mFilePath)
                        + mLabelInfo.fileName);
            });

            String label = mLabelInfo.labelName;
            final String langID = DzApplication.getActualLanguage().langID;
            // The regex matches the literal "|=|", which separates entries of the form
            // "lang=name". For example, "en=Box|=|de=Kiste" with langID "de" gives "Kiste". The
            // first matching entry wins; with no match, labelName is kept.
            final String splitSymbol = "[|]=[|]";
            if (!DzString.isEmpty(mLabelInfo.internationalName)) {
                for (String itemString : mLabelInfo.internationalName.split(splitSymbol)) {
                    if (DzString.contains(itemString, "=")) {
                        String[] arrString = DzString.split(itemString, "=");
                        if (DzString.equals(arrString[0], langID)) {
                            label = arrString[1];
                            break;
                        }
                    }
                }
            }
            viewHolder.labelName.setText(label);
        }
        return view;
    }

    class ViewHolder {
        RelativeLayout labelViewContainer;
        LabelView labelView;
        IOSTextView labelName;
        AppCompatImageView tagView;
    }
}
