/*
 * Shows the inverse-print switch of the selected controls as a row with two choices, off at index
 * 0 and on at index 1. The row starts from the group's first control. A change is written to every
 * control of the group before the row's own selection is moved to match. onPropertyChanged reads
 * the first control again, so the row follows changes made elsewhere.
 */
package com.syrovia.weidabase.prop.base;

import android.view.View;

import com.syrovia.weidabase.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Inverse printing: white on black instead of black on white.
 */
public class PAntiColor extends PropertyItem {

    public PAntiColor(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.wd_anti_color_prop_name, getCurrIndex(),
                Arrays.asList(DzResource.getString(R.string.wd_prop_off), DzResource.getString(R.string.wd_prop_on))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                for (BaseControl control : PAntiColor.this.getControls()) {
                    if (control instanceof BaseControl) {
                        // Only index 1, the "on" choice, turns inverse printing on; any other
                        // index turns it off.
                        control.setAntiColor(newIdx == 1);
                    }
                }
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        BaseControl owner = getOwner(BaseControl.class);
        // A group with no control shows the switch as off.
        return owner != null && owner.getAntiColor() ? 1 : 0;
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
