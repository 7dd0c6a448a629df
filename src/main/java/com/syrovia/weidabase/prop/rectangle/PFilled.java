/*
 * Shows whether rectangle controls are filled as an off/on row. It starts from the group's first
 * rectangle control. A change sets every rectangle control of the group and then moves the row to
 * the chosen index. onPropertyChanged reads the first rectangle control again, so the row follows
 * changes made elsewhere.
 */
package com.syrovia.weidabase.prop.rectangle;

import android.view.View;

import com.syrovia.weidabase.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Whether the rectangle is filled.
 */
public class PFilled extends PropertyItem {

    public PFilled(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.wd_filled_prop_name, getCurrIndex(),
                Arrays.asList(DzResource.getString(R.string.wd_prop_off), DzResource.getString(R.string.wd_prop_on))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                for (BaseControl control : PFilled.this.getControls()) {
                    // In a mixed group, controls that are not rectangle controls are skipped.
                    if (control instanceof RectangleControl) {
                        ((RectangleControl) control).setFilled(newIdx == 1);
                    }
                }
                // Index 1 means filled, so the row now matches what was just written to the
                // controls.
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        RectangleControl owner = getOwner(RectangleControl.class);
        // A group without a rectangle control shows the switch as off.
        return owner != null && owner.getFilled() ? 1 : 0;
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
