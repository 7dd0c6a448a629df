package com.syrovia.weidabase.prop.date;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Offset of the printed time from now, in whole days (negative: earlier).
 */
public class PDateOffset extends PropertyDimension {
    private static final int sMax = 3650;

    public PDateOffset(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_date_offset_prop_name, 1, -sMax, sMax, true);
    }

    @Override
    public float getValue() {
        DateControl owner = getOwner(DateControl.class);
        return owner == null ? 0 : owner.getDateOffset();
    }

    @Override
    protected String getShownValueText() {
        return String.valueOf(Math.round(getValue()));
    }

    /**
     * Adds the change to each date control's own offset, kept within the range.
     */
    @Override
    public void setValue(float value) {
        for (BaseControl control : getControls()) {
            if (control instanceof DateControl) {
                DateControl ctrl = (DateControl) control;
                ctrl.setDateOffset(Math.max(-sMax, Math.min(sMax, ctrl.getDateOffset() + Math.round(value))));
            }
        }
    }
}
