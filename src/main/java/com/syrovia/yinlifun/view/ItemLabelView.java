/*
 * Shows a preview of a LabelControl passed in through setParam, which must be called before the
 * row is built because initView reads its size without a null check when the layout params exist.
 * Each bind empties the preview LabelView's own control and then copies mLabelControl's properties
 * and whole element tree into it, recreating each element through DzFactory by tag name. The
 * preview box fits the screen width minus 32 dp and at most 40% of the screen height, and is
 * rotated by the label orientation plus 90 for landscape labels.
 */
package com.syrovia.yinlifun.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzHelp;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContainerControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.yinlifun.manager.MyGlobalManager;

import java.util.List;

/**
 * ItemLabelView 类，用于在标签列表中显示标签信息。
 *
 */
public class ItemLabelView extends ItemBase {

    /**
     * Source label; it is copied into the preview control, never shown directly.
     */
    private LabelControl mLabelControl;

    private int mWidth;
    private int mHeight;

    /**
     * 构造函数，创建一个没有图标和名称的菜单项。
     */
    public ItemLabelView() {
        super(null, null);
    }


    /**
     * Stores the reference, not a copy, and redraws; later changes to the control show at the next
     * bind.
     */
    public void setParam(final LabelControl labelControl) {
        mLabelControl = labelControl;
        refreshView();
    }

    protected int getLayoutResID() {
        return R.layout.layout_item_labelview;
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
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResID(), null);
        }
        final LinearLayout pubConvertView = convertView.findViewById(R.id.parent_view);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pubConvertView.getLayoutParams();
        // A square label counts as horizontal too, since the test is width >= height.
        boolean isHorizontal = false;
        if (layoutParams != null) {
            Context context = DzApplication.getContext();
            int phoneWidth = DzHelp.getWidth(context);
            int phoneHeight = DzHelp.getHeight(context);
            float labelWidth = mLabelControl.getLabelWidth();
            float labelHeight =  mLabelControl.getLabelHeight();
            if (labelWidth >= labelHeight) {
                isHorizontal = true;
            }
            // E.g. a 1080x2000 px screen at density 3 gives maxWidth 984 and maxHeight 800; a
            // 50x30 label gets height 590 and fits, while a 40x60 label would need 1476, so it
            // becomes 800 tall and 533 wide.
            int maxWidth = (int) (phoneWidth - 32 * DzHelp.getDensity(context));
            int maxHeight = (int) (phoneHeight * 0.4);
            int newWidth = maxWidth;
            int newHeight = (int) (newWidth * labelHeight / labelWidth);
            if (newHeight > maxHeight) {
                newHeight = maxHeight;
                newWidth = (int) (newHeight * labelWidth / labelHeight);

            }
            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
            pubConvertView.setLayoutParams(layoutParams);
            // Landscape labels get an extra 90 degrees on top of the orientation value, e.g. a
            // 50x30 label whose orientation value is 0 is rotated 90.
            pubConvertView.setRotation(mLabelControl.getLabelOrientation().value() + (isHorizontal?90:0));
        }

        final LabelView labelView = convertView.findViewById(R.id.label_view);
        labelView.setGlobalManager(MyGlobalManager.sGlobalManager);
        LabelControl labelControl = labelView.getLabelControl();
        // 移除所有子元素和属性
        labelControl.removeChildren();
        labelControl.removeAllProperties();
        // The clearing above keeps a recycled LabelView from showing an earlier label's elements;
        // with no source label the preview stays empty.
        if (mLabelControl != null) {
            labelControl.setFileName(mLabelControl.getFileName());
            copy(labelControl);
        }

        // Applied after the copy, so copied properties do not replace it.
        labelControl.setSupportRibbonColor(true);
        labelView.refresh(false);
        return convertView;
    }


    /**
     * Copies the label-level properties, then each top-level element at its own index.
     */
    private void copy(LabelControl labelControl) {
        if (labelControl == null) {
            return;
        }
        labelControl.copyProperties(mLabelControl);
        List<Object> children = mLabelControl.getChildren().getItems();
        for (int i = 0; i < children.size(); i++) {
            BaseControl ziYuanSu = (BaseControl) children.get(i);
            copyZiYuanSu(labelControl, labelControl, ziYuanSu, i);
        }
    }



    /**
     * Recursive: each element is recreated in the preview's environment from the source's creator
     * tag, its properties copied, its children copied into the new element first, and only then is
     * it inserted into the parent; inserting in ascending index order into an empty container
     * keeps the source order.
     */
    private void copyZiYuanSu(LabelControl labelControl, ContainerControl parent, BaseControl ziYuanSu, int index) {
        if (parent == null || ziYuanSu == null) {
            return;
        }
        BaseControl zyCopy = (BaseControl) DzFactory.createInstance(labelControl.getEnvironmentManager(), ziYuanSu.getCreator().TagName);
        // If the factory cannot create the tag, that element and its whole subtree are left out of
        // the preview.
        if (zyCopy == null) {
            return;
        }
        zyCopy.copyProperties(ziYuanSu);

        if (ziYuanSu instanceof ContainerControl) {
            List<Object> children = ((ContainerControl) ziYuanSu).getChildren().getItems();
            for (int i = 0; i < children.size(); i++) {
                BaseControl baseControl = (BaseControl) children.get(i);
                copyZiYuanSu(labelControl, (ContainerControl) zyCopy, baseControl, i);
            }
        }
        parent.insertChild(index, zyCopy);
    }

}
