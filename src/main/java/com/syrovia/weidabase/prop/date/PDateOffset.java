package com.syrovia.weidabase.prop.date;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.view.CmActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.prop.PropertyDimension;
import com.syrovia.weidabase.prop.PropertyGroup;

/**
 * Offset of the printed time from now, in whole days (negative: earlier). PHourOffset does the same
 * in whole hours.
 */
public class PDateOffset extends PropertyDimension {
    private final int mMax;

    public PDateOffset(CmActivity activity, PropertyGroup owner) {
        this(owner, R.string.wd_date_offset_prop_name, 3650);
    }

    protected PDateOffset(PropertyGroup owner, int nameId, int max) {
        super(owner, nameId, 1, -max, max, true);
        mMax = max;
    }

    protected int getOffset(DateControl control) {
        return control.getDateOffset();
    }

    protected void setOffset(DateControl control, int offset) {
        control.setDateOffset(offset);
    }

    @Override
    public float getValue() {
        DateControl owner = getOwner(DateControl.class);
        return owner == null ? 0 : getOffset(owner);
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
                setOffset(ctrl, Math.max(-mMax, Math.min(mMax, getOffset(ctrl) + Math.round(value))));
            }
        }
    }
}
