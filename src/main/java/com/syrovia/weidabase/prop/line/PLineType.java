/*
 * Picks the line type of line controls from a row of four choices, where the row index is the
 * LineControl.LineType ordinal. The row starts at the first line control's type. A change writes
 * values()[index] to every line control of the group and then selects that index.
 * onPropertyChanged reads the first line control again.
 */
package com.syrovia.weidabase.prop.line;

import android.view.View;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LineControl;
import com.syrovia.view.DzResource;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemSeparateSValue;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyGroup;
import com.syrovia.weidabase.prop.PropertyItem;

import java.util.Arrays;

/**
 * Line style: solid, dashed, or one of the two diagonals. The shown choices follow the order of LineControl.LineType.
 */
public class PLineType extends PropertyItem {

    public PLineType(PropertyGroup owner) {
        super(owner);
        mItemBase = new ItemSeparateSValue(R.string.wd_line_type_prop_name, getCurrIndex(), Arrays.asList(
                DzResource.getString(R.string.wd_line_type_solid),
                DzResource.getString(R.string.wd_line_type_dash),
                DzResource.getString(R.string.wd_line_type_lb_rt),
                DzResource.getString(R.string.wd_line_type_lt_rb))) {
            @Override
            protected void onChanged(View v, int oldIdx, int newIdx, IOSStyleView.OnChangeType type) {
                LineControl.LineType[] values = LineControl.LineType.values();
                // An index with no matching constant is dropped before any control or the row
                // changes.
                if (newIdx < 0 || newIdx >= values.length) {
                    return;
                }
                for (BaseControl control : PLineType.this.getControls()) {
                    // In a mixed group, controls that are not line controls keep their settings.
                    if (control instanceof LineControl) {
                        ((LineControl) control).setLineType(values[newIdx]);
                    }
                }
                setSelectedIndex(newIdx);
            }
        };
    }

    private int getCurrIndex() {
        LineControl owner = getOwner(LineControl.class);
        // No line control, or a null type, shows index 0, the first choice.
        return owner == null || owner.getLineType() == null ? 0 : owner.getLineType().ordinal();
    }

    @Override
    public void onPropertyChanged(int what) {
        ((ItemSeparateSValue) mItemBase).setSelectedIndex(getCurrIndex());
    }
}
