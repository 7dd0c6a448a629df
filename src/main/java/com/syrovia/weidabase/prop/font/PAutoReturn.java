/*
 * Picks the line-wrap mode of font controls from a row of three choices, where the row index is
 * the enum ordinal. The row starts at the first font control's mode. A change writes
 * values()[index] to every font control of the group and then moves the row. onPropertyChanged
 * reads the first font control again.
 */
package com.syrovia.weidabase.prop.font;

import android.view.View;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Automatic line wrap: none, at any character, or between words. The shown choices follow the order of FontControl.AutoReturnMode.
 */
public class PAutoReturn extends PropertyItem {

    public PAutoReturn(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.wd_auto_return_prop_name, getCurrIndex(), Arrays.asList(
                DzResource.getString(R.string.wd_auto_return_none),
                DzResource.getString(R.string.wd_auto_return_char),
                DzResource.getString(R.string.wd_auto_return_word))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                FontControl.AutoReturnMode[] values = FontControl.AutoReturnMode.values();
                // An index with no matching enum constant changes nothing, neither the controls
                // nor the row.
                if (newIdx < 0 || newIdx >= values.length) {
                    return;
                }
                for (BaseControl control : PAutoReturn.this.getControls()) {
                    // In a mixed group, controls that are not font controls are skipped.
                    if (control instanceof FontControl) {
                        ((FontControl) control).setAutoReturn(values[newIdx]);
                    }
                }
                // The selection moves only after the controls have taken the new mode.
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        FontControl owner = getOwner(FontControl.class);
        // A missing font control, or a null mode, shows index 0, the first choice.
        return owner == null || owner.getAutoReturn() == null ? 0 : owner.getAutoReturn().ordinal();
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
