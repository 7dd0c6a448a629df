/*
 * Print-settings row for left-right mirroring. Index 0 is off and index 1 is on. A choice sets
 * horFlip on each LabelControl among the property's controls. The selection is read back from the
 * owner at construction and on every property change.
 */
package com.syrovia.yinlifun.prop.label;

import android.view.View;

import com.syrovia.android.yinlifun.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Left-right mirror of the printed label (print settings).
 */
public class PHorizontalFilp extends PropertyItem {

    public PHorizontalFilp(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.ylf_hor_flip_prop_name, getCurrIndex(),
                Arrays.asList(DzResource.getString(R.string.wd_prop_off), DzResource.getString(R.string.wd_prop_on))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                for (BaseControl control : PHorizontalFilp.this.getControls()) {
                    // Controls that are not LabelControl are left untouched.
                    if (control instanceof LabelControl) {
                        ((LabelControl) control).setHorFlip(newIdx == 1);
                    }
                }
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        LabelControl owner = getOwner(LabelControl.class);
        // With no LabelControl owner, the row shows off.
        return owner != null && owner.getHorFlip() ? 1 : 0;
    }

    /**
     * The change code is not checked: the row resyncs on any property change.
     */
    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
