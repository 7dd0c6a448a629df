/*
 * Shows the vertical-text switch of text controls as an off/on row. It starts from the group's
 * first text control. A change sets every text control of the group and then moves the row to the
 * chosen index. onPropertyChanged reads the first text control again, so the row tracks changes
 * made elsewhere.
 */
package com.syrovia.weidabase.prop.content;

import android.view.View;

import com.syrovia.weidabase.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Vertical text: characters stacked top to bottom.
 */
public class PVerDisplay extends PropertyItem {

    public PVerDisplay(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.wd_ver_display_prop_name, getCurrIndex(),
                Arrays.asList(DzResource.getString(R.string.wd_prop_off), DzResource.getString(R.string.wd_prop_on))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                for (BaseControl control : PVerDisplay.this.getControls()) {
                    // In a mixed group, controls that are not text controls are left as they are.
                    if (control instanceof TextControl) {
                        ((TextControl) control).setVerDisplay(newIdx == 1);
                    }
                }
                // Index 1 means on, so the row now shows the value that was just written to the
                // controls.
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        TextControl owner = getOwner(TextControl.class);
        // A group without a text control shows the switch as off.
        return owner != null && owner.getVerDisplay() ? 1 : 0;
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
