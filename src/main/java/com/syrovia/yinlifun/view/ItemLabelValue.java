/*
 * Row for a label template file: each bind loads the label's info from mLabelPath, sizes a
 * LabelView preview to fit the screen, loads the file into it and shows the label's name. Taps on
 * the row and on the optional delete button call the empty onLabelClick and onLabelDelete hooks
 * with the info loaded in that bind. getLabelInfo asks LabelsManager again on every call, so
 * nothing is cached in the item.
 */
package com.syrovia.yinlifun.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.LabelsManager.LabelInfo;
import com.syrovia.common.DzHelp;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.yinlifun.manager.MyGlobalManager;
import com.syrovia.yinlifun.utils.Utils;

/**
 * ItemLabelValue 类，用于在标签列表中显示标签预览和名称。
 *
 */
public class ItemLabelValue extends ItemBase {
    /**
     * Used for screen width, height and density when sizing the preview.
     */
    private Activity mActivity;

    private String mLabelPath = "";

    /**
     * Loads from the stored path on every call; callers get whatever LabelsManager returns at that
     * moment.
     */
    public LabelInfo getLabelInfo() {
        return LabelsManager.loadLabelInfo(mLabelPath);
    }

    public String getLabelFile() {
        return mLabelPath;
    }

    /**
     * 构造函数，根据标签文件路径创建菜单项。
     *
     */
    public ItemLabelValue(Activity activity, String path) {
        // No icon and no ItemBase name; the shown name comes from the label's info.
        super(null, null);
        mActivity = activity;
        mLabelPath = path;
    }

    /**
     * 初始化当前菜单项对应的界面视图。
     *
     * @param convertView 如果该值不为 null，说明当前 View 可以直接更新，则不需要重新创建 View。
     * @param parent      当前 View 的父 View。
     * @return 返回当前菜单项对应的显示视图。
     */
    @Override
    protected View initView(View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_all_label_templist, null);
            viewHolder = new ViewHolder();
            viewHolder.mLabelItemView = (LinearLayout) convertView.findViewById(R.id.layout_label);
            viewHolder.mLabelView = (LabelView) convertView.findViewById(R.id.label_view_editor);
            viewHolder.mLabelName = (AutoScaleTextView) convertView.findViewById(R.id.item_label_name);
            viewHolder.mDeleteView = (RelativeLayout) convertView.findViewById(R.id.ll_delete);
            // The holder is kept in the view tag so a recycled view skips the lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        {
            // The global manager is set before loadFile so the preview loads with it.
            viewHolder.mLabelView.setGlobalManager(MyGlobalManager.sGlobalManager);
            LabelInfo info = getLabelInfo();
            // Without label info the view is returned without rebinding size, name or listeners.
            if (info == null) {
                return convertView;
            }

            ViewGroup.LayoutParams layoutParams = viewHolder.mLabelView.getLayoutParams();
            int phoneWidth = DzHelp.getWidth(mActivity);
            int phoneHeight = DzHelp.getHeight(mActivity);
            int labelWidth;
            int labelHeight;
            // Width is 75% of the screen minus 32 dp and height keeps the label's ratio, capped at
            // half the screen height with width recomputed, e.g. 1080x1920 px at density 3 gives
            // width 738; a 40x30 label gets height 553, while a 30x80 label would need 1968, so it
            // becomes 960 tall and 360 wide.
            labelWidth = (int) ((phoneWidth - 32 * DzHelp.getDensity(mActivity)) * 0.75);
            labelHeight = (int)(info.labelHeight * labelWidth / info.labelWidth);
            if ( labelHeight > (phoneHeight * 0.5)) {
                labelHeight = (int)(phoneHeight * 0.5);
                labelWidth = (int)(labelHeight * info.labelWidth / info.labelHeight);
            }
            layoutParams.width = labelWidth;
            layoutParams.height = labelHeight;
            viewHolder.mLabelView.setLayoutParams(layoutParams);
            // Name and ribbon colour support are set only when the file loads; otherwise the name
            // text keeps its earlier content.
            if (viewHolder.mLabelView.loadFile(getLabelFile()) ) {
                viewHolder.mLabelName.setText(Utils.getLabelShownName(info));
                viewHolder.mLabelView.getLabelControl().setSupportRibbonColor(true);
            }
            // Both listeners capture the info loaded in this bind.
            viewHolder.mLabelItemView.setOnClickListener(v -> {
                onLabelClick(info);
            });
            // The layout may have no delete view; then no delete listener is set.
            if (viewHolder.mDeleteView != null) {
                viewHolder.mDeleteView.setOnClickListener(v -> onLabelDelete(info));
            }
        }
        return convertView;
    }

    /**
     * 点击标签项时触发该事件。
     *
     *
     * @param info 列表项。
     */
    public void onLabelClick(LabelInfo info) {
    }

    /**
     * 点击删除按钮时触发该事件。
     *
     *
     * @param info 列表项。
     */
    public void onLabelDelete(LabelInfo info) {
    }

    /**
     * Caches the preview, name, delete button and row container found in the inflated layout.
     */
    public class ViewHolder {
        private LabelView mLabelView;
        private AutoScaleTextView mLabelName;

        private RelativeLayout mDeleteView;
        private LinearLayout mLabelItemView;
    }
}
