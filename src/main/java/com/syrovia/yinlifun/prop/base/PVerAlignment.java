/*
 * Shows three alignment icons (top, center, bottom) and applies the chosen one to every control in
 * the item. Icon index and VerticalAlignment ordinal are used interchangeably: the constructor and
 * onPropertyChanged highlight the owner's ordinal, and onClick maps the clicked index back through
 * values(). The icon list must keep the enum's declaration order.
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
 * 垂直对齐方式。
 */
public class PVerAlignment extends PropertyItem {
    public PVerAlignment(PropertyGroup owner) {
        super(owner);
        List<Integer> imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.property_font_ver_top);
        imageResIds.add(R.drawable.property_font_ver_center);
        imageResIds.add(R.drawable.property_font_ver_bottom);
        List<Integer> selectedIndexes = new ArrayList<>();
        selectedIndexes.add(getOwner().getVerticalAlignment().ordinal());

        mItemBase = new ItemSeparateImageValue(R.string.DzLabelEditor_verAlignment_prop_name, imageResIds, selectedIndexes) {
            @Override
            public void onClick(List<Integer> newValueIndexes) {
                // A null or empty selection returns early and leaves the controls as they are.
                if (newValueIndexes == null || newValueIndexes.size() == 0)
                    return;
                BaseControl.VerticalAlignment[] verticalAlignmentArray = BaseControl.VerticalAlignment.values();
                // Only the first index counts; for example, index 2 becomes values()[2], the third
                // declared constant.
                int index = newValueIndexes.get(0);
                for (BaseControl control : PVerAlignment.this.getControls()) {
                    control.setVerticalAlignment(verticalAlignmentArray[index]);
                }
            }
        };
    }

    /**
     * Re-highlights the icon for the owner's current ordinal after any property change.
     */
    @Override
    public void onPropertyChanged(int what) {
        List<Integer> selectedIndex = new ArrayList<>();
        selectedIndex.add(getOwner().getVerticalAlignment().ordinal());
        ((ItemSeparateImageValue) mItemBase).setSelectedIndex(selectedIndex);
    }
}
