/*
 * Shape property row. It offers a four-way segmented choice, and the chosen index is used as a
 * RectangleControl.RectangleType ordinal. The choice is applied to each RectangleControl among the
 * property's controls. Reading the owner's current type, through getCurrIndex, sets the initial
 * selection and resyncs the row whenever a property changes.
 */
package com.syrovia.weidabase.prop.rectangle;

import android.view.View;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Shape: rectangle, rounded rectangle, ellipse or circle. The shown choices follow the order of RectangleControl.RectangleType.
 */
public class PRectangleType extends PropertyItem {

    public PRectangleType(PropertyGroup owner) {
        super(owner);
        // The four labels must stay in RectangleType declaration order, because the index is
        // turned into a type here and back into an ordinal in getCurrIndex.
        mItemBase = new ItemSeparateSValue(R.string.wd_rectangle_type_prop_name, getCurrIndex(), Arrays.asList(
                DzResource.getString(R.string.wd_rectangle_type_rectangle),
                DzResource.getString(R.string.wd_rectangle_type_round),
                DzResource.getString(R.string.wd_rectangle_type_ellipse),
                DzResource.getString(R.string.wd_rectangle_type_circle))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                RectangleControl.RectangleType[] values = RectangleControl.RectangleType.values();
                // An index with no enum member is ignored, leaving the controls and the row
                // unchanged, so values[newIdx] cannot throw.
                if (newIdx < 0 || newIdx >= values.length) {
                    return;
                }
                // Controls of other types in the selection are skipped.
                for (BaseControl control : PRectangleType.this.getControls()) {
                    if (control instanceof RectangleControl) {
                        ((RectangleControl) control).setRectangleType(values[newIdx]);
                    }
                }
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        RectangleControl owner = getOwner(RectangleControl.class);
        // With no rectangle owner, or one with a null type, the first choice (index 0) is shown.
        return owner == null || owner.getRectangleType() == null ? 0 : owner.getRectangleType().ordinal();
    }

    /**
     * The change code is not checked: any property change re-reads the owner's type.
     */
    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
