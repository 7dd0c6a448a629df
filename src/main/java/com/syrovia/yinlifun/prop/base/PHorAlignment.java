/*
 * Shows three alignment icons (left, center, right) and applies the chosen one to every control in
 * the item. The icon index serves as the HorizontalAlignment ordinal in both directions: the
 * constructor and onPropertyChanged select the owner's ordinal, and onClick maps the clicked index
 * back through values(). Icon order must therefore match the enum's declaration order.
 */
package com.syrovia.yinlifun.prop.base;

import com.syrovia.android.yinlifun.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.view.menu.ItemSeparateImageValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 水平对齐方式。
 */
public class PHorAlignment extends PropertyItem {
    public PHorAlignment(PropertyGroup owner) {
        super(owner);
        List<Integer> imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.property_font_hor_left);
        imageResIds.add(R.drawable.property_font_hor_center);
        imageResIds.add(R.drawable.property_font_hor_right);
        List<Integer> selectedIndexes = new ArrayList<>();
        selectedIndexes.add(getOwner().getHorizontalAlignment().ordinal());

        mItemBase = new ItemSeparateImageValue(R.string.DzLabelEditor_horAlignment_prop_nameditor_label_font_style, imageResIds, selectedIndexes) {
            @Override
            public void onClick(List<Integer> newValueIndexes) {
                // A null or empty selection is ignored, so the controls keep their alignment.
                if (newValueIndexes == null || newValueIndexes.size() == 0)
                    return;
                BaseControl.HorizontalAlignment[] horizontalAlignmentArray = BaseControl.HorizontalAlignment.values();
                // Only the first selected index is used; for example, index 1 becomes values()[1],
                // the second declared constant.
                int index = newValueIndexes.get(0);
                for (BaseControl control : PHorAlignment.this.getControls()) {
                    control.setHorizontalAlignment(horizontalAlignmentArray[index]);
                }
            }
        };
    }

    /**
     * Rebuilds a one-element selection from the owner's current ordinal, so the highlighted icon
     * follows changes made elsewhere.
     */
    @Override
    public void onPropertyChanged(int what) {
        List<Integer> selectedIndex = new ArrayList<>();
        selectedIndex.add(getOwner().getHorizontalAlignment().ordinal());
        ((ItemSeparateImageValue) mItemBase).setSelectedIndex(selectedIndex);
    }
}
