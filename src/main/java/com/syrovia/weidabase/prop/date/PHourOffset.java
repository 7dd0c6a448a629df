package com.syrovia.weidabase.prop.date;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Offset of the printed time from now, in whole hours (negative: earlier).
 */
public class PHourOffset extends PropertyDimension {
    private static final int sMax = 240;

    public PHourOffset(CmActivity activity, PropertyGroup owner) {
        super(owner, R.string.wd_hour_offset_prop_name, 1, -sMax, sMax, true);
    }

    @Override
    public float getValue() {
        DateControl owner = getOwner(DateControl.class);
        return owner == null ? 0 : owner.getHourOffset();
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
                ctrl.setHourOffset(Math.max(-sMax, Math.min(sMax, ctrl.getHourOffset() + Math.round(value))));
            }
        }
    }
}
